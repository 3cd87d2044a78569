/*
 * Holds one community as parsed from JSON with Gson, where each @SerializedName maps a snake_case
 * key onto a camelCase property. Besides the community's own data, such as name, join and
 * visibility modes, status and counts, it has nullable fields that describe the current user's
 * standing, including role, admin, owner, posting and mute flags.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class Community(
    val id: Long,
    val name: String,
    val description: String?,
    val category: String?,
    @SerializedName("logo_url") val logoUrl: String?,
    @SerializedName("member_count") val memberCount: Int,
    @SerializedName("join_mode") val joinMode: String,
    @SerializedName("post_visibility") val postVisibility: String,
    @SerializedName("business_name") val businessName: String?,
    val city: String?,
    @SerializedName("owner_type") val ownerType: String? = null,
    val status: String,
    @SerializedName("my_role") val myRole: String?,
    @SerializedName("my_status") val myStatus: String?,
    @SerializedName("is_admin") val isAdmin: Boolean?,
    @SerializedName("is_owner") val isOwner: Boolean?,
    @SerializedName("can_post") val canPost: Boolean?,
    @SerializedName("reject_reason") val rejectReason: String?,
    @SerializedName("post_count") val postCount: Int?,
    @SerializedName("contest_count") val contestCount: Int?,
    @SerializedName("pending_requests") val pendingRequests: Int?,
    @SerializedName("promoter_count") val promoterCount: Int?,
    val store: StoreRef?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("my_muted") val myMuted: Boolean? = null,
)
