package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/** `business` object nested inside [BusinessEnvelope]. */
data class Business(
    val id: Long,
    val name: String,
    @SerializedName("contact_name") val contactName: String?,
    val phone: String?,
    val address: String?,
    val city: String?,
    val category: String?,
    @SerializedName("category_label") val categoryLabel: String?,
    val gstin: String?,
    val website: String?,
    val status: String,
    @SerializedName("reject_reason") val rejectReason: String?,
    val communities: Int,
    @SerializedName("max_communities") val maxCommunities: Int,
    @SerializedName("can_create_community") val canCreateCommunity: Boolean,
    @SerializedName("created_at") val createdAt: String?,
)
