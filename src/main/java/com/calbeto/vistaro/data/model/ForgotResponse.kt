/*
 * Outcome flag plus an optional minutes count and optional message text.
 */
package com.calbeto.vistaro.data.model

data class ForgotResponse(val ok: Boolean, val minutes: Int?, val message: String?)
