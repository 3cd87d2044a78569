package com.calbeto.vistaro

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.SessionState
import com.calbeto.vistaro.data.local.TokenStore
import com.calbeto.vistaro.data.model.AuthResponse
import com.calbeto.vistaro.notify.PhoneNotifier
import com.calbeto.vistaro.stubs.State
import com.calbeto.vistaro.stubs.StubServer
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.rules.ExternalResource

/** The one replacement server of this JVM's Robolectric sandbox (one per graphics mode); the app's `vistaro.api` points at it. */
object TestServer {
    val server = StubServer().also { System.setProperty("vistaro.api", it.start(0)) }
    val state: State get() = server.state
}

/**
 * A fresh install of the app against the replacement server, put in place before the activity starts
 * (use it as the first rule): the server's data back to its seed, no stored token, and the
 * process-wide [Graph] as a new process has it. [setUp] then prepares the server and the phone.
 */
class FreshApp(private val setUp: FreshApp.() -> Unit = {}) : ExternalResource() {
    val state: State get() = TestServer.state
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        synchronized(state) { state.reset() }
        // Set again for each test: another test, or a class in another sandbox, may have pointed it elsewhere or cleared it.
        System.setProperty("vistaro.api", TestServer.server.baseUrl)
        // Each test's application gets its own WorkManager, as each new process would.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Graph::class.java.getDeclaredField("tokens").apply { isAccessible = true }.set(Graph, null)
        @Suppress("UNCHECKED_CAST")
        (Graph::class.java.getDeclaredField("_session").apply { isAccessible = true }.get(Graph)
            as MutableStateFlow<SessionState>).value = SessionState.Loading
        PhoneNotifier.appVisible = false
        setUp()
    }

    /** Registers an account on the server. */
    fun register(mobile: String, email: String = "", password: String = "secret123"): AuthResponse =
        synchronized(state) { state.register(mobile, email, password, true, true, "test-device", "Test phone") }

    /** Registers an account and leaves its token on the phone, as a sign-in does. */
    fun signedIn(mobile: String, email: String = "$mobile@example.com"): AuthResponse =
        register(mobile, email).also { TokenStore(context).save(it.token) }
}
