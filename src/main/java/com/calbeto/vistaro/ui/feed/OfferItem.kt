package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.calbeto.vistaro.data.model.Offer
import com.calbeto.vistaro.ui.offers.OfferCard

/**
 * Draws the offer at a given index, which must be within items.
 */
private class OfferItem(
    private val items: List<Offer>,
    private val onOpenOffer: (Offer) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val offer = items[index]
        // The open action is bound to this offer, not to the index.
        OfferCard(
            offer = offer,
            onOpen = OfferOpenAction(onOpenOffer, offer),
        )
    }
}
