/*
 * Defines the brand palette as fixed ARGB colors and builds linear gradients and one sweep
 * gradient from them. The linear gradients use Compose's default start and end, which run across
 * the drawn area from its top-left corner to its bottom-right corner. coverBrush maps a numeric
 * seed to one of five gradients, so the same seed always gets the same cover.
 */
package com.calbeto.vistaro.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val VistaroRed = Color(0xFF8E0E1C)
val VistaroRedDark = Color(0xFF5E0812)
val VistaroGold = Color(0xFFD9A93B)
val VistaroTeal = Color(0xFF2A9D8F)
val VistaroCream = Color(0xFFFFF8EC)
val VistaroCrimson = Color(0xFFD0123A)
val VistaroMagenta = Color(0xFFC2185B)
val VistaroOrange = Color(0xFFFF7A18)
val VistaroPurple = Color(0xFF7B2FF7)
val VistaroYellow = Color(0xFFFFC53D)
val VistaroInk = Color(0xFF1F1A24)        // text
val VistaroMuted = Color(0xFF7A7185)      // muted text
val VistaroSoft = Color(0xFFF6F0F7)       // background
val VistaroTint = Color(0xFFFFE3EA)       // light tint

val BrandGradient = Brush.linearGradient(listOf(VistaroOrange, VistaroCrimson, VistaroMagenta))
val HeroGradient = Brush.linearGradient(
    listOf(VistaroRedDark, VistaroCrimson, VistaroMagenta, VistaroPurple)
)
val GoldGradient = Brush.linearGradient(
    listOf(Color(0xFFFFE08A), VistaroGold, Color(0xFFC98A12))
)
// Sweep ring for story avatars.
val StoryRingBrush = Brush.sweepGradient(
    listOf(VistaroYellow, VistaroOrange, VistaroCrimson, VistaroMagenta, VistaroPurple, VistaroYellow)
)
val TealGradient = Brush.linearGradient(listOf(Color(0xFF11998E), Color(0xFF38EF7D)))
val BlueGradient = Brush.linearGradient(listOf(Color(0xFF396AFC), VistaroPurple))
val PeachGradient = Brush.linearGradient(listOf(Color(0xFFFF5F6D), Color(0xFFFFC371)))

fun coverBrush(seed: Long): Brush {
    val options = listOf(BrandGradient, BlueGradient, TealGradient, HeroGradient, PeachGradient)
    // Adding the size before the second modulo keeps negative seeds in range. For seed -7, -7 % 5
    // = -2, plus 5 is 3, giving HeroGradient. For seed 12, 2 + 5 = 7 and 7 % 5 = 2, giving
    // TealGradient.
    val idx = ((seed % options.size) + options.size).toInt() % options.size
    return options[idx]
}
