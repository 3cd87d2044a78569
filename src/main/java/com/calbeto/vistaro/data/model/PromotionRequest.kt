/*
 * Gson writes this payload with target_type and target_id keys; unlike in Promotion, message is
 * non-null here.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class PromotionRequest(
    @SerializedName("target_type") val targetType: String,
    @SerializedName("target_id") val targetId: Long,
    val title: String,
    val message: String,
    val days: Int,
)
