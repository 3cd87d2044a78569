package com.calbeto.vistaro.data.model

/** Per-type notification flags; each may be `null`. */
data class AlertPrefs(
    val follow: Boolean?,
    val community: Boolean?,
    val available: Boolean?,
)
