package com.calbeto.vistaro.data.model

/** Request body for deleting the signed-in account, confirmed by its [password]. */
data class DeleteAccountRequest(val password: String)
