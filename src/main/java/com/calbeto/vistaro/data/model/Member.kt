/*
 * Pairs a user with role and status strings and an optional joined_at time.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class Member(
    val user: Owner,
    val role: String,
    val status: String,
    @SerializedName("joined_at") val joinedAt: String?,
)
