/*
 * Holds the fields of a business submission; Gson writes contactName under the snake_case key
 * contact_name.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class BusinessRequest(
    val name: String,
    @SerializedName("contact_name") val contactName: String,
    val phone: String,
    val address: String,
    val city: String,
    val category: String,
    val gstin: String,
    val website: String,
)
