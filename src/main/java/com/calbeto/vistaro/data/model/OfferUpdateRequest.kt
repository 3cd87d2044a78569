/*
 * Carries edited offer fields for Gson, renaming the annotated ones to snake_case JSON keys.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * When days is null, Gson with default settings leaves it out.
 */
data class OfferUpdateRequest(
    val title: String,
    val description: String,
    val price: String,
    @SerializedName("old_price") val oldPrice: String,
    @SerializedName("price_note") val priceNote: String,
    val claim: String,
    @SerializedName("link_url") val linkUrl: String,
    val days: Int? = null,
)
