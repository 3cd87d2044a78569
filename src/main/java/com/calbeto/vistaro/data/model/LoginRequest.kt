/*
 * Login credentials plus a device id and device name, sent under the device_id and device_name
 * keys.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val login: String,
    val password: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
)
