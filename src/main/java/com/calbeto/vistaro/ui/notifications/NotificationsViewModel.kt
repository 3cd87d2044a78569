/*
 * Holds the notifications screen state in Compose-observable fields and fills it from Graph.api.
 * load fetches page one, replaces the list, marks unread items read and zeroes the shared
 * Graph.unread badge count. loadMore appends the next page, skipping ids already shown. Alert
 * preferences are changed optimistically and restored if the server rejects the change. Failures
 * surface as message until clearMessage is called.
 */
package com.calbeto.vistaro.ui.notifications

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.AlertPrefs
import com.calbeto.vistaro.data.model.AlertPrefsUpdate
import com.calbeto.vistaro.data.model.NotificationItem
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

class NotificationsViewModel : ViewModel() {
    val items = mutableStateListOf<NotificationItem>()
    var loading by mutableStateOf(true); private set
    var hasMore by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null); private set
    var alertPrefs by mutableStateOf<AlertPrefs?>(null); private set
    /**
     * Last page fetched successfully; it only advances after a fetch succeeds, so a failed
     * loadMore retries the same page.
     */
    private var page = 1

    fun loadAlertPrefs() {
        viewModelScope.launch {
            try { alertPrefs = Graph.api.alertPrefs() } catch (_: Exception) { alertPrefs = null }
        }
    }

    fun setAlert(follow: Boolean? = null, community: Boolean? = null) {
        // Does nothing until loadAlertPrefs has produced a value.
        val a = alertPrefs ?: return
        alertPrefs = a.copy(
            follow = follow ?: a.follow, community = community ?: a.community,
        )
        viewModelScope.launch {
            try {
                // Null arguments are sent as null, while the local copy keeps the current value
                // for them.
                alertPrefs = Graph.api.updateAlertPrefs(AlertPrefsUpdate(follow, community))
            } catch (e: Exception) {
                // Rolls back to the snapshot taken before the optimistic change.
                alertPrefs = a
                message = e.userMessage()
            }
        }
    }

    fun clearMessage() { message = null }

    fun load() {
        loadAlertPrefs()
        viewModelScope.launch {
            loading = true
            try {
                val p = Graph.api.notifications(1)
                items.clear(); items.addAll(p.items)
                page = 1; hasMore = p.hasMore
                // mark unread notifications read, then clear the bell's badge
                if (p.unread > 0) Graph.api.markNotificationsRead()
                // If markNotificationsRead throws, this line is skipped and the badge keeps its
                // count.
                Graph.unread.value = 0
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                loading = false
            }
        }
    }

    fun loadMore() {
        if (loading || !hasMore) return
        viewModelScope.launch {
            loading = true
            try {
                val p = Graph.api.notifications(page + 1)
                // Drops duplicates, for example when new notifications push already-shown items
                // onto the next page.
                val seen = items.map { n -> n.id }.toSet()
                items.addAll(p.items.filter { n -> n.id !in seen })
                page += 1; hasMore = p.hasMore
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                loading = false
            }
        }
    }
}
