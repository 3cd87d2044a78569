/*
 * Groups search hits by kind, and any of the four lists may be null.
 */
package com.calbeto.vistaro.data.model

data class SearchResult(
    val users: List<SearchUser>?,
    val communities: List<Community>?,
    val contests: List<Contest>?,
    val tags: List<SearchTag>?
)
