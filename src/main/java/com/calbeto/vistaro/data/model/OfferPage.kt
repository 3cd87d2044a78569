/*
 * Carries one page of offers, its page number and whether more follow.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class OfferPage(
    val items: List<Offer> = emptyList(),
    val page: Int = 1,
    @SerializedName("has_more") val hasMore: Boolean = false,
)
