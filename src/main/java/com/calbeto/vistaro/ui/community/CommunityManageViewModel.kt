/*
 * Holds the Compose state for managing one community: its settings, member list, promoters, frames
 * and shareable contests. load must run first, because it sets the id that every later request
 * uses and then fills each section one after another. Each user action calls the API and then
 * reloads only the section it changed. Errors and confirmations all land in the single message
 * slot, which the UI shows until clearMessage resets it.
 */
package com.calbeto.vistaro.ui.community

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.AddPromoterRequest
import com.calbeto.vistaro.data.model.Category
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.CommunityPromoters
import com.calbeto.vistaro.data.model.CommunityUpdate
import com.calbeto.vistaro.data.model.Contest
import com.calbeto.vistaro.data.model.Frame
import com.calbeto.vistaro.data.model.FrameRequest
import com.calbeto.vistaro.data.model.Member
import com.calbeto.vistaro.data.model.MemberActionRequest
import com.calbeto.vistaro.util.ImageCompressor
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/** Manages a community's settings, members, promoters, frames and shareable contests. */
class CommunityManageViewModel : ViewModel() {
    /**
     * Stays 0 until load runs, so any action called before load targets community 0.
     */
    private var id = 0L

    var community by mutableStateOf<Community?>(null)
        private set
    var categories by mutableStateOf<List<Category>>(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set
    /**
     * There is one slot, so a later success text or error replaces an earlier one that has not
     * been cleared yet.
     */
    var message: String? by mutableStateOf(null)
        private set

    // settings (edited locally, saved together)
    var description by mutableStateOf("")
    /**
     * These defaults only show until applyCommunity copies in the server's values.
     */
    var category by mutableStateOf("other")
    var joinMode by mutableStateOf("open")
    var visibility by mutableStateOf("public")
    var saving by mutableStateOf(false)
        private set

    // members
    var filter by mutableStateOf(MemberFilter.Active)
        private set
    val members: SnapshotStateList<Member> = mutableStateListOf<Member>()
    var membersMore by mutableStateOf(false)
        private set
    /**
     * The last page number fetched for the current filter; moreMembers asks for the page after it.
     */
    private var memberPage = 1

    // promoters
    var promoters by mutableStateOf<CommunityPromoters?>(null)
        private set
    var promoterName by mutableStateOf("")

    // frames
    val frames: SnapshotStateList<Frame> = mutableStateListOf<Frame>()
    var frameLabel by mutableStateOf("")
    var frameEmoji by mutableStateOf("")
    var frameColor by mutableStateOf("#1565C0")

    // shareables
    val shareable: SnapshotStateList<Contest> = mutableStateListOf<Contest>()

    fun clearMessage() { message = null }

    /**
     * The steps run in order inside one coroutine. If the config or community request fails, the
     * remaining steps are skipped. The four reload helpers catch their own errors, so one failing
     * list does not stop the lists after it. loading returns to false in every case.
     */
    fun load(communityId: Long) {
        id = communityId
        viewModelScope.launch {
            loading = true
            try {
                // A missing categories field becomes an empty list rather than null.
                categories = Graph.api.config().categories ?: emptyList()
                applyCommunity(Graph.api.community(id).community)
                reloadMembers()
                reloadPromoters()
                reloadFrames()
                reloadShareable()
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                loading = false
            }
        }
    }

    /**
     * This overwrites the editable fields with the server's values, so any unsaved local edits are
     * lost. A null category falls back to "other".
     */
    private fun applyCommunity(c: Community) {
        community = c
        description = c.description.orEmpty()
        category = c.category ?: "other"
        joinMode = c.joinMode
        visibility = c.postVisibility
    }

    /**
     * Unlike applyCommunity, this replaces only community and leaves the edit fields alone, so a
     * member action does not wipe settings the user is still editing.
     */
    private suspend fun refreshCommunity() {
        try {
            community = Graph.api.community(id).community
        } catch (e: Exception) {
            // Ignored; the current community stays shown.
        }
    }

    // ── settings ────────────────────────────────────────────────────────

    fun saveSettings() {
        // A second call while a save is still in progress returns at once instead of sending a
        // duplicate update.
        if (saving) return
        viewModelScope.launch {
            saving = true
            try {
                val updated = Graph.api.updateCommunity(
                    id,
                    CommunityUpdate(
                        description.trim(),
                        category,
                        joinMode,
                        visibility,
                    ),
                )
                // The edit fields are refilled from the server's reply, so they show exactly what
                // was stored.
                applyCommunity(updated.community)
                message = "Saved."
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                saving = false
            }
        }
    }

    fun changeLogo(context: Context, uri: Uri) {
        viewModelScope.launch {
            try {
                // Compression runs on the IO dispatcher so the main thread does not block on the
                // image work.
                val file = withContext(Dispatchers.IO) { ImageCompressor.compress(context, uri) }
                val part = MultipartBody.Part.createFormData(
                    "logo", "logo.jpg", file.asRequestBody("image/jpeg".toMediaType()),
                )
                // The compressed file is deleted once the upload has returned or failed.
                val updated = try { Graph.api.communityLogo(id, part) } finally { file.delete() }
                // Only community is replaced here; the settings fields are left untouched.
                community = updated.community
                message = "Logo changed."
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    // ── members ─────────────────────────────────────────────────────────

    fun selectFilter(f: MemberFilter) {
        filter = f
        // Changing the filter always restarts the list from page 1.
        viewModelScope.launch { reloadMembers() }
    }

    /**
     * On success the list is replaced and the page counter resets to 1. On failure the old list
     * and counter stay as they were, even though filter has already changed.
     */
    private suspend fun reloadMembers() {
        try {
            val page = Graph.api.members(id, filter.apiName, 1)
            members.clear()
            members.addAll(page.items)
            memberPage = 1
            membersMore = page.hasMore
        } catch (e: Exception) {
            message = e.userMessage()
        }
    }

    fun moreMembers() {
        viewModelScope.launch {
            try {
                // For example, with memberPage at 2 this requests page 3, and memberPage becomes 3
                // only after the request succeeds, so a failed request retries the same page next
                // time.
                val page = Graph.api.members(id, filter.apiName, memberPage + 1)
                // Members already in the list are skipped by user id, so an entry that moved onto
                // the next page between requests is not shown twice.
                val seen = members.map { it.user.id }.toSet()
                members.addAll(page.items.filterNot { it.user.id in seen })
                memberPage += 1
                membersMore = page.hasMore
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    fun memberAction(m: Member, action: String) {
        viewModelScope.launch {
            try {
                Graph.api.memberAction(id, m.user.id, MemberActionRequest(action))
                // The list is reloaded from page 1 and the community is refreshed; a failed
                // refresh is silent and does not produce a message.
                reloadMembers()
                refreshCommunity()
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    // ── promoters ──────────────────────────────────────────────────────

    private suspend fun reloadPromoters() {
        try {
            promoters = Graph.api.communityPromoters(id)
        } catch (e: Exception) {
            message = e.userMessage()
        }
    }

    fun addPromoter() {
        // For example, " @handle " becomes "handle". An empty field, or one holding only "@",
        // returns without a request and without a message.
        val handle = promoterName.trim().removePrefix("@")
        if (handle.isEmpty()) return
        viewModelScope.launch {
            try {
                Graph.api.addCommunityPromoter(id, AddPromoterRequest(handle))
                // The input is cleared only after the server accepts the handle, so a failed
                // attempt keeps the text for correction.
                promoterName = ""
                reloadPromoters()
                message = "Added as a promoter of this community."
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    fun removePromoter(userId: Long) {
        viewModelScope.launch {
            try {
                Graph.api.removeCommunityPromoter(id, userId)
                reloadPromoters()
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    // ── frames ──────────────────────────────────────────────────────────

    private suspend fun reloadFrames() {
        try {
            val items = Graph.api.frames(id, null).items
            frames.clear()
            // Only frames whose communityId equals this community's id are kept, so any other
            // frames in the response are dropped.
            frames.addAll(items.filter { it.communityId == id })
        } catch (e: Exception) {
            message = e.userMessage()
        }
    }

    fun addFrame() {
        val label = frameLabel.trim()
        // The check uses the trimmed length, so "Hi" or four characters padded with spaces are
        // rejected with a hint and no request is sent.
        if (label.length < 5) {
            message = "Please write the sentence first. You can use {community} for the community name."
            return
        }
        viewModelScope.launch {
            try {
                Graph.api.createFrame(id, FrameRequest(label, frameEmoji.trim(), frameColor.trim()))
                // Label and emoji are cleared after success, but frameColor is kept, so the next
                // frame reuses the same color.
                frameLabel = ""
                frameEmoji = ""
                reloadFrames()
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    fun deleteFrame(f: Frame) {
        viewModelScope.launch {
            try {
                Graph.api.deleteFrame(id, f.id)
                reloadFrames()
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }

    // ── shareables ──────────────────────────────────────────────────────

    private suspend fun reloadShareable() {
        try {
            // Only the first page of shareable contests is fetched; there is no call here that
            // loads further pages.
            val page = Graph.api.contests("shareable", id, 1)
            shareable.clear()
            shareable.addAll(page.items)
        } catch (e: Exception) {
            // Failures are ignored; the list keeps its previous contents.
        }
    }
}
