/*
 * Builds a click handler that opens the given offer by passing its id to onOpenOffer.
 */
package com.calbeto.vistaro.ui.feed

import com.calbeto.vistaro.data.model.Offer

internal fun OfferOpenAction(onOpenOffer: (Long) -> Unit, o: Offer): () -> Unit = { onOpenOffer(o.id) }
