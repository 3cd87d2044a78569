package com.calbeto.vistaro.ui.feed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.Frame
import java.util.concurrent.CancellationException

/**
 * The community picker, community detail and frame options state for a new post. A plain (non-Composable)
 * holder; [forText] asks the API for text frames only.
 */
class PostTarget(private val forText: Boolean = false) {
    var communities by mutableStateOf<List<Community>>(emptyList())
        private set
    var community by mutableStateOf<Community?>(null)
        private set
    var frames by mutableStateOf<List<Frame>>(emptyList())
        private set
    var frame by mutableStateOf<Frame?>(null)
    var detail by mutableStateOf<Community?>(null)
        private set

    private val kind: String? get() = if (forText) "text" else null

    suspend fun load(preselectId: Long) {
        // A failed community list becomes empty, but cancellation is rethrown so the caller's
        // coroutine still stops.
        communities = try { Graph.api.communities("mine", "", 1).items } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        // A frames failure is not caught; it leaves load and skips the preselection.
        frames = Graph.api.frames(0L, kind).items
        if (preselectId <= 0L) return
        // A preselect id that is not among the "mine" communities is ignored.
        val c = communities.firstOrNull { it.id == preselectId } ?: return
        choose(c)
    }

    /**
     * Selects [c] and loads its frames and full detail; the chosen frame and detail are cleared first. A null
     * [c] loads the frames for id 0 and no detail.
     */
    suspend fun choose(c: Community?) {
        community = c
        // Cleared before the network calls, so no frame or detail from the previous community
        // survives a failed load.
        frame = null
        detail = null
        frames = Graph.api.frames(c?.id ?: 0L, kind).items
        if (c != null) detail = Graph.api.community(c.id).community
    }
}
