/*
 * Holds one user entry in SearchResult, with fewer fields than PublicUser.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * isFollowing and isMe default to false when constructed without them.
 */
data class SearchUser(
    val id: Long,
    val username: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("photo_url") val photoUrl: String?,
    @SerializedName("is_following") val isFollowing: Boolean = false,
    @SerializedName("is_me") val isMe: Boolean = false
)
