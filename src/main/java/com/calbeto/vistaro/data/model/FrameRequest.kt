/*
 * Carries a frame's label, emoji and colour, all three required and non-null.
 */
package com.calbeto.vistaro.data.model

data class FrameRequest(
    val label: String,
    val emoji: String,
    val color: String,
)
