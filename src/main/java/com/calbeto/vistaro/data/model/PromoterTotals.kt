/*
 * Groups four integer counts (promotions, clicks, joins, participants), each under a JSON key
 * matching its name.
 */
package com.calbeto.vistaro.data.model

data class PromoterTotals(
    val promotions: Int,
    val clicks: Int,
    val joins: Int,
    val participants: Int
)
