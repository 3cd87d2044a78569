/*
 * Holds a frame's text, optional emoji, two colors and style, plus its community_id from JSON.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class Frame(val id: Long, val text: String, val emoji: String?, val color: String?, val color2: String?, val style: String?,
                 @SerializedName("community_id") val communityId: Long)
