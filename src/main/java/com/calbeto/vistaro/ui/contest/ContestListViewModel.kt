package com.calbeto.vistaro.ui.contest

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Contest
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Paged contest list for the selected [ContestTab]. Appended pages skip contests that are
 * already in the list.
 */
class ContestListViewModel : ViewModel() {

    var tab by mutableStateOf(ContestTab.Running)
        private set
    val items = mutableStateListOf<Contest>()
    var loading by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(false)
        private set
    var loadedOnce by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /** Cancelled on every [reload] so a slow in-flight request can't overwrite newer results. */
    private var job: Job? = null
    private var page = 0

    fun clearMessage() { message = null }

    fun selectTab(t: ContestTab) {
        if (t == tab) return
        tab = t
        items.clear()
        // Keeps loadMore blocked until the new tab's first page arrives.
        loadedOnce = false
        reload()
    }

    /** Refetches page 1 for the current tab, replacing whatever was loaded. */
    fun reload() {
        job?.cancel()
        job = viewModelScope.launch {
            loading = true
            try {
                val result = Graph.api.contests(tab.apiName, 0, 1)
                items.clear()
                items.addAll(result.items)
                // Pages are 1-based; the next loadMore asks for page 2.
                page = 1
                hasMore = result.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                // A load cancelled by a newer one leaves both flags to it.
                if (isActive) {
                    loading = false
                    loadedOnce = true
                }
            }
        }
    }

    /** Appends the next page, skipping contests already in the list. */
    fun loadMore() {
        // Skipped while any load runs, before the current tab's first reload finishes, or once the
        // server reports no further pages.
        if (loading || !hasMore || !loadedOnce) return
        // Stored in job so a reload also cancels an in-flight append.
        job = viewModelScope.launch {
            loading = true
            try {
                val next = page + 1
                val result = Graph.api.contests(tab.apiName, 0, next)
                // Filters out contests with an id already shown, in case an entry shifts across
                // page boundaries between requests.
                val seen = items.map { it.id }.toSet()
                items.addAll(result.items.filterNot { it.id in seen })
                // Advanced only after success, so a failed page is requested again with the same
                // number.
                page += 1
                hasMore = result.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                loading = false
            }
        }
    }
}
