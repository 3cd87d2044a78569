/*
 * Bundles a list of community promoters with their totals into one value.
 */
package com.calbeto.vistaro.data.model

data class CommunityPromoters(val items: List<CommunityPromoter>, val totals: PromotersTotals)
