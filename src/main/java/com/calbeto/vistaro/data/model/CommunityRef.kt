/*
 * Holds a community's id, name and optional logo, read by Gson from JSON.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class CommunityRef(val id: Long, val name: String, @SerializedName("logo_url") val logoUrl: String?)
