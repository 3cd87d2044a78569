/*
 * Holds the state for writing a text post: the body, a length limit from the server config, and a
 * PostTarget for the optional community and frame. load runs once, choose passes selection to the
 * target, and submit checks the body, sends it, bumps the shared feed version and passes on the
 * server's message. Any failure becomes a user message in error.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.TextPostRequest
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

class NewTextPostViewModel : ViewModel() {
    /**
     * Set before the fetch starts, so load runs only once per instance, and a failed fetch is not
     * retried.
     */
    private var loaded = false

    var body by mutableStateOf("")
    var textMax by mutableStateOf(1500)
        private set
    val target = PostTarget(forText = true)

    var posting by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun load(communityId: Long) {
        if (loaded) return
        loaded = true
        viewModelScope.launch {
            try {
                // textMax keeps its 1500 default when the config returns null.
                Graph.api.config().textMax?.let { textMax = it }
                target.load(communityId)
            } catch (e: Exception) { error = e.userMessage() }
        }
    }

    fun choose(c: Community?) {
        viewModelScope.launch {
            try { target.choose(c) } catch (e: Exception) { error = e.userMessage() }
        }
    }

    fun submit(onDone: (String) -> Unit) {
        // Ignores repeat taps while a request is in flight.
        if (posting) return
        // A trimmed body under 2 characters, e.g. " a ", is rejected without a network call.
        if (body.trim().length < 2) { error = "Please write something first."; return }
        error = null
        viewModelScope.launch {
            posting = true
            try {
                val resp = Graph.api.createTextPost(
                    TextPostRequest(
                        body = body.trim(),
                        communityId = target.community?.id,
                        frameId = target.frame?.id
                    )
                )
                // Bumped only on success, so watchers of feedVersion see a change after a post is
                // created.
                Graph.feedVersion.value++
                onDone(resp.message ?: "Posted!")
            } catch (e: Exception) { error = e.userMessage() } finally {
                // Cleared in finally so a failed request lets the user submit again.
                posting = false
            }
        }
    }
}
