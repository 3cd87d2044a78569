package com.calbeto.vistaro.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.DeleteAccountRequest
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.data.model.PromoterState
import com.calbeto.vistaro.data.model.PublicUser
import com.calbeto.vistaro.data.model.Slots
import com.calbeto.vistaro.util.sendReport
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ProfileViewModel : ViewModel() {
    var user by mutableStateOf<PublicUser?>(null); private set
    val posts = mutableStateListOf<Post>()
    var slots by mutableStateOf<Slots?>(null); private set
    var promoter by mutableStateOf<PromoterState?>(null); private set
    var businessStatus by mutableStateOf(""); private set
    /**
     * Starts true so the screen shows loading before the first load() runs.
     */
    var loading by mutableStateOf(true); private set
    var hasMore by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null)
    fun clearMessage() { message = null }

    private var userId = 0L
    private var page = 0
    private var moreJob: Job? = null

    fun load(id: Long) {
        userId = id
        viewModelScope.launch {
            loading = true
            try {
                user = Graph.api.user(id).user
                val pp = Graph.api.userPosts(id, 1)
                // A fresh load replaces the list and restarts paging at page 1.
                posts.clear(); posts.addAll(pp.items); page = 1; hasMore = pp.hasMore
                if (user?.isMe == true) {
                    slots = Graph.api.postSlots()
                    // A failed promoter lookup leaves it null without failing the load; a failed
                    // postSlots does, though user and posts are already shown.
                    promoter = try { Graph.api.promoter() } catch (e: Exception) { null }
                    // Business status is optional; a failed lookup leaves it empty.
                    businessStatus = try { Graph.api.me().businessStatus.orEmpty() } catch (e: Exception) { "" }
                }
            } catch (e: Exception) { message = e.userMessage() } finally { loading = false }
        }
    }

    fun loadMore() {
        // One page at a time, so a second call before the first returns can't skip a page.
        if (moreJob?.isActive == true) return
        moreJob = viewModelScope.launch {
            try {
                val pp = Graph.api.userPosts(userId, page + 1)
                // Existing ids are collected first so a post that comes back on two pages is
                // listed only once.
                val existing = posts.map { it.id }.toSet()
                posts.addAll(pp.items.filter { it.id !in existing })
                // The page only advances after a successful fetch, so a failed loadMore retries
                // the same page next time.
                page += 1; hasMore = pp.hasMore
            } catch (e: Exception) { message = e.userMessage() }
        }
    }

    fun toggleFollow() {
        // The update is built from this snapshot, so a load() that finishes meanwhile is
        // overwritten by it.
        val u = user ?: return
        viewModelScope.launch {
            try {
                val out = if (u.isFollowing) Graph.api.unfollow(u.id) else Graph.api.follow(u.id)
                // Counts and follow state come from the server reply rather than a local flip of
                // isFollowing.
                user = u.copy(counts = out.counts, isFollowing = out.following)
                Graph.feedVersion.value += 1
            } catch (e: Exception) { message = e.userMessage() }
        }
    }

    /** Sign out; the local session is cleared even if the server call fails. */
    fun logout() {
        viewModelScope.launch {
            try { Graph.api.logout() } catch (e: Exception) { }
            Graph.signedOut()
        }
    }

    /**
     * Permanently delete the account after re-typing the password. On success the session
     * is cleared, same as any sign-out.
     */
    fun deleteAccount(password: String, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // Errors go to onError instead of message, and the session is kept.
                Graph.api.deleteAccount(DeleteAccountRequest(password = password))
                Graph.signedOut()
            } catch (e: Exception) { onError(e.userMessage()) }
        }
    }

    /**
     * Report this user for review. The returned confirmation text is shown as the message.
     */
    fun report(reason: String, note: String) {
        val u = user ?: return
        viewModelScope.launch {
            try { message = sendReport("user", u.id, reason, note) }
            catch (e: Exception) { message = e.userMessage() }
        }
    }

    /**
     * Block or unblock this user, then bump the feed version so feeds refresh.
     */
    fun toggleBlock() {
        val u = user ?: return
        viewModelScope.launch {
            try {
                // A null isBlocked counts as not blocked, so toggling it blocks.
                val blocking = u.isBlocked != true
                if (blocking) Graph.api.blockUser(u.id) else Graph.api.unblockUser(u.id)
                // Blocking someone also ends the follow, so reflect that in what's on screen.
                user = u.copy(isBlocked = blocking, isFollowing = if (blocking) false else u.isFollowing)
                Graph.feedVersion.value += 1
                message = if (blocking) "${u.displayName} is blocked." else "${u.displayName} is unblocked."
            } catch (e: Exception) { message = e.userMessage() }
        }
    }
}
