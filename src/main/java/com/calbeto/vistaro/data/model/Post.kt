/*
 * Holds one post as Gson parses it from JSON. @SerializedName maps snake_case keys such as
 * image_url and star_count onto camelCase properties. Properties without the annotation match keys
 * by their own names.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * Properties typed with ? may be missing from the payload. If the key is missing, non-null
 * primitives such as width, height, starCount, starred and isMine fall back to 0 or false.
 */
data class Post(
    val id: Long,
    val type: String?,
    @SerializedName("image_url") val imageUrl: String?,
    @SerializedName("thumb_url") val thumbUrl: String?,
    val width: Int,
    val height: Int,
    val caption: String?,
    val community: CommunityRef?,
    val frame: FrameInfo?,
    @SerializedName("can_manage") val canManage: Boolean?,
    val tags: List<Tag>?,
    @SerializedName("star_count") val starCount: Int,
    val starred: Boolean,
    @SerializedName("is_mine") val isMine: Boolean,
    val owner: Owner?,
    @SerializedName("store_name") val storeName: String?,
    @SerializedName("share_url") val shareUrl: String?,
    @SerializedName("created_at") val createdAt: String?,
    val status: String?,
    @SerializedName("reject_reason") val rejectReason: String?,
    val shares: Int?,
    val opens: Int?
)
