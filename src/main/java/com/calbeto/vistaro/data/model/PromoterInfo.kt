/*
 * Holds a status that is always present, alongside an optional note, link, reject reason and
 * applied-at value, the last two read from snake_case keys.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class PromoterInfo(
    val status: String,
    val note: String?,
    val link: String?,
    @SerializedName("reject_reason") val rejectReason: String?,
    @SerializedName("applied_at") val appliedAt: String?
)
