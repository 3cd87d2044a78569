/*
 * Score, rank, participant count, to_next_rank gap, headline and tiers for a contest, with a
 * nullable notCounted.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class ContestProgress(
    val score: Int,
    val rank: Int,
    val participants: Int,
    val unit: String?,
    @SerializedName("to_next_rank") val toNextRank: Int,
    val headline: String,
    val tiers: List<ProgressTier>,
    @SerializedName("not_counted") val notCounted: NotCounted? = null,
)
