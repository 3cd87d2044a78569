package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

// Chat ────────────────────────────────────────────────────────

// {items:[...], latest_id:N}
data class ChatPage(val items: List<ChatMessage>, @SerializedName("latest_id") val latestId: Long)
