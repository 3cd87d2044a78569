/*
 * Holds a user profile decoded by Gson, with @SerializedName mapping snake_case JSON keys onto
 * camelCase properties. Gson fills fields without calling this constructor, so a missing key can
 * leave even a non-null type such as username null.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * Visibility, Counts and Slots are nested objects decoded the same way; lifetimeStars is a plain
 * Int, so an absent key reads as 0.
 */
data class Me(
    val id: Long,
    val mobile: String?,
    val email: String?,
    val username: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("photo_url") val photoUrl: String?,
    val bio: String?,
    val city: String?,
    val gender: String?,
    val birthday: String?,
    val interests: String?,
    val links: String?,
    val visibility: Visibility?,
    @SerializedName("lifetime_stars") val lifetimeStars: Int,
    val counts: Counts?,
    val slots: Slots?,
    @SerializedName("business_status") val businessStatus: String?,
    @SerializedName("promoter_status") val promoterStatus: String?,
    @SerializedName("managed_communities") val managedCommunities: Int?,
    val unread: Int?,
)
