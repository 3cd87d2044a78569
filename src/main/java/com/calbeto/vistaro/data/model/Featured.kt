/*
 * Describes one featured feed entry as Gson reads it from JSON, with SerializedName mapping each
 * snake_case key to its camelCase property.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only media, videoUrl and videoLink default to null, so Kotlin callers may leave out just those
 * three.
 */
data class Featured(
    val kind: String,
    val id: Long,
    val title: String,
    val body: String?,
    @SerializedName("image_url") val imageUrl: String?,
    val media: String? = null,
    @SerializedName("video_url") val videoUrl: String? = null,
    @SerializedName("video_link") val videoLink: String? = null,
    val label: String?,
    @SerializedName("target_type") val targetType: String?,
    @SerializedName("target_id") val targetId: Long,
    val url: String?,
    @SerializedName("promotion_id") val promotionId: Long,
    val cta: String?,
    val joined: Boolean?
)
