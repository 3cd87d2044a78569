/*
 * Pairs a prize text with its min_score threshold and a number of places.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class PrizeInput(val prize: String, @SerializedName("min_score") val minScore: Int, val places: Int)
