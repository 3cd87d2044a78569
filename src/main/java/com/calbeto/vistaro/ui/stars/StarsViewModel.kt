/*
 * Keeps the star summary and a paged history list, for either received or given stars, as Compose
 * state for a screen. refresh reloads the summary and the first page. select switches direction
 * and then refreshes, and loadMore appends the next page. All loads share the one job field, so a
 * refresh replaces any running load and loadMore does nothing while one runs. Failures other than
 * cancellation land in message until clearMessage resets it.
 */
package com.calbeto.vistaro.ui.stars

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.HistoryItem
import com.calbeto.vistaro.data.model.MyStars
import com.calbeto.vistaro.util.userMessage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class StarsViewModel : ViewModel() {
    var summary by mutableStateOf<MyStars?>(null); private set
    var showReceived by mutableStateOf(true); private set
    val items = mutableStateListOf<HistoryItem>()
    var loading by mutableStateOf(false); private set
    var hasMore by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null); private set
    /**
     * Last history page loaded. It is 0 until the first refresh, so a loadMore before then asks
     * for page 1.
     */
    private var page = 0
    /** The running refresh or page load: a refresh cancels it, and loadMore waits for it to end. */
    private var job: Job? = null

    fun clearMessage() { message = null }

    fun refresh() {
        // Cancelling first keeps a running page load from appending rows after the list has been
        // replaced.
        job?.cancel()
        job = viewModelScope.launch {
            // loading stays true across a cancel and restart, because the cancelled job's finally
            // skips the reset once isActive is false.
            loading = true
            try {
                summary = Graph.api.myStars()
                val res = Graph.api.starHistory(if (showReceived) "received" else "given", 1)
                // The list is replaced only after both calls succeed, so a failure keeps the rows
                // already shown.
                items.clear(); items.addAll(res.items); page = 1; hasMore = res.hasMore
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { message = userMessage(e) } finally { if (isActive) loading = false }
        }
    }

    fun select(received: Boolean) {
        if (received == showReceived) return
        showReceived = received; items.clear(); refresh()
    }

    fun loadMore() {
        // Returning instead of queuing means repeated scroll triggers fetch the next page only
        // once.
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            try {
                val res = Graph.api.starHistory(if (showReceived) "received" else "given", page + 1)
                // page advances only after a successful fetch, so a failed load asks for the same
                // page on the next call.
                items.addAll(res.items); page++; hasMore = res.hasMore
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { message = userMessage(e) }
        }
    }
}
