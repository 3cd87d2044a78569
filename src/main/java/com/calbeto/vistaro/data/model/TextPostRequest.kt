/*
 * Request body for a text post; the community and frame ids default to null, so callers may leave
 * either out.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class TextPostRequest(
    val body: String,
    @SerializedName("community_id") val communityId: Long? = null,
    @SerializedName("frame_id") val frameId: Long? = null
)
