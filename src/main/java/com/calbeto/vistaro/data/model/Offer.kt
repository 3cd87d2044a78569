/*
 * Holds one offer as read from JSON by Gson, with snake_case keys mapped to camelCase properties
 * through SerializedName; it is the item type carried by OfferEnvelope and OfferPage.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id lacks a default, so Kotlin callers may omit every other property; prices come both as
 * numbers and as ready-made text, and dates stay unparsed strings under two key pairs,
 * starts_at/ends_at and start_date/end_date.
 */
data class Offer(
    val id: Long,
    val title: String = "",
    val description: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    val price: Double? = null,
    @SerializedName("old_price") val oldPrice: Double? = null,
    @SerializedName("price_text") val priceText: String? = null,
    @SerializedName("old_price_text") val oldPriceText: String? = null,
    @SerializedName("price_note") val priceNote: String? = null,
    @SerializedName("discount_percent") val discountPercent: Int? = null,
    @SerializedName("save_text") val saveText: String? = null,
    val claim: String? = null,
    @SerializedName("link_url") val linkUrl: String? = null,
    @SerializedName("owner_type") val ownerType: String = "main",
    val label: String? = null,
    val community: CommunityRef? = null,
    val state: String = "running",
    @SerializedName("left_text") val leftText: String? = null,
    @SerializedName("starts_at") val startsAt: String? = null,
    @SerializedName("ends_at") val endsAt: String? = null,
    @SerializedName("start_date") val startDate: String? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("can_manage") val canManage: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
)
