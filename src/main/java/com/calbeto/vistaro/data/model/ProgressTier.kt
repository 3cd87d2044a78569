/*
 * Describes one tier of score progress as read from JSON, where minScore and inRange come from the
 * snake_case keys min_score and in_range, and only note may be null.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class ProgressTier(
    val index: Int,
    val label: String,
    val prize: String,
    @SerializedName("min_score") val minScore: Int,
    val remaining: Int,
    val percent: Int,
    val reached: Boolean,
    @SerializedName("in_range") val inRange: Boolean,
    val status: String,
    val note: String?
)
