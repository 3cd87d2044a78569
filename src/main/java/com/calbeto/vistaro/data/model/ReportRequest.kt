/*
 * Bundles a type, an id, a reason and a note for a report.
 */
package com.calbeto.vistaro.data.model

data class ReportRequest(
    val type: String,
    val id: Long,
    val reason: String,
    val note: String
)
