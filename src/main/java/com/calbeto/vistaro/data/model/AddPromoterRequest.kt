package com.calbeto.vistaro.data.model

/**
 * The promoter's username, without its leading "@".
 */
data class AddPromoterRequest(
    val username: String
)
