/*
 * Numeric limits mapped from snake_case JSON keys: the maximum post count, the per-day cap,
 * purchase days, caption and tag maxima, and daily stars.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class Limits(
    @SerializedName("max_posts") val maxPosts: Int,
    @SerializedName("max_per_day") val maxPerDay: Int,
    @SerializedName("purchase_days") val purchaseDays: Int,
    @SerializedName("caption_max") val captionMax: Int,
    @SerializedName("tags_max") val tagsMax: Int,
    @SerializedName("daily_stars") val dailyStars: Int,
)
