/*
 * Renders one offer row in a lazy list by handing the offer to OfferCard, with a click action
 * built from the open callback and that offer.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.calbeto.vistaro.data.model.Offer
import com.calbeto.vistaro.ui.offers.OfferCard

/**
 * Draws one offer of the feed list.
 */
@Composable
internal fun LazyItemScope.OfferItem(
    offer: Offer,
    onOpenOffer: (Long) -> Unit,
) {
        OfferCard(
            offer = offer,
            onClick = OfferOpenAction(onOpenOffer, offer),
        )
}
