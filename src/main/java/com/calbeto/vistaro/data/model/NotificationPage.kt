/*
 * Holds one numbered page of notification items with a has_more flag and an unread count.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class NotificationPage(
    val items: List<NotificationItem>,
    val page: Int,
    @SerializedName("has_more") val hasMore: Boolean,
    val unread: Int
)
