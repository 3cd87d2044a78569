/*
 * Holds a poll result: the latest id, counts of new entries, poll items and the unread total.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class NotificationPoll(
    @SerializedName("latest_id") val latestId: Long,
    @SerializedName("new_count") val newCount: Int,
    @SerializedName("new_posts") val newPosts: Int? = null,
    val items: List<PollItem>,
    val unread: Int
)
