/*
 * Star totals and today's giving figures, read from snake_case keys; each Int reads as 0 when its
 * key is absent.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class MyStars(
    @SerializedName("lifetime_stars") val lifetimeStars: Int,
    @SerializedName("daily_allowance") val dailyAllowance: Int,
    @SerializedName("given_today") val givenToday: Int,
    @SerializedName("remaining_today") val remainingToday: Int,
)
