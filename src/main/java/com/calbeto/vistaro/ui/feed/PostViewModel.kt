/*
 * Holds one post's Compose state (the post, a loading flag and a one-shot message) and runs each
 * action as a coroutine in viewModelScope against Graph.api. load fills the post, and every other
 * action returns at once if no post is loaded yet. Any failure becomes a user-facing message,
 * which the UI clears with clearMessage. delete and block bump Graph.feedVersion before calling
 * back.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.util.sendReport
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

/** State + actions for a single post. */
class PostViewModel : ViewModel() {
    var post by mutableStateOf<Post?>(null)
        private set
    /**
     * Starts true, so the post reads as loading until the first load finishes.
     */
    var loading by mutableStateOf(true)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    fun clearMessage() { message = null }

    fun load(id: Long) {
        viewModelScope.launch {
            loading = true
            try {
                post = Graph.api.post(id).post
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                loading = false
            }
        }
    }

    fun toggleStar() {
        val p = post ?: return
        val give = !p.starred
        // Optimistic update; rolled back if the request fails
        post = p.copy(
            starred = give,
            starCount = (p.starCount + if (give) 1 else -1).coerceAtLeast(0),
        )
        viewModelScope.launch {
            try {
                val result = if (give) Graph.api.giveStar(p.id) else Graph.api.removeStar(p.id)
                // Copies onto the current post rather than the snapshot p, so only starred and
                // starCount take the server's values.
                post = post?.copy(starred = result.starred, starCount = result.starCount)
            } catch (e: Exception) {
                // Restores the snapshot taken before the optimistic change, undoing both the flag
                // and the count.
                post = p; message = e.userMessage()
            }
        }
    }

    fun share(onReady: (String) -> Unit) {
        val p = post ?: return
        viewModelScope.launch {
            try {
                onReady(Graph.api.sharePost(p.id).text)
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    fun delete(onDone: () -> Unit) {
        val p = post ?: return
        viewModelScope.launch {
            try {
                Graph.api.deletePost(p.id)
                // Runs only after the delete succeeds and before onDone. It raises the version by
                // one, e.g. 4 to 5.
                Graph.feedVersion.value = Graph.feedVersion.value + 1
                onDone()
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    fun report(reason: String, note: String) {
        val p = post ?: return
        viewModelScope.launch {
            try {
                // The string returned by sendReport is shown as the message on success.
                message = sendReport("post", p.id, reason, note)
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    fun block(onDone: () -> Unit) {
        val owner = post?.owner ?: return
        viewModelScope.launch {
            try {
                Graph.api.blockUser(owner.id)
                // Same version bump as delete, done only once the block succeeds.
                Graph.feedVersion.value = Graph.feedVersion.value + 1
                onDone()
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }
}
