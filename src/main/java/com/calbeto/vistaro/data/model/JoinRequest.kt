/*
 * Join payload whose promotionId defaults to null, so JoinRequest() needs no arguments.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class JoinRequest(
    @SerializedName("promotion_id") val promotionId: Long? = null,
)
