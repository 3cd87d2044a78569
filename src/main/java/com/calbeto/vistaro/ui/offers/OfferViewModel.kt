/*
 * Keeps the state of one offer's detail screen in Compose-observable properties. load fetches the
 * offer through Graph.api and clears loading when it ends, even on failure. remove deletes the
 * loaded offer, bumps Graph.feedVersion, then calls back. Errors become a message until
 * clearMessage resets it.
 */
package com.calbeto.vistaro.ui.offers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Offer
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

/** Offer detail: loads a single offer and can remove it. */
class OfferViewModel : ViewModel() {

    var offer by mutableStateOf<Offer?>(null)
        private set
    /**
     * Starts true, so the screen shows loading before load is first called.
     */
    var loading by mutableStateOf(true)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    fun clearMessage() {
        message = null
    }

    private var id = 0L

    fun load(offerId: Long) {
        id = offerId
        viewModelScope.launch {
            loading = true
            try {
                offer = Graph.api.offer(id).offer
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                loading = false
            }
        }
    }

    fun remove(onDone: () -> Unit) {
        // remove does nothing until an offer has loaded, and while a removal is already running.
        val current = offer ?: return
        if (busy) return
        viewModelScope.launch {
            busy = true
            try {
                Graph.api.removeOffer(current.id)
                // Bump the feed version so offer lists reload.
                Graph.feedVersion.value = Graph.feedVersion.value + 1
                // Runs only after the removal succeeds; on failure the message is set instead.
                onDone()
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                busy = false
            }
        }
    }
}
