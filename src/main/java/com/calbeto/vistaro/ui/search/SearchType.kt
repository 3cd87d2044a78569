/*
 * Lists the search filters, each pairing a request key with a display label.
 */
package com.calbeto.vistaro.ui.search

enum class SearchType(val key: String, val label: String) {
    All("", "All"), People("users", "People"), Communities("communities", "Communities"),
    Contests("contests", "Contests"), Tags("tags", "#Tags")
}
