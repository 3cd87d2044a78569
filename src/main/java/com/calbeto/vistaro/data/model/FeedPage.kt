/*
 * Carries one page of posts, a has_more continuation flag, and optional featured entries and
 * offers.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class FeedPage(val items: List<Post>, val page: Int, @SerializedName("has_more") val hasMore: Boolean, val featured: List<Featured>?,
                    val offers: List<Offer>? = null)
