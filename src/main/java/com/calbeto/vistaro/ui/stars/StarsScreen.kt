/*
 * Renders a person's star history as one lazy list, driven by the state held in StarsViewModel.
 * The list holds a title, two pill tabs that call select, a loading slot, an empty-state note, one
 * StarRow per HistoryItem and a bottom spacer. The screen calls refresh once when it enters
 * composition and calls loadMore as scrolling nears the end while hasMore is true and no load is
 * running. A snackbar shows each message once, and the screen clears the message afterwards. Each
 * row sends taps out through onOpenPost and onOpenProfile rather than navigating itself.
 */
package com.calbeto.vistaro.ui.stars

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.calbeto.vistaro.data.model.HistoryItem
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.theme.VistaroInk
import com.calbeto.vistaro.ui.theme.VistaroMuted
import com.calbeto.vistaro.ui.theme.VistaroYellow
import com.calbeto.vistaro.util.timeAgo

/** The two history tabs, as the values of [StarsViewModel.showReceived]. */
private const val DIR_GOT = true
private const val DIR_GIVE = false

/**
 * Stars list: "X gave you a star" for received stars, "You gave a star to X" for given ones.
 * Loads more items as the list nears its end.
 */
@Composable
fun StarsScreen(
    onOpenPost: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
    vm: StarsViewModel = viewModel(),
) {
    val listState = rememberLazyListState()
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snack = remember { SnackbarHostState() }
    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }
    // Keyed on the message, so each new message relaunches this effect. showSnackbar suspends
    // until the snackbar is dismissed, so clearMessage runs only after the message has been shown.
    LaunchedEffect(vm.message) { vm.message?.let { snack.showSnackbar(it); vm.clearMessage() } }
    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame.
    val nearEnd by remember {
        derivedStateOf {
            // Returns -1 before anything is laid out, so the check fails until the first layout.
            val l = listState.layoutInfo; val last = l.visibleItemsInfo.lastOrNull()?.index ?: -1
            // totalItemsCount counts every list entry, including the fixed items. For example,
            // three header items, ten rows and the spacer make 14 items, so this becomes true once
            // index 11 or later is visible.
            last >= 0 && last >= l.totalItemsCount - 3
        }
    }
    // Fires only when nearEnd changes value. The hasMore and loading checks stop it from
    // requesting pages past the end or twice at once.
    LaunchedEffect(nearEnd) { if (nearEnd && vm.hasMore && !vm.loading) vm.loadMore() }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(), state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Received Stars", color = VistaroInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                }
            }
            item {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    for ((label, dir) in listOf("Stars Got" to DIR_GOT, "Stars Given" to DIR_GIVE)) {
                        val selected = vm.showReceived == dir
                        Box(
                            Modifier.clip(RoundedCornerShape(50))
                                .background(if (selected) VistaroYellow else Color.White)
                                .clickable { vm.select(dir) }
                                .padding(horizontal = 18.dp, vertical = 10.dp),
                        ) {
                            Text(label, color = VistaroInk, fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Bold, maxLines = 1)
                        }
                    }
                }
            }
            // Always emitted as an entry, even when empty, so the positions of the entries after
            // it do not shift when loading toggles.
            item {
                if (vm.loading) {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = VistaroYellow, modifier = Modifier.size(26.dp))
                    }
                }
            }
            // Hidden while loading, so the spinner and the empty note never show together.
            if (vm.items.isEmpty() && !vm.loading) item {
                Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                    Text(
                        if (vm.showReceived == DIR_GOT) "Won stars appear here when others give you one."
                        else "Nothing to show here yet.",
                        color = VistaroMuted, fontSize = 14.sp,
                    )
                }
            }
            // The composite key keeps each row's state attached to its entry when pages are
            // appended or the tab changes.
            items(vm.items, key = { "${it.postId}-${it.user.id}-${it.at}" }) {
                // Opens a profile only for user ids above zero; taps on other rows' avatars do
                // nothing.
                StarRow(
                    item = it,
                    received = vm.showReceived == DIR_GOT,
                    onOpenPost = { onOpenPost(it.postId) },
                    onOpenProfile = { if (it.user.id > 0) onOpenProfile(it.user.id) },
                )
            }
            // Trailing space lets the last row scroll up clear of the screen bottom, where the
            // snackbar appears.
            item { Spacer(Modifier.height(100.dp)) }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun StarRow(item: HistoryItem, received: Boolean, onOpenPost: () -> Unit, onOpenProfile: () -> Unit) {
    SoftCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp), cornerRadius = 20.dp) {
        // Tapping anywhere on the row opens the post, except on the avatar.
        Row(Modifier.fillMaxWidth().clickable { onOpenPost() }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The inner clickable takes the avatar tap, so that tap opens the profile instead of
            // the post.
            Box(Modifier.clickable { onOpenProfile() }) { Avatar(item.user.photoUrl, item.user.displayName, 46.dp) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (received) "${item.user.displayName} gave you a star" else "You gave a star to ${item.user.displayName}",
                    color = VistaroInk, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Star, null, Modifier.size(14.dp), tint = VistaroYellow)
                    Spacer(Modifier.width(4.dp))
                    // The timestamp is shown in the format produced by timeAgo.
                    Text(timeAgo(item.at), color = VistaroMuted, fontSize = 12.sp)
                }
            }
            // Crop fills the 56dp rounded square, cutting off overflow instead of letterboxing the
            // thumbnail.
            AsyncImage(item.thumbUrl, null, contentScale = ContentScale.Crop,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)))
        }
    }
}
