package com.calbeto.vistaro.data.model

/**
 * A community or business category from config; key "other" is always present.
 */
data class Category(
    val key: String,
    val label: String
)
