package com.calbeto.vistaro.data.model

/**
 * Wraps the user's [business] together with the available [categories];
 * either may be `null`.
 */
data class BusinessEnvelope(
    val business: Business?,
    val categories: List<Category>?,
)
