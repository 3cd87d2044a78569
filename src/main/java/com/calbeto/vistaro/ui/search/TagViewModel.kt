/*
 * Loads a tag's latest public posts page by page into an observable list. load resets the page
 * counter and the list when the tag changes, then calls more. more fetches the next page, appends
 * only posts whose ids are not already listed, and records whether more pages exist.
 */
package com.calbeto.vistaro.ui.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

/** Public feed filtered by a `#tag`. */
class TagViewModel : ViewModel() {
    val posts = mutableStateListOf<Post>()
    var loading by mutableStateOf(true)
        private set
    var hasMore by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    private var tag = ""
    private var page = 0
    private var busy = false

    fun load(name: String) {
        // Returning to the same tag with posts already loaded keeps them instead of fetching
        // again.
        if (tag == name && posts.isNotEmpty()) return
        tag = name; page = 0; posts.clear(); more()
    }

    fun more() {
        // busy blocks overlapping fetches, so the same page is not requested twice.
        if (busy) return
        busy = true
        viewModelScope.launch {
            loading = true; message = null
            try {
                Graph.api.feed("latest", page + 1, tag).let {
                    val seen = posts.map { p -> p.id }.toSet()
                    posts.addAll(it.items.filter { p -> p.id !in seen })
                    page += 1
                    hasMore = it.hasMore
                }
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                loading = false
                busy = false
            }
        }
    }
}
