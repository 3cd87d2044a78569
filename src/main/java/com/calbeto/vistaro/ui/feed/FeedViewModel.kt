package com.calbeto.vistaro.ui.feed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.Featured
import com.calbeto.vistaro.data.model.Offer
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.util.sendReport
import com.calbeto.vistaro.util.userMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Home feed: tabs, paging, refresh, star, delete, share, report and block. */
class FeedViewModel : ViewModel() {

    var tab by mutableStateOf(FeedTab.Latest)
        private set
    val posts = mutableStateListOf<Post>()

    /** Featured items delivered with the first feed page. */
    val featured = mutableStateListOf<Featured>()

    /** Offers delivered with the first feed page. */
    val offers = mutableStateListOf<Offer>()

    /** Approved communities the member has joined. */
    val myCommunities = mutableStateListOf<Community>()
    var refreshing by mutableStateOf(false)
        private set
    var loadingMore by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(true)
        private set
    var loadedOnce by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)

    private var page = 0
    private var job: Job? = null
    private var seenVersion = -1

    /**
     * Refresh only when the feed hasn't loaded yet or the given version differs from the last one seen.
     */
    fun refreshIfNeeded(version: Int) {
        // With version 3 already seen and a feed loaded, a call with 3 does nothing and a call
        // with 4 reloads.
        if (loadedOnce && version == seenVersion) return
        seenVersion = version
        refresh()
    }

    fun clearMessage() { message = null }

    fun selectTab(t: FeedTab) {
        if (t == tab) return
        tab = t
        posts.clear()
        // Until the new tab's first page arrives, loadMore is blocked.
        loadedOnce = false
        refresh()
    }

    fun refresh() {
        // Cancels any earlier refresh or page load, so only the newest request updates the lists.
        job?.cancel()
        job = viewModelScope.launch {
            refreshing = true
            // A page load cancelled just above may not have reached its finally block yet.
            loadingMore = false
            try {
                val fp = Graph.api.feed(tab.apiName, 1)
                posts.clear(); posts.addAll(fp.items)
                featured.clear(); featured.addAll(fp.featured ?: emptyList())
                offers.clear(); offers.addAll(fp.offers ?: emptyList())
                page = 1
                hasMore = fp.hasMore
            } catch (e: CancellationException) {
                // A refresh cancelled by a newer one stops quietly instead of showing an error
                // message.
                throw e
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                // These are set even when the request fails, so refreshIfNeeded with the same
                // version won't retry, and loadMore stays blocked until this point. A refresh
                // cancelled by a newer one leaves them to it.
                if (isActive) {
                    refreshing = false
                    loadedOnce = true
                }
            }
            // Load communities and unread count best-effort (a miss leaves them unchanged).
            refreshCommunities()
            refreshBell()
        }
    }

    /** Only the approved communities the member has joined. */
    private suspend fun refreshCommunities() {
        try {
            // This local page shadows the field, so feed paging is not affected.
            val page = Graph.api.communities("mine", "", 1)
            myCommunities.clear()
            myCommunities.addAll(page.items.filter { it.status == "approved" })
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // best-effort
        }
    }

    /** Load the unread-notification count (best-effort). */
    private suspend fun refreshBell() {
        try {
            val me = Graph.api.me()
            Graph.unread.value = me.unread ?: 0
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // leave the count as-is
        }
    }

    fun loadMore() {
        if (refreshing || loadingMore || !hasMore || !loadedOnce) return
        // Storing this job lets a later refresh cancel a page load still in flight, so an old page
        // is never appended to a new list.
        job = viewModelScope.launch {
            loadingMore = true
            try {
                val fp = Graph.api.feed(tab.apiName, page + 1)
                // Drops items already shown, so post ids stay unique if pages overlap.
                val known = posts.map { it.id }.toSet()
                posts.addAll(fp.items.filter { it.id !in known })
                // The page advances only on success, so a failed load retries the same page next
                // time.
                page++
                hasMore = fp.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                loadingMore = false
            }
        }
    }

    /** Optimistically toggle the star, then reconcile with the server. */
    fun toggleStar(post: Post) {
        val idx = posts.indexOfFirst { it.id == post.id }
        if (idx < 0) return
        val old = posts[idx]
        val nowStarred = !old.starred
        posts[idx] = old.copy(
            starred = nowStarred,
            starCount = (old.starCount + if (nowStarred) 1 else -1).coerceAtLeast(0),
        )
        viewModelScope.launch {
            try {
                val r = if (nowStarred) Graph.api.giveStar(post.id) else Graph.api.removeStar(post.id)
                // The index is looked up again because the list may have been refreshed or changed
                // during the call.
                val i = posts.indexOfFirst { it.id == post.id }
                if (i >= 0) posts[i] = posts[i].copy(starred = r.starred, starCount = r.starCount)
            } catch (e: Exception) {
                val i = posts.indexOfFirst { it.id == post.id }
                if (i >= 0) posts[i] = old // revert
                message = e.userMessage()
            }
        }
    }

    /** Delete a post and bump the feed version. */
    fun delete(post: Post) {
        viewModelScope.launch {
            try {
                Graph.api.deletePost(post.id)
                posts.removeAll { it.id == post.id }
                // The version bump makes screens that call refreshIfNeeded reload.
                Graph.feedVersion.value = Graph.feedVersion.value + 1
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    /** Get the share text for a post. */
    fun share(post: Post, onReady: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val res = Graph.api.sharePost(post.id)
                onReady(res.text)
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    fun report(post: Post, reason: String, note: String) {
        viewModelScope.launch {
            try {
                message = sendReport("post", post.id, reason, note)
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    fun block(post: Post) {
        val owner = post.owner ?: return
        viewModelScope.launch {
            try {
                Graph.api.blockUser(owner.id)
                // Every post by that owner is removed, not only the one passed in.
                posts.removeAll { it.owner?.id == owner.id }
                message = "${owner.displayName} is blocked."
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }
}
