package com.calbeto.vistaro.ui.followers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Member
import com.calbeto.vistaro.data.model.SearchUser
import com.calbeto.vistaro.util.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * canFollow is false only for the viewer's own row. Role stays empty.
 */
internal fun SearchUser.toItem(): FollowerItem = FollowerItem(
    id = id,
    name = displayName,
    username = username,
    photoUrl = photoUrl,
    isMe = isMe,
    isFollowing = isFollowing,
    canFollow = !isMe,
    role = "",
)

/**
 * Member rows never show follow state: isFollowing and canFollow are always false.
 */
internal fun Member.toItem(myId: Long): FollowerItem = FollowerItem(
    id = user.id,
    name = user.displayName,
    username = user.username,
    photoUrl = user.photoUrl,
    isMe = user.id == myId,
    isFollowing = false,
    canFollow = false,
    role = role,
)

/**
 * Followers / community members screen.
 *
 * Sources: "My followers" (followers of the signed-in user) plus any approved
 * communities the user manages (`communities("managed")`), or a single community
 * opened through [showCommunity].
 */
class FollowersViewModel : ViewModel() {

    /**
     * Id 0 marks "My followers"; reload and loadMore branch on it.
     */
    private val mine = FollowSource(0L, "My followers")
    val sources = mutableStateListOf<FollowSource>()

    /** Currently selected source (My followers or a community). */
    var selected by mutableStateOf(mine)
        private set

    val items = mutableStateListOf<FollowerItem>()
    var total by mutableStateOf<Int?>(null); private set
    var loading by mutableStateOf(false); private set
    var hasMore by mutableStateOf(false); private set
    var loadedOnce by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var message by mutableStateOf<String?>(null); private set

    fun clearMessage(){ message=null }
    private var page = 0
    private var job: Job? = null

    /** True when a specific community was opened (set in showCommunity), so the
     *  managed-communities bootstrap must not clobber the selection. */
    private var fixed = false

    init { sources.add(mine) }

    /** Screen entry: fetch the managed communities and load the current source. */
    fun open() {
        fixed = false
        loadManaged()
        reload()
    }

    /** Opens a specific community's members. */
    fun showCommunity(communityId: Long) {
        // Reopening the same community keeps its rows and label and only refreshes them.
        if (fixed && selected.communityId == communityId) { reload(); return }
        fixed = true
        sources.clear()
        // Label stays empty until the community fetch supplies the name.
        selected = FollowSource(communityId, "")
        items.clear(); total = null
        reload()
    }

    fun select(src: FollowSource) {
        if (src == selected) return
        selected = src
        items.clear(); total = null
        loadedOnce = false
        reload()
    }

    /** Full (re)load of the current source from page 1. */
    fun reload() {
        // Cancelling the previous load (or a page fetch, which also uses job) keeps a stale
        // source's results from landing after the selection changes.
        job?.cancel()
        val src = selected
        job = viewModelScope.launch {
            loading = true; error = null
            try {
                val built: List<FollowerItem>
                if (src.communityId == 0L) {
                    val me = Graph.myId()
                    val page1 = Graph.api.userFollowers(me, 1)
                    built = page1.items.map { it.toItem() }
                    hasMore = page1.hasMore
                    // total = my own follower count
                    total = try {
                        Graph.api.user(me).user.counts.followers
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                } else {
                    val page1 = Graph.api.members(src.communityId, "active", 1)
                    val me = Graph.myId()
                    built = page1.items.map { it.toItem(me) }
                    hasMore = page1.hasMore
                    // Best-effort member count and header name for a community.
                    try {
                        val c = Graph.api.community(src.communityId).community
                        total = c.memberCount
                        // Rename only if this source is still selected, so a late reply does not
                        // overwrite a newer choice.
                        if (src.label != c.name && src == selected) {
                            selected = src.copy(label = c.name)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) { total = null }
                }
                // Compares ids rather than objects because the header rename above may have
                // replaced selected with a copy of the same source.
                if (src.communityId == selected.communityId) {
                    items.clear(); items.addAll(built); page = 1
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = userMessage(e)
                // A full-screen error only when nothing is shown; otherwise the old rows stay and
                // a transient message appears.
                if (items.isEmpty()) error = msg else message = msg
            } finally {
                // Set even on failure, so loadMore is no longer blocked after a first attempt. A load
                // cancelled by a newer one leaves both flags to it.
                if (isActive) { loading = false; loadedOnce = true }
            }
        }
    }

    /** Paginated append of the next page. */
    fun loadMore() {
        if (loading || !hasMore || !loadedOnce) return
        val src = selected
        job = viewModelScope.launch {
            loading = true
            try {
                val more = if (src.communityId == 0L) {
                    val me = Graph.myId()
                    val p = Graph.api.userFollowers(me, page + 1)
                    val list = p.items.map { it.toItem() }
                    hasMore = p.hasMore
                    list
                } else {
                    val p = Graph.api.members(src.communityId, "active", page + 1)
                    val me = Graph.myId()
                    val list = p.items.map { it.toItem(me) }
                    hasMore = p.hasMore
                    list
                }
                // An id already listed is dropped, so a row never appears twice.
                val existing = items.map { it.id }.toSet()
                items.addAll(more.filter { it.id !in existing })   // append at the bottom
                // Advanced only after a successful append, so a failed fetch retries the same
                // page.
                page += 1
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = userMessage(e)
            } finally {
                loading = false
            }
        }
    }

    /** Optimistic follow toggle on any row; rolls back on failure. */
    fun toggleFollow(item: FollowerItem) {
        val newState = !item.isFollowing
        setFollowing(item.id, newState)
        viewModelScope.launch {
            try {
                if (newState) Graph.api.follow(item.id) else Graph.api.unfollow(item.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setFollowing(item.id, !newState)
                message = userMessage(e)
            }
        }
    }

    private fun setFollowing(userId: Long, value: Boolean) {
        // Looked up by id, not index, because the list may have changed since the tap; a missing
        // row is a no-op.
        val idx = items.indexOfFirst { it.id == userId }
        if (idx >= 0) items[idx] = items[idx].copy(isFollowing = value)
    }

    /** Best-effort: populate the source list with the user's approved managed communities. */
    private fun loadManaged() {
        viewModelScope.launch {
            try {
                val p = Graph.api.communities("managed", "", 1)
                val added = p.items
                    .filter { it.status == "approved" }
                    .map { FollowSource(it.id, it.name) }
                // Checked after the request because showCommunity may have run while it was in
                // flight; its selection must stay.
                if (fixed) return@launch
                sources.clear(); sources.add(mine); sources.addAll(added)
                // Falls back when the selected community is no longer among the approved managed
                // ones.
                if (sources.none { it == selected }) select(mine)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Silent — keep "My followers".
            }
        }
    }
}
