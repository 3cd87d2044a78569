/*
 * Holds a frame's display text plus an optional emoji, two colours and a style.
 */
package com.calbeto.vistaro.data.model

data class FrameInfo(
    val text: String,
    val emoji: String?,
    val color: String?,
    val color2: String?,
    val style: String?
)
