/*
 * Holds one leaderboard entry of a contest, read from JSON where snake_case keys map through
 * @SerializedName, and prize defaults to null.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class ContestRow(
    val rank: Int,
    val user: Owner,
    val score: Int,
    val won: Boolean,
    @SerializedName("via_community") val viaCommunity: String?,
    @SerializedName("is_me") val isMe: Boolean,
    @SerializedName("joined_at") val joinedAt: String?,
    val prize: String? = null,
)
