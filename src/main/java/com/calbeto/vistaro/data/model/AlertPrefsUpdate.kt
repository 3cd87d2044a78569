package com.calbeto.vistaro.data.model

/**
 * Body for updating alert preferences. Unlike [AlertPrefs] it has no
 * `available` field.
 */
data class AlertPrefsUpdate(
    val follow: Boolean? = null,
    val community: Boolean? = null,
)
