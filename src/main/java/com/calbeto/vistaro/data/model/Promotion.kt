/*
 * Holds one promotion decoded by Gson, with each snake_case JSON key mapped to a field; timestamps
 * stay raw strings, and the nullable fields may be null.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * The target is identified by targetType plus targetId, and clicks, joins and participants are
 * plain counts kept as received.
 */
data class Promotion(
    val id: Long,
    val title: String,
    val message: String?,
    val status: String,
    @SerializedName("reject_reason") val rejectReason: String?,
    @SerializedName("target_type") val targetType: String,
    @SerializedName("target_id") val targetId: Long,
    @SerializedName("target_name") val targetName: String?,
    @SerializedName("target_logo_url") val targetLogoUrl: String?,
    val days: Int,
    @SerializedName("starts_at") val startsAt: String?,
    @SerializedName("ends_at") val endsAt: String?,
    val live: Boolean,
    val clicks: Int,
    val joins: Int,
    val participants: Int,
    @SerializedName("created_at") val createdAt: String?,
)
