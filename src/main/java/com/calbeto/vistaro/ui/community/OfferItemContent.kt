/*
 * Renders the offer at a list index as an OfferCard, whose click hands that same offer to
 * onOpenOffer.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calbeto.vistaro.data.model.Offer
import com.calbeto.vistaro.ui.offers.OfferCard

private class OfferItemContent(
    private val items: List<Offer>,
    private val onOpenOffer: (Offer) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val offer = items[index]
        OfferCard(offer = offer, onClick = { onOpenOffer(offer) })
    }
}
