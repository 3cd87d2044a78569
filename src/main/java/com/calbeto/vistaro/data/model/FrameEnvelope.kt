/*
 * Wraps a single Frame under the frame key in JSON.
 */
package com.calbeto.vistaro.data.model

data class FrameEnvelope(val frame: Frame)
