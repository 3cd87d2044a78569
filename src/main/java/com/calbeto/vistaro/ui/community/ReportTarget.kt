package com.calbeto.vistaro.ui.community

import com.calbeto.vistaro.data.model.ChatMessage
import com.calbeto.vistaro.data.model.Post

/** Something the member is reporting — a post or a chat message. */
sealed interface ReportTarget {
    /**
     * Being sealed, a `when` over report targets must cover both posts and messages.
     */
    data class OfPost(val post: Post) : ReportTarget
    data class OfMessage(val message: ChatMessage) : ReportTarget
}
