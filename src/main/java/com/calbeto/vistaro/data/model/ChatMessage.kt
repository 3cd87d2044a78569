/*
 * Holds one chat message with its author, body and flags; Gson maps snake_case keys, and createdAt
 * can be null.
 */
package com.calbeto.vistaro.data.model

import com.google.gson.annotations.SerializedName

data class ChatMessage(
    val id: Long,
    val user: Owner,
    val body: String,
    val mine: Boolean,
    @SerializedName("can_delete") val canDelete: Boolean,
    @SerializedName("created_at") val createdAt: String?,
)
