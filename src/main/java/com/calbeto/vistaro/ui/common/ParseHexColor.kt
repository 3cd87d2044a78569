package com.calbeto.vistaro.ui.common

import androidx.compose.ui.graphics.Color

/** "#RRGGBB" or "#AARRGGBB" (the '#' is optional) as a Color; [fallback] for null or bad input. */
fun parseHexColor(hex: String?, fallback: Color): Color {
    val digits = hex?.trim()?.removePrefix("#") ?: return fallback
    val value = digits.toLongOrNull(16) ?: return fallback
    return when (digits.length) {
        6 -> Color(0xFF000000 or value)
        8 -> Color(value)
        else -> fallback
    }
}
