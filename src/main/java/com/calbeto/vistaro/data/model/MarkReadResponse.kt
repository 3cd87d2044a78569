/*
 * Reply to a mark-read call, holding an ok flag and an unread count.
 */
package com.calbeto.vistaro.data.model

data class MarkReadResponse(
    val ok: Boolean,
    val unread: Int,
)
