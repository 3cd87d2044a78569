/*
 * Shows the notifications screen: a header, then a scrolling list with a title, the post-alert and
 * phone-alert cards, the notification rows and a "Load more" button, with a snackbar laid over the
 * bottom. NotificationsScreen reads its state from the view model (loading, items, hasMore,
 * message, alertPrefs) and calls back into it: load when it first appears, loadMore from the
 * button and setAlert from the alert switches. Model messages are shown as snackbars and then
 * cleared. Each row takes its emoji and gradient from badgeFor, and unread rows get a tinted card
 * and a dot.
 */
package com.calbeto.vistaro.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.calbeto.vistaro.data.model.NotificationItem
import com.calbeto.vistaro.notify.PhoneAlertsCard
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.ui.theme.BlueGradient
import com.calbeto.vistaro.ui.theme.BrandGradient
import com.calbeto.vistaro.ui.theme.GoldGradient
import com.calbeto.vistaro.ui.theme.PeachGradient
import com.calbeto.vistaro.ui.theme.TealGradient
import com.calbeto.vistaro.ui.theme.VistaroInk
import com.calbeto.vistaro.ui.theme.VistaroMuted
import com.calbeto.vistaro.ui.theme.VistaroTint
import com.calbeto.vistaro.util.timeAgo

@Composable
fun NotificationsScreen(onBack: () -> Unit, onOpen: (NotificationItem) -> Unit, model: NotificationsViewModel = viewModel()) {
    val snack = remember { SnackbarHostState() }
    // Keyed on Unit, so this runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { model.load() }
    // Keyed on the message, so each new message restarts the effect. showSnackbar suspends until
    // the snackbar is dismissed or times out, so clearMessage runs only after that. If the message
    // changes while a snackbar is showing, the old coroutine is cancelled and the new message is
    // shown instead.
    LaunchedEffect(model.message) { model.message?.let { snack.showSnackbar(it); model.clearMessage() } }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            VistaroHeader("Notifications", onBack)
            // The full loading box appears only while nothing has loaded yet. During loadMore, or
            // a reload with items already present, the list stays on screen.
            if (model.loading && model.items.isEmpty()) { LoadingBox() } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                    item { Text("Recent activity", color = VistaroInk, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
                    // New-post alert opt-in/out.
                    item { PostAlertsCard(model) }
                    // Phone alerts on/off.
                    item { PhoneAlertsCard() }
                    // The alert cards above still show when the list is empty. Only this
                    // placeholder stands in for the rows.
                    if (model.items.isEmpty()) item { Text("No notifications yet", color = VistaroMuted, modifier = Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center) }
                    // Rows are keyed by id, so ids must be unique across all loaded pages, because
                    // LazyColumn rejects duplicate keys.
                    items(model.items, key = { it.id }) { n -> NotificationRow(n) { onOpen(n) } }
                    // The button stays at the end of the list for as long as the model reports
                    // more pages.
                    if (model.hasMore) item { OutlinedButton(onClick = { model.loadMore() }, modifier = Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(28.dp)) { Text("Load more") } }
                }
            }
        }
        // It is placed as the last child of the Box, so the snackbar draws over the list and is
        // pinned to the bottom.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }
}

private fun badgeFor(n: NotificationItem): Pair<String, Brush> {
    // For new_post and comm_post, use the kind so each shows its own badge.
    val t = if (n.kind == "new_post" || n.kind == "comm_post") n.kind else n.refType
    return when (t) {
        "post" -> "⭐" to PeachGradient
        "new_post" -> "📸" to PeachGradient
        "community" -> "👥" to TealGradient
        "comm_post" -> "📸" to TealGradient
        "promoter" -> "📣" to BlueGradient
        "promotion" -> "📣" to BlueGradient
        "offer" -> "🏷️" to GoldGradient
        "contest" -> "🏆" to GoldGradient
        else -> "🔔" to BrandGradient
    }
}

// New-post alert opt-in/out for followed accounts + joined communities. Hidden when
// the toggles aren't available.
@Composable
private fun PostAlertsCard(model: NotificationsViewModel) {
    // Until the model has preferences, the card takes no space at all.
    val p = model.alertPrefs ?: return
    // Only an explicit false hides the card. A null value still shows it.
    if (p.available == false) return
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Alerts for new posts", color = VistaroInk, fontWeight = FontWeight.ExtraBold)
            // The switch treats a null preference as on, so follow = null shows as checked. Each
            // call passes only the toggle that changed.
            AlertSwitchRow("People I follow", "When someone you follow posts something new.", p.follow != false) { model.setAlert(follow = it) }
            AlertSwitchRow("Communities I joined", "When a member posts in one of your communities. To silence just one community, tap the bell on its page.", p.community != false) { model.setAlert(community = it) }
        }
    }
}

@Composable
private fun AlertSwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the text take the remaining width, which keeps the switch at the end of
        // the row even when the subtitle wraps.
        Column(Modifier.weight(1f)) {
            Text(title, color = VistaroInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = VistaroMuted, fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun NotificationRow(n: NotificationItem, onClick: () -> Unit) {
    val (emoji, brush) = badgeFor(n)
    // clickable comes after padding, so the tap area matches the card and leaves out the outer
    // margin.
    Card(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = if (n.unread) VistaroTint else Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(46.dp).background(brush, CircleShape), contentAlignment = Alignment.Center) { Text(emoji, fontSize = 22.sp) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(n.title, color = VistaroInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                // Blank or missing bodies are skipped so that no empty line is left between the
                // title and the time.
                if (!n.body.isNullOrBlank()) Text(n.body, color = VistaroInk, fontSize = 13.sp)
                Text(timeAgo(n.createdAt), color = VistaroMuted, fontSize = 11.sp)
            }
            // The unread dot repeats the tinted background as a second sign of an unread item.
            if (n.unread) Box(Modifier.size(10.dp).background(BrandGradient, CircleShape))
        }
    }
}
