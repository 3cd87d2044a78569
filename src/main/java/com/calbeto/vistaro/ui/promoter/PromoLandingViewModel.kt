/*
 * Holds the state for a promotion landing screen. load fetches a promotion through Graph.api and
 * sets loading and message around the call. joinCommunity sends a join request that carries the
 * promotion id, swaps in the returned community and bumps Graph.feedVersion. It runs the callback
 * only when the new status is "active". Call load first, because joinCommunity returns silently
 * while promotion or its community is null.
 */
package com.calbeto.vistaro.ui.promoter

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.JoinRequest
import com.calbeto.vistaro.data.model.PromotionEnvelope
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

/**
 * Loads a promotion by id and, if it has a community attached,
 * joins that community in one action.
 */
class PromoLandingViewModel : ViewModel() {
    var promotion by mutableStateOf<PromotionEnvelope?>(null)
        private set
    /**
     * Starts true so the screen reads as loading before load has run.
     */
    var loading by mutableStateOf(true)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    fun load(id: Long) {
        viewModelScope.launch {
            loading = true
            try {
                promotion = Graph.api.promotion(id)
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                loading = false
            }
        }
    }

    fun joinCommunity(then: (communityId: Long) -> Unit) {
        val current = promotion ?: return
        val community = current.community ?: return
        // Ignores repeated join taps while an earlier join is still running.
        if (busy) return
        viewModelScope.launch {
            busy = true
            try {
                val result = Graph.api.joinCommunity(community.id, JoinRequest(current.promotion.id))
                message = result.message
                // copy keeps the loaded promotion and replaces only its community with the
                // server's result.
                promotion = current.copy(community = result.community)
                Graph.feedVersion.value++
                if (result.community.myStatus == "active") then(community.id)
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                busy = false
            }
        }
    }

    /**
     * Errors and join results stay in message until this resets it.
     */
    fun clearMessage() { message = null }
}
