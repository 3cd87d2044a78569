/*
 * Gson model of one share target: its community id, display name and whether it is already shared.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class ShareOption(
    @SerializedName("community_id") val communityId: Long,
    val name: String,
    val shared: Boolean,
)
