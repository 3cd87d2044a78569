/*
 * Pairs a tag with its posts count, for SearchResult.tags.
 */
package com.calbeto.vistaro.data.model

data class SearchTag(
    val tag: String,
    val posts: Int
)
