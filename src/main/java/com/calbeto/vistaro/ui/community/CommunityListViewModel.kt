/*
 * Holds Compose state for a paged community list: tab, search query, items and loading flags.
 * reload fetches page 1 and replaces the list. loadMore appends the next page. A single job
 * reference lets reload cancel the previous fetch. loadMore waits until no load is running and a
 * first reload has finished.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Drives the community browser: tabs + search + the paged list. */
class CommunityListViewModel : ViewModel() {

    var tab by mutableStateOf(CommunityTab.Discover)
        private set
    var query by mutableStateOf("")
    val items = mutableStateListOf<Community>()
    var loading by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(false)
        private set
    var loadedOnce by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    fun clearMessage() {
        message = null
    }

    private var page = 0
    private var job: Job? = null

    fun selectTab(t: CommunityTab) {
        // Reselecting the current tab returns early, so the list is not cleared and fetched again.
        if (t == tab) return
        tab = t
        items.clear()
        // Resetting this blocks loadMore until the new tab's first page arrives.
        loadedOnce = false
        reload()
    }

    fun reload() {
        job?.cancel()
        job = viewModelScope.launch {
            loading = true
            try {
                val r = Graph.api.communities(tab.apiName, searchText(), 1)
                // The list is replaced only after the fetch succeeds, so a failed reload keeps the
                // old items.
                items.clear()
                items.addAll(r.items)
                page = 1
                hasMore = r.hasMore
            } catch (e: Exception) { if (e is CancellationException) throw e
                message = e.userMessage()
            } finally {
                // A reload cancelled by a newer one leaves both flags to it.
                if (isActive) {
                    loading = false
                    loadedOnce = true
                }
            }
        }
    }

    fun loadMore() {
        // Without the loading check, two quick calls after page 2 would both request page 3 and
        // advance page twice.
        if (loading || !hasMore || !loadedOnce) return
        job = viewModelScope.launch {
            loading = true
            try {
                val r = Graph.api.communities(tab.apiName, searchText(), page + 1)
                // Ids already shown are dropped, so an entry that moved onto the next page is not
                // listed twice.
                val existing = items.map { it.id }.toSet()
                items.addAll(r.items.filter { it.id !in existing })
                page += 1
                hasMore = r.hasMore
            } catch (e: Exception) { if (e is CancellationException) throw e
                message = e.userMessage()
            } finally {
                loading = false
            }
        }
    }

    /** The search field shows on Discover only, so it filters that tab's list alone. */
    private fun searchText() = if (tab == CommunityTab.Discover) query.trim() else ""
}
