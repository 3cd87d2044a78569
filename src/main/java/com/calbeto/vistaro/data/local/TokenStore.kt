package com.calbeto.vistaro.data.local

import android.content.Context
import java.util.UUID

class TokenStore(context: Context) {
    private val prefs =
        context.getSharedPreferences("vistaro_auth", Context.MODE_PRIVATE)

    fun save(token: String) {
        // apply() writes to disk in the background, but get() sees the new token at once from
        // memory.
        prefs.edit().putString("token", token).apply()
    }

    fun get(): String? = prefs.getString("token", null)

    fun clear() {
        prefs.edit().remove("token").apply()
    }

    /**
     * Stable per-install id, generated once on first use and then reused
     * until the app's data is cleared.
     */
    fun deviceId(): String {
        val existing = prefs.getString("device_id", null)
        // Returning the stored id keeps it stable across launches.
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", fresh).apply()
        return fresh
    }
}
