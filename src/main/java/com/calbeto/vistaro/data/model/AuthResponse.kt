package com.calbeto.vistaro.data.model

/** Auth response body: session token plus the signed-in user. */
data class AuthResponse(
    val token: String,
    val user: Me,
)
