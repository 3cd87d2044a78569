/*
 * Gson model of a star result: the starred state and the current star count.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class StarResult(
    val starred: Boolean,
    @SerializedName("star_count") val starCount: Int,
    @SerializedName("remaining_today") val remainingToday: Int?,
)
