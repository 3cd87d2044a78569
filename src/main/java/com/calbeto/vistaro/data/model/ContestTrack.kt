package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/** One contest track with its prizes, rules, leaderboard and the caller's own standing. */
data class ContestTrack(
    val way: String,
    val title: String? = null,
    val hint: String? = null,
    val unit: String? = null,
    val prizes: List<PrizeLine>? = null,
    @SerializedName("rule_lines") val ruleLines: List<String>? = null,
    val progress: ContestProgress? = null,
    val leaderboard: List<ContestRow>? = null,
    @SerializedName("my_rank") val myRank: Int? = null,
    @SerializedName("my_score") val myScore: Int? = null,
    @SerializedName("my_row") val myRow: ContestRow? = null,
    @SerializedName("my_won") val myWon: Boolean? = null,
)
