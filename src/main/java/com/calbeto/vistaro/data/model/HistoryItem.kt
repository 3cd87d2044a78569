/*
 * One history entry whose SerializedName annotations map the post_id and thumb_url JSON keys to
 * camel-case properties, with a required user.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class HistoryItem(
    @SerializedName("post_id") val postId: Long,
    @SerializedName("thumb_url") val thumbUrl: String?,
    val kind: String?,
    val at: String?,
    val user: Owner,
)
