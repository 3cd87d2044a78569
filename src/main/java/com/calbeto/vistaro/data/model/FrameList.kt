/*
 * Wraps a list of Frame values under one items field.
 */
package com.calbeto.vistaro.data.model

data class FrameList(val items: List<Frame>)
