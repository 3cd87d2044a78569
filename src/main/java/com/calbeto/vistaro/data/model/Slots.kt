/*
 * Gson model of usage counters: an overall used, max and remaining triple, plus a per-day triple
 * read from the today_* keys.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class Slots(
    val used: Int,
    val max: Int,
    val remaining: Int,
    @SerializedName("today_used") val todayUsed: Int,
    @SerializedName("today_max") val todayMax: Int,
    @SerializedName("today_remaining") val todayRemaining: Int,
    val unlimited: Boolean? = null,
)
