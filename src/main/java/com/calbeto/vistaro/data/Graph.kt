package com.calbeto.vistaro.data

import android.content.Context
import android.os.Build
import com.calbeto.vistaro.data.api.ApiClient
import com.calbeto.vistaro.data.api.VistaroApi
import com.calbeto.vistaro.data.local.TokenStore
import com.calbeto.vistaro.data.model.Me
import com.calbeto.vistaro.notify.PhoneNotifier
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import retrofit2.HttpException

/**
 * Process-wide service locator: API client, token store and session state.
 */
object Graph {

    /** Fallback APK download URL; replaced by the one from the config endpoint when valid. */
    const val DEFAULT_DOWNLOAD_URL = "https://app-downloads.example/?apk_dl=221"
    @Volatile var downloadUrl: String = DEFAULT_DOWNLOAD_URL

    lateinit var appContext: Context
        private set
    lateinit var api: VistaroApi
        private set
    private lateinit var tokens: TokenStore

    private val _session = MutableStateFlow<SessionState>(SessionState.Loading)
    val session: StateFlow<SessionState> = _session

    /** Version counter for the feed. */
    val feedVersion = MutableStateFlow(0)

    /** App-wide unread count. */
    val unread = MutableStateFlow(0)

    fun init(context: Context) {
        // Repeat calls are no-ops; the guard checks tokens, which is set before api is created.
        if (::tokens.isInitialized) return
        appContext = context.applicationContext
        tokens = TokenStore(appContext)
        api = ApiClient.create(
            tokenProvider = { tokens.get() },
            buildNumber = appBuild(appContext),
            onUnauthorized = { signedOut() },
        )
    }

    /** Integer version code of the installed APK (0 if it can't be read). */
    private fun appBuild(context: Context): Int =
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode carries the major version in its high 32 bits, so toInt keeps only
            // the low versionCode part.
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        } catch (_: Exception) {
            0
        }

    /** Stable id for this phone. */
    fun deviceId(): String = tokens.deviceId()

    /** Device name: manufacturer and model. */
    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Cold-start restore. Loads the public config, then checks the stored token with /me.
     * No token ends at [SessionState.LoggedOut], a 401 signs out, any other error ends at
     * [SessionState.Failed].
     */
    suspend fun restore() {
        // Runs only from Loading or Failed, so a repeat call after LoggedIn or LoggedOut does
        // nothing.
        if (_session.value !is SessionState.Loading && _session.value !is SessionState.Failed) return
        _session.value = SessionState.Loading

        // Public config — pick up the APK download URL if it looks like one.
        try {
            // A config failure is ignored and the current downloadUrl stays in place.
            api.config().downloadUrl?.takeIf { s -> s.startsWith("http") }?.let { downloadUrl = it }
        } catch (_: Exception) {
        }

        if (tokens.get() == null) {
            _session.value = SessionState.LoggedOut
            return
        }
        try {
            val me = api.me()
            _session.value = SessionState.LoggedIn(me)
        } catch (e: HttpException) {
            // Only a 401 clears the stored token; other HTTP errors keep it, so a retry can still
            // succeed.
            if (e.code() == 401) signedOut() else _session.value = SessionState.Failed(userMessage(e))
        } catch (e: Exception) {
            _session.value = SessionState.Failed(userMessage(e))
        }
    }

    fun signedIn(token: String, me: Me) {
        tokens.save(token)
        _session.value = SessionState.LoggedIn(me)
        // Reset comes before schedule so the new account starts from cleared notifier state.
        PhoneNotifier.reset(appContext)
        PhoneNotifier.schedule(appContext)
    }

    fun signedOut() {
        tokens.clear()
        _session.value = SessionState.LoggedOut
        // The token and state are cleared even when called before init has set appContext.
        if (::appContext.isInitialized) {
            PhoneNotifier.cancel(appContext)
            PhoneNotifier.reset(appContext)
        }
    }

    /** Replace the cached user while logged in. */
    fun updateMe(me: Me) {
        // Ignored unless logged in, so a late update cannot turn another state into LoggedIn.
        if (_session.value is SessionState.LoggedIn) _session.value = SessionState.LoggedIn(me)
    }

    fun hasToken(): Boolean = ::tokens.isInitialized && tokens.get() != null

    /** The caller's user id (0 if not logged in). */
    fun myId(): Long = (_session.value as? SessionState.LoggedIn)?.me?.id ?: 0L
}
