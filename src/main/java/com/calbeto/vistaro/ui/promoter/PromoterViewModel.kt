package com.calbeto.vistaro.ui.promoter

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Contest
import com.calbeto.vistaro.data.model.PromoterApply
import com.calbeto.vistaro.data.model.PromoterState
import com.calbeto.vistaro.data.model.Promotion
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

// The Promoter space. People apply here; once their application is approved,
// their promotions and the contests aimed at promoters are loaded.
class PromoterViewModel : ViewModel() {
    var state by mutableStateOf<PromoterState?>(null)
        private set

    // What the promoter is running, and the contests aimed at promoters.
    val promotions = mutableStateListOf<Promotion>()
    val contests = mutableStateListOf<Contest>()

    /**
     * Starts true so the screen shows loading before the first load() finishes.
     */
    var loading by mutableStateOf(true)
        private set
    var sending by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)

    // Application form state.
    var note by mutableStateOf("")
    var link by mutableStateOf("")

    fun clearMessage() { message = null }

    fun load() {
        viewModelScope.launch {
            loading = true
            try {
                val s = Graph.api.promoter()
                // The state is stored before the list calls, so if one of those fails the new
                // status still shows and the error goes to message.
                state = s
                // Only an approved promoter gets lists fetched; any other status leaves both lists
                // as they were. Each list is replaced only once its request has succeeded.
                if (s.promoter?.status == "approved") {
                    Graph.api.myPromotions(1).items.let { promotions.clear(); promotions.addAll(it) }
                    // Only the first page is fetched, narrowed here to contests whose audience is
                    // "promoters".
                    Graph.api.contests("", 0L, 1).items.filter { it.audience == "promoters" }
                        .let { contests.clear(); contests.addAll(it) }
                }
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                loading = false
            }
        }
    }

    fun apply() {
        // Ignores repeat taps while a submission is in flight.
        if (sending) return
        // Length counts after trimming, so ten spaces fail; the same trimmed text is sent.
        if (note.trim().length < 10) {
            error = "Please tell us in a few words how you will promote (at least 10 characters)."
            return
        }
        error = null
        viewModelScope.launch {
            sending = true
            try {
                state = Graph.api.applyPromoter(PromoterApply(note.trim(), link.trim()))
                message = "Your application was sent. Our team will look at it."
            } catch (e: Exception) {
                error = e.userMessage()
            } finally {
                sending = false
            }
        }
    }

    fun end(p: Promotion) {
        viewModelScope.launch {
            try {
                Graph.api.endPromotion(p.id)
                // Page 1 is re-fetched only after the end call succeeds, and replaces the list only
                // when it arrives; on failure the list stays untouched.
                Graph.api.myPromotions(1).items.let { promotions.clear(); promotions.addAll(it) }
                message = "The promotion has ended."
            } catch (e: Exception) {
                message = e.userMessage()
            }
        }
    }
}
