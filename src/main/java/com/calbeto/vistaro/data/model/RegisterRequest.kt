/*
 * Carries the sign-up credentials, both consent flags and the device id and name, for Gson to
 * write as JSON.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val mobile: String,
    val email: String,
    val password: String,
    @SerializedName("accept_terms")
    val acceptTerms: Boolean,
    @SerializedName("confirm_18")
    val confirm18: Boolean,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("device_name")
    val deviceName: String
)
