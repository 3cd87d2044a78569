package com.calbeto.vistaro.ui.followers

/**
 * One row, normalized from either a [SearchUser] or a [Member] so a single
 * screen renders both.
 */
data class FollowerItem(
    val id: Long,
    val name: String,
    val username: String,
    val photoUrl: String?,
    val isMe: Boolean,
    /** Whether the viewer follows this person. */
    val isFollowing: Boolean,
    /** False for the viewer's own row and for community member rows. */
    val canFollow: Boolean,
    /** Community role label; empty for search users. */
    val role: String,
)
