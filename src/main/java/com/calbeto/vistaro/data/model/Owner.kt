/*
 * Describes an owner profile read by Gson, where photoUrl may be null.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class Owner(
    val id: Long,
    val username: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("photo_url") val photoUrl: String?,
)
