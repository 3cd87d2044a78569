package com.calbeto.vistaro.util

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * A short label such as "now", "5m", "2h", "3d" or "4w" for an ISO-8601 time (UTC when it has no
 * offset); "" for null or text that is no time.
 */
fun timeAgo(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    val then = try {
        Instant.parse(iso)
    } catch (_: Exception) {
        try {
            LocalDateTime.parse(iso.replace(' ', 'T')).toInstant(ZoneOffset.UTC)
        } catch (_: Exception) {
            return ""
        }
    }
    val minutes = Duration.between(then, Instant.now()).toMinutes().coerceAtLeast(0)
    return when {
        minutes < 1 -> "now"
        minutes < 60 -> "${minutes}m"
        minutes < 60 * 24 -> "${minutes / 60}h"
        minutes < 60 * 24 * 7 -> "${minutes / (60 * 24)}d"
        else -> "${minutes / (60 * 24 * 7)}w"
    }
}
