/*
 * Pairs a way and an optional title with a score, which Gson reads from the JSON key total_score.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class WayTotal(
    val way: String,
    val title: String?,
    @SerializedName("total_score") val totalScore: Int
)
