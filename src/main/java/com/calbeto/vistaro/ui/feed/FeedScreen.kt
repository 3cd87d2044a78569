/*
 * Draws the main feed screen: a white header with the brand mark and notification and profile
 * buttons, a search pill, and a pull-to-refresh area filled by FeedPullToRefreshContent, with a
 * snackbar and two dialogs layered on top. Input comes from the Graph flows (feed version, unread
 * count, session) and from FeedViewModel's refreshing, loadingMore and message fields. User
 * actions go back through the model's refresh, loadMore, report and clearMessage, or out through
 * the navigation callbacks. The chooser and report-target states are created here and handed down,
 * so the content can set them and make this screen show the matching dialog.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.SessionState
import com.calbeto.vistaro.data.model.Featured
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.ui.common.BrandMark
import com.calbeto.vistaro.ui.common.ReportDialog
import com.calbeto.vistaro.ui.search.SearchPill
import com.calbeto.vistaro.ui.theme.brandGradient
import com.calbeto.vistaro.ui.theme.vistaroMuted
import com.calbeto.vistaro.ui.theme.vistaroTint

/** Main feed with tabs, pull-to-refresh and loading more near the end of the list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(
    onOpenPost: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
    onNewPost: () -> Unit,
    onNewTextPost: () -> Unit,
    onOpenCommunity: (Long) -> Unit,
    onOpenFeatured: (Featured) -> Unit,
    onOpenOffer: (Long) -> Unit,
    onOpenNotifications: () -> Unit,
    onSearch: () -> Unit,
    model: FeedViewModel = viewModel(),
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val snackbarHost = remember { SnackbarHostState() }
    val version by Graph.feedVersion.collectAsState()
    // The State object itself, not its value, is passed to FeedBadge, so reading the count is left
    // to that composable.
    val unread = Graph.unread.collectAsState()
    // This is null unless the session is LoggedIn; the stories row receives that null.
    val me = (Graph.session.collectAsState().value as? SessionState.LoggedIn)?.me
    // Each of these two states is kept both as the MutableState object, which is passed to the
    // list content, and as a delegated var that this screen reads and resets.
    val chooser = remember { mutableStateOf(false) }
    var showNewPostChooser by chooser
    val reportPostState = remember { mutableStateOf<Post?>(null) }
    var reportPost by reportPostState

    // This runs on first composition and again whenever feedVersion emits a new value;
    // refreshIfNeeded receives that value and decides whether a reload is due.
    LaunchedEffect(version) { model.refreshIfNeeded(version) }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message cleared. Clearing changes the key to null, which restarts the effect with nothing to
    // do. A different message arriving meanwhile cancels this run before it clears, and the new
    // run shows the new text.
    LaunchedEffect(model.message) {
        model.message?.let { msg -> snackbarHost.showSnackbar(msg); model.clearMessage() }
    }

    // derivedStateOf recomposes readers only when this Boolean flips, not on every scroll frame.
    // Near end means the last visible index is within the final three items; for example, with 20
    // items in total, index 17 or higher counts. The count includes stories, tabs, featured, offer and
    // footer rows, not just posts. The last >= 0 check keeps an empty layout (no visible items,
    // index -1) from counting as near the end.
    val nearEnd by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= 0 && last >= info.totalItemsCount - 3
        }
    }
    // This fires when nearEnd turns true and again when a refresh or page load ends, so a list
    // still near its end asks for the next page. After a failure it waits until the message has
    // been shown.
    LaunchedEffect(nearEnd, model.refreshing, model.loadingMore, model.message) {
        if (nearEnd && model.message == null) model.loadMore()
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(bottomStart = 26.dp, bottomEnd = 26.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BrandMark(Modifier.weight(1f))
                HeaderIcon(onClick = onOpenNotifications) {
                    BadgedBox(badge = { FeedBadge(unread) }) {
                        Icon(Icons.Filled.Notifications, null, modifier = Modifier.size(22.dp))
                    }
                }
                // Graph.myId() is read when the button is clicked, not when the header is
                // composed.
                HeaderIcon(onClick = { onOpenProfile(Graph.myId()) }) {
                    Icon(Icons.Filled.Person, null, modifier = Modifier.size(22.dp))
                }
            }

            SearchPill(onSearch)
            // The indicator follows model.refreshing, so it stays visible until the model resets
            // that flag; weight(1f) gives this area all height left below the header and search
            // pill.
            PullToRefreshBox(isRefreshing = model.refreshing, onRefresh = { model.refresh() }, modifier = Modifier.weight(1f)) {
                FeedPullToRefreshContent(listState, me, model, onOpenCommunity, onOpenFeatured, onOpenOffer, context, onOpenPost, onOpenProfile, chooser, reportPostState)
            }
        }
        // The snackbar host is a sibling of the Column inside the Box, so it overlays the bottom
        // of the list instead of taking layout space.
        SnackbarHost(snackbarHost, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // Each option closes the chooser before navigating, so the dialog is not still showing when
    // the user returns to this screen.
    if (showNewPostChooser) NewPostChooser(
        onDismiss = { showNewPostChooser = false },
        onPickPhoto = { showNewPostChooser = false; onNewPost() },
        onPickText = { showNewPostChooser = false; onNewTextPost() },
    )
    // The let binding captures the post as a non-null value. Confirming passes that post with the
    // chosen reason and details to model.report and then clears the target. Dismissing only clears
    // it.
    reportPost?.let { target ->
        ReportDialog("Report this post", { reason, details -> model.report(target, reason, details); reportPost = null }, { reportPost = null })
    }
}

@Composable
private fun HeaderIcon(onClick: () -> Unit, content: @Composable () -> Unit) {
    // The padding comes before size and clickable, so the 8 dp gap is outside the 42 dp circle and
    // does not respond to taps. Clipping before clickable keeps the press ripple round.
    Box(
        Modifier.padding(start = 8.dp).size(42.dp).clip(CircleShape)
            .background(vistaroTint, CircleShape).clickable(onClick = onClick),
        Alignment.Center,
    ) { content() }
}

@Composable
internal fun FeedTabs(tab: FeedTab, onSelect: (FeedTab) -> Unit) {
    // Every tab gets weight(1f), so all tabs share the row width equally whatever their label
    // length.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The tabs appear in FeedTab's declaration order. Only the entry equal to tab gets the
        // gradient fill and white text; the others get a white fill with muted text.
        for (t in FeedTab.entries) {
            val selected = t == tab
            val brush = if (selected) brandGradient else SolidColor(Color.White)
            // The clip and background use the same 20 dp radius, half of the 40 dp height, which
            // makes the ends fully round. Clipping before clickable keeps the ripple inside the
            // pill.
            Box(
                Modifier.weight(1f).height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(brush, RoundedCornerShape(20.dp))
                    .clickable { onSelect(t) },
                Alignment.Center,
            ) {
                Text(
                    t.label, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
                    color = if (selected) Color.White else vistaroMuted,
                )
            }
        }
    }
}
