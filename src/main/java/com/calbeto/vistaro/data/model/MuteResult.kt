/*
 * Mute call result; muted is nullable, so handle a missing value.
 */
package com.calbeto.vistaro.data.model

data class MuteResult(val muted: Boolean?)
