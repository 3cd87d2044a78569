/*
 * Holds one polled item, where body and refType may be null but refId is a non-nullable Long.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class PollItem(
    val id: Long,
    val kind: String,
    val title: String,
    val body: String?,
    @SerializedName("ref_type") val refType: String?,
    @SerializedName("ref_id") val refId: Long,
)
