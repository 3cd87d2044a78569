/*
 * Gives one promoting user's join and participant counts, plus an optional source.
 */
package com.calbeto.vistaro.data.model

data class CommunityPromoter(
    val user: Owner,
    val source: String?,
    val joins: Int,
    val participants: Int,
)
