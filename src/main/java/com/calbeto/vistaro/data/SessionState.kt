package com.calbeto.vistaro.data

import com.calbeto.vistaro.data.model.Me

/** App-wide auth/session state. */
sealed interface SessionState {
    /** Restoring the session on cold start. */
    data object Loading : SessionState

    /** No valid token. */
    data object LoggedOut : SessionState

    /** Authenticated as [me]. */
    data class LoggedIn(val me: Me) : SessionState

    /** Restore failed with [message]; not treated as logged out. */
    data class Failed(val message: String) : SessionState
}
