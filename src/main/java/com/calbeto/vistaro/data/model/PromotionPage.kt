/*
 * One page of promotions, with hasMore read from the has_more key.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class PromotionPage(
    val items: List<Promotion>,
    val page: Int,
    @SerializedName("has_more") val hasMore: Boolean,
)
