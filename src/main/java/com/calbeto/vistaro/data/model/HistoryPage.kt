/*
 * A page of HistoryItem entries with its page number and a has_more flag for further pages.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class HistoryPage(
    val type: String,
    val items: List<HistoryItem>,
    val page: Int,
    @SerializedName("has_more") val hasMore: Boolean,
)
