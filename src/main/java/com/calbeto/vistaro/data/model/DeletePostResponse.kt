/*
 * Carries an ok flag and nullable Slots for a post deletion.
 */
package com.calbeto.vistaro.data.model

data class DeletePostResponse(
    val ok: Boolean,
    val slots: Slots?,
)
