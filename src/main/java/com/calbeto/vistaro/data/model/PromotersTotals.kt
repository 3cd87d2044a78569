/*
 * Groups three integer counts; unlike PromoterTotals it counts promoters and has no promotions or
 * clicks.
 */
package com.calbeto.vistaro.data.model

data class PromotersTotals(
    val promoters: Int,
    val joins: Int,
    val participants: Int
)
