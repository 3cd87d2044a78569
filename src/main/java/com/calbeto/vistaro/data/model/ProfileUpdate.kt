/*
 * Holds profile fields that are all optional and default to null, so a caller can build one naming
 * only the fields it supplies; displayName uses the JSON key display_name.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class ProfileUpdate(
    @SerializedName("display_name") val displayName: String? = null,
    val username: String? = null,
    val bio: String? = null,
    val city: String? = null,
    val gender: String? = null,
    val birthday: String? = null,
    val interests: String? = null,
    val links: String? = null,
    val visibility: Visibility? = null
)
