/*
 * Builds a light Material 3 color scheme from the brand colors and a rounded shape scale.
 * VistaroTheme applies both, with Typography, to its content. There is only the light scheme, and
 * VistaroTheme takes no dark-mode flag.
 */
package com.calbeto.vistaro.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Color roles not set here keep the lightColorScheme defaults.
 */
private val VistaroColors = lightColorScheme(
    primary = VistaroCrimson,
    onPrimary = Color.White,
    primaryContainer = VistaroTint,
    onPrimaryContainer = VistaroRedDark,
    secondary = VistaroGold,
    onSecondary = Color(0xFF2B1B00),
    secondaryContainer = VistaroTint,
    onSecondaryContainer = VistaroRedDark,
    tertiary = VistaroTeal,
    background = VistaroSoft,
    onBackground = VistaroInk,
    surface = Color.White,
    onSurface = VistaroInk,
    surfaceVariant = Color(0xFFEFE6F1),
    onSurfaceVariant = VistaroMuted,
    error = Color(0xFFD32F2F),
    outline = Color(0xFFCFC3D6),
)

/**
 * Corner radii grow from 14 to 32 dp with each size step, and components pick a step by their
 * Material role.
 */
private val VistaroShapes = Shapes(
    extraSmall = RoundedCornerShape(14.dp),
    small = RoundedCornerShape(16.dp),
    medium = RoundedCornerShape(22.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

@Composable
fun VistaroTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = VistaroColors, typography = Typography, shapes = VistaroShapes, content = content)
}
