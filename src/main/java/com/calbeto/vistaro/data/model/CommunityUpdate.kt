/*
 * Groups four community string settings, with Gson mapping the snake_case JSON keys join_mode and
 * post_visibility.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class CommunityUpdate(
  val description: String, val category: String,
  @SerializedName("join_mode") val joinMode: String,
  @SerializedName("post_visibility") val postVisibility: String,
)
