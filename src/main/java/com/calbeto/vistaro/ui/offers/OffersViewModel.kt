/*
 * Keeps Compose-observable state for an offers list paged from Graph.api, plus the user's approved
 * managed communities. reload fetches page 1 of the current tab and replaces the list, while
 * loadMore appends later pages, skipping ids already shown, and is refused until a first load
 * finishes. Both store their coroutine in job, so starting a reload cancels whichever fetch is in
 * flight. selectTab clears the list and calls reload, which also refreshes managed communities in
 * a separate coroutine.
 */
package com.calbeto.vistaro.ui.offers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.Offer
import com.calbeto.vistaro.util.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Drives the Offers screen: offers of the selected tab plus the communities the user manages. */
class OffersViewModel : ViewModel() {

    var tab by mutableStateOf(OfferTab.Running)
        private set
    val items: SnapshotStateList<Offer> = mutableStateListOf()
    /** The user's own approved communities — drives the "My Offers" tab. */
    val managed: SnapshotStateList<Community> = mutableStateListOf()
    var loading by mutableStateOf(false); private set
    var hasMore by mutableStateOf(false); private set
    var loadedOnce by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null); private set
    fun clearMessage() { message = null }

    /**
     * Last page fetched successfully: reload sets it to 1, and a loadMore advances it only after
     * success, so a failed page is requested again next time.
     */
    private var page = 0
    private var job: Job? = null

    /** Tabs to show — "My Offers" only appears once the user manages ≥1 community. */
    val tabs: List<OfferTab> get() = OfferTab.entries.filter { it != OfferTab.Mine || managed.isNotEmpty() }

    fun selectTab(t: OfferTab) {
        if (t == tab) return
        // Resetting loadedOnce blocks loadMore until the new tab's first page arrives.
        tab = t; items.clear(); loadedOnce = false
        reload()
    }

    fun reload() {
        loadManaged()
        job?.cancel()
        job = viewModelScope.launch {
            loading = true
            try {
                val r = Graph.api.offers(tab.apiName, communityId = 0, page = 1)
                items.clear(); items.addAll(r.items); page = 1; hasMore = r.hasMore
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { message = userMessage(e) }
            // A reload cancelled by a newer one leaves both flags to it.
            finally { if (isActive) { loading = false; loadedOnce = true } }
        }
    }

    fun loadMore() {
        // Example: with page 2 loaded and hasMore true, a call fetches page 3, while extra calls
        // made during a running request return at once because loading is true.
        if (loading || !hasMore || !loadedOnce) return
        job = viewModelScope.launch {
            loading = true
            try {
                val r = Graph.api.offers(tab.apiName, communityId = 0, page = page + 1)
                // Ids already listed are dropped, so an offer that shifted between pages is not
                // shown twice.
                val seen = items.map { it.id }.toSet()
                items.addAll(r.items.filter { it.id !in seen }); page += 1; hasMore = r.hasMore
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { message = userMessage(e) }
            finally { loading = false }
        }
    }

    /** Loads the approved communities the user manages. */
    private fun loadManaged() {
        viewModelScope.launch {
            try {
                // Only approved communities are kept, and if the call fails managed keeps its
                // previous contents, so whether the Mine tab shows stays as before.
                val r = Graph.api.communities("managed", "", 1)
                managed.clear(); managed.addAll(r.items.filter { it.status == "approved" })
            } catch (e: CancellationException) { throw e } catch (e: Exception) { /* tab just won't show */ }
        }
    }
}
