/*
 * One page of communities, with its page number and has_more flag.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class CommunityPage(
    val items: List<Community>,
    val page: Int,
    @SerializedName("has_more") val hasMore: Boolean,
)
