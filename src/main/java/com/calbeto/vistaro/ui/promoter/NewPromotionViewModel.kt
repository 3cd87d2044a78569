package com.calbeto.vistaro.ui.promoter

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.Contest
import com.calbeto.vistaro.data.model.PromotionRequest
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

/** Holds the form state for submitting a promotion of a community or a contest. */
class NewPromotionViewModel : ViewModel() {
    var forContest by mutableStateOf(false)
    var communities by mutableStateOf<List<Community>>(emptyList()); private set
    var contests by mutableStateOf<List<Contest>>(emptyList()); private set
    var query by mutableStateOf("")
    var targetId by mutableStateOf(0L)
    var targetName by mutableStateOf("")
    var title by mutableStateOf("")
    var message by mutableStateOf("")
    var days by mutableStateOf(7)
    var maxDays by mutableStateOf(30); private set
    var loading by mutableStateOf(false); private set
    var sending by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    private var loaded = false
    /** The headline that [pick] last preset, replaced by the next pick while it stands unedited. */
    private var presetTitle = ""

    /** Reads the maximum number of days once and loads the first list. */
    fun load() {
        if (loaded) return
        // The flag is set before the request starts, so repeat calls never fetch twice. It stays
        // set even if the request fails, so there is no retry.
        loaded = true
        viewModelScope.launch {
            try {
                val info = Graph.api.promoter()
                maxDays = info.maxDays
                // Keeps a chosen length within the new limit. For example, 7 days with a limit of
                // 5 becomes 5.
                if (days > maxDays) days = maxDays
            } catch (e: Exception) { error = e.userMessage() }
        }
        // This runs alongside the limit request without waiting for it.
        reloadTargets()
    }

    /** Switches between promoting a contest or a community and clears the current pick. */
    fun selectKind(contest: Boolean) {
        forContest = contest
        // Zero means nothing is chosen, which submit rejects.
        targetId = 0
        targetName = ""
        reloadTargets()
    }

    /** Loads the list for the chosen kind; communities are filtered by the search text. */
    fun reloadTargets() {
        viewModelScope.launch {
            loading = true
            try {
                if (forContest) {
                    // Only contests for the "members" audience are offered.
                    contests = Graph.api.contests("", 0, 1).items
                        .filter { it.audience == "members" }
                } else {
                    communities = Graph.api.communities("discover", query.trim(), 1).items
                }
            } catch (e: Exception) {
                error = e.userMessage()
            } finally {
                loading = false
            }
        }
    }

    /** Presets a headline from the chosen name when the person hasn't typed one. */
    fun pick(id: Long, name: String) {
        targetId = id
        targetName = name
        // A typed headline survives picking another target; a preset one follows the pick.
        if (title.isBlank() || title == presetTitle) {
            title = (if (forContest) "Join the contest: " else "Join ") + name
            presetTitle = title
        }
    }

    fun submit(onDone: (String) -> Unit) {
        if (sending) return
        // Valid input also clears any earlier error. A title must have at least 3 characters after
        // trimming, so " ab " fails.
        error = when {
            targetId <= 0 -> "Please choose what you want to promote."
            title.trim().length < 3 -> "Please write a short headline."
            else -> null
        }
        if (error != null) return
        viewModelScope.launch {
            sending = true
            try {
                val envelope = Graph.api.createPromotion(
                    PromotionRequest(
                        targetType = if (forContest) "contest" else "community",
                        targetId = targetId,
                        title = title.trim(),
                        message = message.trim(),
                        days = days,
                    ),
                )
                // The server's message is shown when present, otherwise this default.
                onDone(envelope.message ?: "Sent to our team for approval.")
            } catch (e: Exception) {
                error = e.userMessage()
            } finally {
                sending = false
            }
        }
    }
}
