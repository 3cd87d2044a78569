/*
 * Request body that sets the muted flag to true or false.
 */
package com.calbeto.vistaro.data.model

data class MuteRequest(val muted: Boolean)
