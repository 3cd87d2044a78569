/*
 * Request body for creating a contest, serialized by Gson with snake_case keys for countMode,
 * startDate, endDate and givePrizes.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * Unless set, collect defaults to true, give to false and givePrizes to null.
 */
data class ContestCreateRequest(
    val title: String,
    val description: String,
    val rules: String,
    val prizes: List<PrizeInput>,
    val audience: String,
    val metric: String,
    @SerializedName("count_mode") val countMode: String,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("end_date") val endDate: String,
    val shareable: Boolean,
    val collect: Boolean = true,
    val give: Boolean = false,
    // Prizes handed out when give is true.
    @SerializedName("give_prizes") val givePrizes: List<PrizeInput>? = null,
)
