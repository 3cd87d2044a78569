/*
 * Holds the state for one community screen: its details, a paged posts feed with offers, an
 * incrementally fetched chat log and a contest list, all as Compose state the UI observes. load
 * must come first, because it records the id that every later request uses, then fetches the
 * community and, if its status is approved, the first feed page. selectPane switches panes and
 * starts the matching load. Each action runs in viewModelScope, calls Graph.api and, on failure,
 * puts a user-facing text in message until clearMessage runs. join, leave and deletePost bump
 * Graph.feedVersion.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.ChatMessage
import com.calbeto.vistaro.data.model.ChatSend
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.Contest
import com.calbeto.vistaro.data.model.JoinRequest
import com.calbeto.vistaro.data.model.MuteRequest
import com.calbeto.vistaro.data.model.Offer
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.util.sendReport
import com.calbeto.vistaro.util.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class CommunityViewModel : ViewModel() {
    var community by mutableStateOf<Community?>(null)
        private set
    var loading by mutableStateOf(true)
        private set
    var pane by mutableStateOf(CommunityPane.Posts)
    var message by mutableStateOf<String?>(null)
        private set
    fun clearMessage() { message = null }

    /**
     * Set only by load; it starts at 0, so any loader called before load sends 0 as the community
     * id.
     */
    private var communityId: Long = 0

    fun load(id: Long) {
        communityId = id
        viewModelScope.launch {
            loading = true
            try {
                community = Graph.api.community(id).community
                // The feed is fetched only when the community status is "approved"; otherwise
                // posts stays empty.
                if (canSee()) loadPosts(reset = true)
            } catch (e: Exception) {
                message = e.userMessage()
            } finally { loading = false }
        }
    }

    fun canSee(): Boolean = community?.status == "approved"
    val isMember: Boolean get() = community?.myStatus == "active"
    val isAdmin: Boolean get() = community?.isAdmin == true

    fun selectPane(p: CommunityPane) {
        pane = p
        when (p) {
            // Posts reload only when the list is empty, so returning to this pane keeps pages
            // already loaded, while chat and contests are fetched again on every switch.
            CommunityPane.Posts -> if (posts.isEmpty()) loadPosts(reset = true)
            CommunityPane.Chat -> loadChat()
            CommunityPane.Contests -> loadContests()
        }
    }

    fun join() {
        val c = community ?: return
        viewModelScope.launch {
            try {
                val env = Graph.api.joinCommunity(c.id, JoinRequest())
                community = env.community
                message = env.message
                // Incrementing feedVersion lets other observers of Graph know the feed changed and
                // should refresh.
                Graph.feedVersion.value++
                if (isMember) loadPosts(reset = true)
            } catch (e: Exception) { message = e.userMessage() }
        }
    }

    fun leave() {
        val c = community ?: return
        viewModelScope.launch {
            try {
                community = Graph.api.leaveCommunity(c.id).community
                // Resetting the cursor to 0 makes the next loadChat start from the beginning
                // rather than after the last id seen before leaving.
                chat.clear(); chatLatest = 0
                Graph.feedVersion.value++
            } catch (e: Exception) { message = e.userMessage() }
        }
    }

    // ---- Posts feed ----
    val posts = mutableStateListOf<Post>()
    val offers = mutableStateListOf<Offer>()
    var postsLoading by mutableStateOf(false)
        private set
    var postsMore by mutableStateOf(false)
        private set
    private var postPage = 0

    val isMuted: Boolean get() = community?.myMuted == true

    fun toggleMute() {
        val c = community ?: return
        val want = !isMuted
        viewModelScope.launch {
            try {
                val r = Graph.api.muteCommunity(c.id, MuteRequest(want))
                // The new value is built from the community captured when the call started, with
                // only myMuted replaced from the server reply.
                community = c.copy(myMuted = r.muted == true)
                message = if (r.muted == true) "Alerts for new posts here are off."
                          else "You will get an alert when someone posts here."
            } catch (e: Exception) { message = e.userMessage() }
        }
    }

    fun loadPosts(reset: Boolean) {
        val id = communityId
        // While a request is in flight, further calls return at once, so a reset asked for in that
        // time is dropped rather than queued.
        if (postsLoading) return
        viewModelScope.launch {
            postsLoading = true
            try {
                // Pages are 1-based: a reset asks for page 1, and after two pages postPage is 2,
                // so the next call asks for 3.
                val next = if (reset) 1 else postPage + 1
                val page = Graph.api.communityFeed(id, next)
                if (reset) {
                    posts.clear(); offers.clear()
                    offers.addAll(page.offers.orEmpty())
                }
                // Posts whose ids are already in the list are filtered out, so overlapping pages
                // add nothing twice; with ids {5, 4} present, a page of [4, 3] adds only 3.
                val seen = posts.map { it.id }.toSet()
                posts.addAll(page.items.filter { it.id !in seen })
                postPage = next; postsMore = page.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { message = e.userMessage() }
            finally { postsLoading = false }
        }
    }

    fun toggleStar(post: Post) {
        val i = posts.indexOfFirst { it.id == post.id }; if (i < 0) return
        val prev = posts[i]
        // Optimistic flip: an unstarred post with count 3 shows starred with 4; unstarring at 0
        // stays at 0 instead of -1.
        posts[i] = prev.copy(starred = !prev.starred,
            starCount = (prev.starCount + if (!prev.starred) 1 else -1).coerceAtLeast(0))
        viewModelScope.launch {
            try {
                // The call is chosen from the state before the flip, so it matches what the UI now
                // shows.
                val r = if (!prev.starred) Graph.api.giveStar(post.id) else Graph.api.removeStar(post.id)
                // The index is looked up again because the list may have changed while the request
                // was running.
                val j = posts.indexOfFirst { it.id == post.id }
                if (j >= 0) posts[j] = posts[j].copy(starCount = r.starCount, starred = r.starred)
            } catch (e: Exception) {
                val j = posts.indexOfFirst { it.id == post.id }
                // On failure the snapshot taken before the flip is put back, undoing the
                // optimistic change.
                if (j >= 0) posts[j] = prev
                message = e.userMessage()
            }
        }
    }

    fun deletePost(post: Post) {
        viewModelScope.launch {
            try { Graph.api.deletePost(post.id); posts.removeAll { it.id == post.id }; Graph.feedVersion.value++ }
            catch (e: Exception) { message = e.userMessage() }
        }
    }

    fun sharePost(post: Post, onReady: (String) -> Unit) {
        viewModelScope.launch {
            try { onReady(Graph.api.sharePost(post.id).text) }
            catch (e: Exception) { message = e.userMessage() }
        }
    }

    fun reportPost(post: Post, reason: String, note: String) {
        viewModelScope.launch { try { message = sendReport("post", post.id, reason, note) } catch (e: Exception) { message = e.userMessage() } }
    }

    fun blockOwner(post: Post) { post.owner?.let { blockUser(it.id, it.displayName) } }

    fun blockUser(userId: Long, name: String) {
        viewModelScope.launch {
            try {
                Graph.api.blockUser(userId)
                // Posts and chat messages from the blocked user are removed locally only after the
                // block call succeeds.
                posts.removeAll { it.owner?.id == userId }
                chat.removeAll { it.user.id == userId }
                message = "$name is blocked."
            } catch (e: Exception) { message = e.userMessage() }
        }
    }

    // ---- Chat ----
    val chat = mutableStateListOf<ChatMessage>()
    var chatDraft by mutableStateOf("")
    var chatSending by mutableStateOf(false)
        private set
    /**
     * Highest chat message id seen so far; loadChat sends it as the cursor for newer messages.
     */
    private var chatLatest: Long = 0

    fun loadChat() {
        val id = communityId
        viewModelScope.launch {
            try {
                val page = Graph.api.chat(id, chatLatest)
                if (page.items.isNotEmpty()) {
                    val seen = chat.map { it.id }.toSet()
                    chat.addAll(page.items.filter { it.id !in seen })
                }
                // The cursor only moves forward, so an older latestId from the server cannot
                // rewind it.
                if (page.latestId > chatLatest) chatLatest = page.latestId
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { /* silent refresh */ }
        }
    }

    fun sendChat() {
        // Blank drafts are ignored; the draft is cleared only after a successful send, so the text
        // stays for a retry on failure.
        val text = chatDraft.trim(); if (text.isEmpty()) return
        if (chatSending) return
        val id = communityId
        viewModelScope.launch {
            chatSending = true
            try {
                val env = Graph.api.sendChat(id, ChatSend(text))
                chatDraft = ""
                // The message is skipped if a loadChat already added it, and the cursor advances
                // past it so it is not fetched again.
                if (chat.none { it.id == env.message.id }) chat.add(env.message)
                if (env.message.id > chatLatest) chatLatest = env.message.id
            } catch (e: Exception) { message = e.userMessage() }
            finally { chatSending = false }
        }
    }

    fun deleteChat(m: ChatMessage) {
        val id = communityId
        viewModelScope.launch {
            try { Graph.api.deleteChat(id, m.id); chat.removeAll { it.id == m.id } }
            catch (e: Exception) { message = e.userMessage() }
        }
    }

    fun reportChat(m: ChatMessage, reason: String, note: String) {
        viewModelScope.launch { try { message = sendReport("message", m.id, reason, note) } catch (e: Exception) { message = e.userMessage() } }
    }

    // ---- Contests ----
    val contests = mutableStateListOf<Contest>()
    var contestsLoading by mutableStateOf(false)
        private set

    fun loadContests() {
        val id = communityId
        viewModelScope.launch {
            contestsLoading = true
            try {
                // Always requests page 1 with an empty string as the first argument and replaces
                // the whole list.
                val page = Graph.api.contests("", id, 1)
                contests.clear(); contests.addAll(page.items)
            } catch (e: Exception) { message = e.userMessage() }
            finally { contestsLoading = false }
        }
    }
}
