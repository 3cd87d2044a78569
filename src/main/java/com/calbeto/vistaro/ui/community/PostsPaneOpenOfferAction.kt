/*
 * No-argument callback that opens its offer by passing offer.id to onOpenOffer.
 */
package com.calbeto.vistaro.ui.community

import com.calbeto.vistaro.data.model.Offer

class PostsPaneOpenOfferAction(
    private val onOpenOffer: (Long) -> Unit,
    private val offer: Offer,
) : () -> Unit {
    override fun invoke() {
        onOpenOffer(offer.id)
    }

}
