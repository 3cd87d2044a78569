/*
 * Pairs a promoter record that may be null with non-null totals and two limits, read from
 * max_active and max_days.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class PromoterState(
    val promoter: PromoterInfo?,
    val totals: PromoterTotals,
    @SerializedName("max_active") val maxActive: Int,
    @SerializedName("max_days") val maxDays: Int
)
