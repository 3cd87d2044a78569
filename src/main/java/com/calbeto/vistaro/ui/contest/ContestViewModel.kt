/*
 * Holds one contest screen's state in Compose state fields and runs each network call in
 * viewModelScope through the shared Graph.api. load must run first: it stores the id and fills
 * contest, and participate, cancel, share and unshare all return at once while contest is still
 * null. Every caught failure becomes text in message, which stays until clearMessage sets it back
 * to null.
 */
package com.calbeto.vistaro.ui.contest

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Contest
import com.calbeto.vistaro.data.model.ParticipateRequest
import com.calbeto.vistaro.data.model.ShareContestRequest
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

class ContestViewModel : ViewModel() {
    /**
     * contest and message have internal setters, so other code in the same module may set them as
     * well.
     */
    var contest by mutableStateOf<Contest?>(null)
        internal set
    /**
     * loading starts as true, so it already reads as loading before load has run.
     */
    var loading by mutableStateOf(true)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        internal set

    /**
     * id is kept by load, but the other actions take the id from the loaded contest instead.
     */
    private var id = 0L

    fun load(contestId: Long) {
        id = contestId
        viewModelScope.launch {
            loading = true
            try {
                contest = Graph.api.contest(id).contest
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                loading = false
            }
        }
    }

    /** Opt in. A promotionId above zero is sent along with the request. */
    fun participate(promotionId: Long = 0) {
        val c = contest ?: return
        // busy guards only participate, so a second call while a join request runs is dropped;
        // cancel, share and unshare have no such guard.
        if (busy) return
        viewModelScope.launch {
            busy = true
            try {
                // A promotionId of zero or less is sent as null. autoJoin is true only when the
                // contest needs joining, and null otherwise.
                val r = Graph.api.participate(
                    c.id,
                    ParticipateRequest(
                        promotionId = if (promotionId > 0) promotionId else null,
                        autoJoin = if (c.needJoin) true else null,
                    ),
                )
                contest = r.contest
                message = r.message ?: "You are in. Good luck!"
                // Bumping Graph.feedVersion after a successful join signals a change to anything
                // that observes that value.
                Graph.feedVersion.value++
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                busy = false
            }
        }
    }

    /** Withdraw your entry. */
    fun cancel(onDone: () -> Unit) {
        val c = contest ?: return
        viewModelScope.launch {
            try {
                Graph.api.cancelContest(c.id)
                // onDone runs only after the cancel call succeeds; on failure only message is set.
                onDone()
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    /** Share with a promotion community. */
    fun share(communityId: Long) {
        val c = contest ?: return
        viewModelScope.launch {
            try {
                val r = Graph.api.shareContest(c.id, ShareContestRequest(communityId))
                contest = r.contest
                message = r.message ?: "Shared with your promoters."
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    /** Stop sharing with a community, then reload the contest. */
    fun unshare(communityId: Long) {
        val c = contest ?: return
        viewModelScope.launch {
            try {
                Graph.api.unshareContest(c.id, communityId)
                // The unshare call's result is not used, so the contest is fetched again, unlike
                // share, which takes the updated contest from its own response.
                contest = Graph.api.contest(c.id).contest
                message = "Not shared any more."
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    fun clearMessage() { message = null }
}
