/*
 * Hosts the Compose UI and turns incoming intents into an in-app route string held in observable
 * state. onCreate sets up Graph first, decodes the launch intent only on a fresh start and hands
 * the route to VistaroApp with a callback that clears it. onNewIntent decodes later intents the
 * same way, while onStart and onStop tell PhoneNotifier whether the app is visible.
 */
package com.calbeto.vistaro

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.notify.PhoneNotifier
import com.calbeto.vistaro.ui.VistaroApp
import com.calbeto.vistaro.ui.theme.VistaroTheme

class MainActivity : ComponentActivity() {

    // Destination decoded from a link or notification tap, cleared once the app has opened it.
    private var openRoute by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Graph.init(this)
        enableEdgeToEdge()

        // A recreated activity skips decoding, so the launch route is not opened a second time.
        if (savedInstanceState == null) handleIntent(intent)

        setContent {
            VistaroTheme {
                VistaroApp(openRoute) { openRoute = null }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // App is on screen — tell the notifier and clear notifications already shown.
        PhoneNotifier.appVisible = true
        PhoneNotifier.clearShown(this)
    }

    override fun onStop() {
        PhoneNotifier.appVisible = false
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    /** Extract an in-app destination from the "vistaro_route" extra or an app-link. */
    private fun handleIntent(intent: Intent?) {
        intent?.getStringExtra(PhoneNotifier.EXTRA_ROUTE)?.takeIf { it.isNotBlank() }?.let {
            openRoute = it
            // Removing the extra stops the same intent from yielding the route again.
            intent.removeExtra(PhoneNotifier.EXTRA_ROUTE)
            return
        }
        val data = intent?.data ?: return
        val parts = data.pathSegments
        // Example: path /vistaro/p/42 gives "post/42"; a non-numeric id leaves openRoute
        // unchanged, while an unknown kind sets it to null.
        if (parts.size >= 3 && parts[0] == "vistaro") {
            val id = parts[2].toLongOrNull() ?: return
            openRoute = when (parts[1]) {
                "p" -> "post/$id"
                "c" -> "community/$id"
                "k" -> "contest/$id"
                "promo" -> "promo/$id"
                else -> null
            }
        }
    }
}
