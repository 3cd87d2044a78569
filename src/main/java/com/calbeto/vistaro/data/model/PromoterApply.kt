/*
 * Carries a note and a link, both non-null, under JSON keys matching their names.
 */
package com.calbeto.vistaro.data.model

data class PromoterApply(
    val note: String,
    val link: String
)
