/*
 * Holds one user's public profile, read from JSON by Gson, with @SerializedName mapping snake_case
 * keys such as display_name and lifetime_stars onto camelCase properties.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * Properties typed with ? can hold null, while isMe and isFollowing are plain Booleans.
 */
data class PublicUser(
    val id: Long,
    val username: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("photo_url")    val photoUrl: String?,
    val bio: String?,
    @SerializedName("lifetime_stars") val lifetimeStars: Int,
    val counts: Counts,
    @SerializedName("is_me") val isMe: Boolean,
    @SerializedName("is_following") val isFollowing: Boolean,
    @SerializedName("is_blocked") val isBlocked: Boolean?,
    val city: String?,
    val gender: String?,
    val birthday: String?,
    val interests: String?,
    val links: String?
)
