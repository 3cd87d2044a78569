/*
 * One page of ContestRow entries with its page number and a has_more flag.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class LeaderboardPage(
    val items: List<ContestRow>,
    val page: Int,
    @SerializedName("has_more") val hasMore: Boolean,
)
