/*
 * A list of contests with its page number and has_more flag.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class ContestPage(val items: List<Contest>, val page: Int, @SerializedName("has_more") val hasMore: Boolean)
