/*
 * Shows phone-alert setup and a toggle card in Compose, with the stored settings, seen-message
 * marker and background scheduling all handled through PhoneNotifier. PhoneAlertsSetup runs once
 * when it enters composition: it schedules background checks, clears shown alerts, seeds the
 * last-seen marker from the server if none exists, and may raise a one-time permission dialog.
 * PhoneAlertsCard lets the user switch alerts on or off, requests the permission when needed, and
 * falls back to a button that opens the system notification settings.
 */
package com.calbeto.vistaro.notify

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.ui.theme.vistaroInk
import com.calbeto.vistaro.ui.theme.vistaroMuted

/**
 * Phone alerts that reach you when the app is closed.
 *
 * On first open it starts the background checks and asks once for permission.
 */
@Composable
fun PhoneAlertsSetup() {
    val context = LocalContext.current
    // Flipped to true inside the launched effect; that recomposition is what shows the dialog.
    var asking by remember { mutableStateOf(false) }
    // The result is ignored here; PhoneAlertsCard re-reads systemAllows whenever it is composed
    // again.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { } // outcome read later via systemAllows()

    // A Unit key means the block runs only when this composable enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) {
        // Keep the background checks scheduled, whether alerts are on or off.
        PhoneNotifier.schedule(context)
        // Clear previously shown alerts.
        PhoneNotifier.clearShown(context)
        // If this app has never checked, start from the latest message so older
        // messages don't raise alerts.
        if (PhoneNotifier.lastSeen(context) < 0) {
            // On failure the marker stays negative, so the same seeding is tried again the next
            // time this effect runs.
            try {
                // Only latestId from this response is stored, so the saved marker starts at the
                // newest message.
                val sinceStart = Graph.api.pollNotifications(0)
                PhoneNotifier.saveSeen(context, sinceStart.latestId)
            } catch (_: Exception) {
                // Offline on first launch, so this will check again next time.
            }
        }
        // Ask once if alerts are on but not allowed yet.
        if (PhoneNotifier.enabled(context) &&
            PhoneNotifier.needsPermission(context) &&
            !PhoneNotifier.alreadyAsked(context)
        ) {
            asking = true
        }
    }

    if (asking) {
        // Dismissing, enabling and declining all call markAsked, so the alreadyAsked check keeps
        // the dialog from appearing again whatever the user picks.
        AlertDialog(
            onDismissRequest = { asking = false; PhoneNotifier.markAsked(context) },
            confirmButton = {
                TextButton(onClick = {
                    asking = false
                    PhoneNotifier.markAsked(context)
                    if (Build.VERSION.SDK_INT >= 33) {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older
                        // systems Enable just closes the dialog.
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }) { Text("Enable") }
            },
            dismissButton = {
                TextButton(onClick = { asking = false; PhoneNotifier.markAsked(context) }) {
                    Text("Not now")
                }
            },
            title = { Text("Get alerts when the app is closed?") },
            text = {
                Text(
                    "We can alert you on your phone even when the app isn't open, " +
                        "even on the lock screen, so urgent notices reach you right away."
                )
            }
        )
    }
}

/**
 * Card with an on/off switch for phone alerts.
 */
@Composable
fun PhoneAlertsCard() {
    val context = LocalContext.current
    var on by remember { mutableStateOf(PhoneNotifier.enabled(context)) }
    var allowed by remember { mutableStateOf(PhoneNotifier.systemAllows(context)) }
    // The callback ignores the granted flag and asks systemAllows again, so the label matches what
    // the system reports.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { allowed = PhoneNotifier.systemAllows(context) }

    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Alerts on your phone", color = vistaroInk, fontWeight = FontWeight.ExtraBold)
                    // The label has three states: off, on and allowed, or on but blocked by the
                    // system.
                    Text(
                        if (!on) "Off. New messages only show here."
                        else if (allowed) "On. New messages also appear on your phone, " +
                            "even when the app is closed. It can take up to 15 minutes."
                        else "Android is blocking VISTARO alerts.",
                        color = vistaroMuted, fontSize = 12.sp
                    )
                }
                // The choice is saved before any permission request, so alerts count as on even if
                // the user then denies the permission.
                Switch(
                    checked = on,
                    onCheckedChange = { wantOn ->
                        on = wantOn
                        PhoneNotifier.setEnabled(context, wantOn)
                        if (wantOn && PhoneNotifier.needsPermission(context)) {
                            if (Build.VERSION.SDK_INT >= 33) {
                                // Marking the prompt as asked here keeps PhoneAlertsSetup from
                                // offering its dialog after this direct request.
                                PhoneNotifier.markAsked(context)
                                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        }
                        allowed = PhoneNotifier.systemAllows(context)
                    }
                )
            }
            // The settings button appears only when the switch is on but the system still blocks
            // alerts.
            if (on && !allowed) {
                TextButton(onClick = { openNotificationSettings(context) }) {
                    Text("Allow in phone settings")
                }
            }
        }
    }
}

/** Send the user to Android's notification settings for this app. */
private fun openNotificationSettings(context: Context) {
    // From API 26 there is a screen for this app's notifications; older versions open the general
    // app details page, found through a package: URI.
    val intent = if (Build.VERSION.SDK_INT >= 26) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    } else {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        )
    }
    // The context may not be an Activity, and starting an activity from a non-Activity context
    // requires a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If no settings screen can handle the intent, the exception is caught and nothing happens.
    try { context.startActivity(intent) } catch (_: Exception) { /* no settings screen */ }
}
