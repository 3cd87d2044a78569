/*
 * Describes one notification; Gson fills the snake_case JSON keys ref_type, ref_id and created_at.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only body, refType and createdAt may be null.
 */
data class NotificationItem(
    val id: Long,
    val kind: String,
    val title: String,
    val body: String?,
    @SerializedName("ref_type") val refType: String?,
    @SerializedName("ref_id") val refId: Long,
    val unread: Boolean,
    @SerializedName("created_at") val createdAt: String?
)
