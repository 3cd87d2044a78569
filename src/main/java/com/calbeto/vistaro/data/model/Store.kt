/*
 * Gson model of a store; city and invoice_hint may both be null.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class Store(
    val id: Long,
    val name: String,
    val city: String?,
    @SerializedName("invoice_hint") val invoiceHint: String?,
)
