package com.calbeto.vistaro.data.model

/**
 * The new e-mail, confirmed by the account password.
 */
data class ChangeEmailRequest(
    val email: String,
    val password: String
)
