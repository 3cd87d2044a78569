/*
 * A suspending function that only delegates to Graph.restore().
 */
package com.calbeto.vistaro.ui

import com.calbeto.vistaro.data.Graph

suspend fun restoreGraph() {
    Graph.restore()
}
