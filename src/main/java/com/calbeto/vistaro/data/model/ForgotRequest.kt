/*
 * Wraps the one login string sent with a forgot request.
 */
package com.calbeto.vistaro.data.model

data class ForgotRequest(val login: String)
