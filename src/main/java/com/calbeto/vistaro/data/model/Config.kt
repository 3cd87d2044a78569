/*
 * Holds app-wide settings read by Gson from JSON, with @SerializedName binding properties to
 * snake_case keys where names differ.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class Config(
  val maintenance: Boolean,
  @SerializedName("maintenance_message") val maintenanceMessage: String?,
  @SerializedName("min_app_build") val minAppBuild: Int,
  @SerializedName("play_store_url") val playStoreUrl: String?,
  // Optional download URL; defaults to null.
  @SerializedName("download_url") val downloadUrl: String? = null,
  @SerializedName("terms_url") val termsUrl: String?,
  @SerializedName("privacy_url") val privacyUrl: String?,
  @SerializedName("require_18") val require18: Boolean,
  @SerializedName("min_password") val minPassword: Int,
  val categories: List<Category>?,
  @SerializedName("text_max") val textMax: Int?,
  @SerializedName("chat_max") val chatMax: Int?,
  val limits: Limits,
)
