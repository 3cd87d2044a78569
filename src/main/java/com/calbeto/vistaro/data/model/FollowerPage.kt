/*
 * One page of users, where has_more tells whether another page follows.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class FollowerPage(val items: List<SearchUser>, val page: Int, @SerializedName("has_more") val hasMore: Boolean)
