package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * isMine stays null, not false, when the response omits it.
 */
data class PromotionEnvelope(
    val promotion: Promotion,
    val message: String?,
    // Whether the promotion is the viewer's own.
    @SerializedName("is_mine") val isMine: Boolean?,
    val community: Community?,
    val contest: Contest?,
)
