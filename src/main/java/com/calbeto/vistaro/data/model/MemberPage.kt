/*
 * One page of members, where has_more tells whether another page follows.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class MemberPage(
    val items: List<Member>,
    val page: Int,
    @SerializedName("has_more") val hasMore: Boolean,
)
