/*
 * Holds one community's participant count and score, with its id read from the community_id key.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class ByCommunity(
    @SerializedName("community_id") val communityId: Long,
    val name: String,
    val participants: Int,
    val score: Int,
)
