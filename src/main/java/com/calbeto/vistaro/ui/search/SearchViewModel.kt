/*
 * Runs a search whenever the query or filter changes, exposing the results, the loading flag and
 * the error message as Compose state. Both entry points store their input and then call schedule.
 * schedule cancels any running search, clears the results for unsearchable text, and launches a
 * new request in the view model scope. Typing waits 400 ms before the request; a filter change
 * does not wait.
 */
package com.calbeto.vistaro.ui.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.SearchResult
import com.calbeto.vistaro.util.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Debounced global search with a type filter. */
class SearchViewModel : ViewModel() {
    var query by mutableStateOf(""); private set
    var type by mutableStateOf(SearchType.All); private set
    var result by mutableStateOf<SearchResult?>(null)
    var loading by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    private var job: Job? = null

    fun clearMessage() { message = null }

    /** A lone `@`/`#` is for typing, not searching; short queries only pass when they are all digits. */
    fun searchable(q: String): Boolean {
        val t = q.trim().trimStart('@', '#')
        // && binds tighter than ||. For example, "@a" trims to "a" and fails, while "7" passes
        // because it is all digits.
        return t.length >= 2 || t.all { it.isDigit() } && t.isNotEmpty()
    }

    /**
     * Input is capped at 40 characters before it is searched.
     */
    fun onQueryChange(text: String) { query = text.take(40); schedule(true) }

    fun selectType(t: SearchType) {
        if (t == type) return
        type = t
        schedule(false)
    }

    private fun schedule(wait: Boolean) {
        // Cancelling here also stops a pending delay, so fast typing sends only the last query.
        job?.cancel()
        val q = query.trim()
        if (!searchable(q)) { result = null; loading = false; return }
        job = viewModelScope.launch {
            if (wait) delay(400)
            loading = true
            try {
                // A blank key is sent as null, which means no type filter.
                result = Graph.api.search(q, type.key.ifEmpty { null })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                // A search cancelled by a newer one leaves the flag to it.
                if (isActive) loading = false
            }
        }
    }
}
