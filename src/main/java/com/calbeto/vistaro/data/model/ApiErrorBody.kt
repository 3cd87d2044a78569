package com.calbeto.vistaro.data.model

/** Backend error body: `{ "code": "...", "message": "..." }`. */
data class ApiErrorBody(
    val code: String?,
    val message: String?,
)
