/*
 * One indexed prize row: a labelled from–to range, places, prize text, min_score and an optional
 * unit.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class PrizeLine(
    val index: Int,
    val label: String,
    val from: Int,
    val to: Int,
    val places: Int,
    val prize: String,
    @SerializedName("min_score") val minScore: Int,
    val unit: String?
)
