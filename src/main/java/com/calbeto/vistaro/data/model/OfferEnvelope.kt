/*
 * Wraps a single Offer with an optional accompanying message string.
 */
package com.calbeto.vistaro.data.model

data class OfferEnvelope(val offer: Offer, val message: String? = null)
