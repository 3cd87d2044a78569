package com.calbeto.vistaro.util

import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.ReportRequest

/** Sends a report of a post, message or user, and returns the confirmation to show. */
suspend fun sendReport(type: String, id: Long, reason: String, note: String): String {
    Graph.api.report(ReportRequest(type, id, reason, note))
    return "Thanks. We will review this report."
}
