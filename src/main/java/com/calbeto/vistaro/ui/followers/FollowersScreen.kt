/*
 * Compose screens that show a paged list of followers, drawn entirely from the state of a
 * FollowersViewModel. FollowersScreen calls open() once and adds a brand bar and a source chip
 * row. CommunityFollowersScreen instead calls showCommunity with its id and adds a back header.
 * Both hand the same model to FollowersList. That list reads items, loading, error, message and
 * selected, and calls loadMore when the user scrolls near the bottom. Each screen shows model
 * messages in a snackbar and then calls clearMessage. Row clicks go to onOpenProfile, and follow
 * clicks go to model.toggleFollow.
 */
package com.calbeto.vistaro.ui.followers

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.common.BrandMark
import com.calbeto.vistaro.ui.common.ChipRow
import com.calbeto.vistaro.ui.common.StatusPill
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.ui.search.SearchButton
import com.calbeto.vistaro.ui.theme.brandGradient
import com.calbeto.vistaro.ui.theme.vistaroCrimson
import com.calbeto.vistaro.ui.theme.vistaroInk
import com.calbeto.vistaro.ui.theme.vistaroMuted
import com.calbeto.vistaro.ui.theme.vistaroTeal

// Lists the followers of the current user, with a chip per source when there is more than one.
@Composable
fun FollowersScreen(
    onOpenProfile: (Long) -> Unit,
    onSearch: () -> Unit,
    model: FollowersViewModel = viewModel(),
) {
    // Remembered so the snackbar queue survives recomposition; a new state would drop a snackbar
    // that is showing.
    val snackbar = remember { SnackbarHostState() }
    // Keyed on Unit, so open() runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.open() }
    // Keyed on message, so a new message cancels this effect and restarts it. The old message's
    // clearMessage is then skipped. showSnackbar suspends until the snackbar is dismissed. Paging
    // in FollowersList is paused while message is non-null, so this call is what lets paging go
    // on.
    LaunchedEffect(model.message) {
        model.message?.let {
            snackbar.showSnackbar(it)
            model.clearMessage()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Brand-mark top bar + search.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight takes all free width, which pins the search button to the right edge.
                BrandMark(Modifier.weight(1f))
                SearchButton(onClick = onSearch)
            }

            // Source chip row, shown when there is more than one source.
            if (model.sources.size > 1) {
                // The chips get a list copy of sources, and tapping a chip goes to model.select.
                ChipRow(model.sources.toList(), model.selected, label = { it.label }, onSelect = { model.select(it) })
            }
            // The weight makes the list fill the height left under the top bar and chips, so it
            // scrolls on its own.
            FollowersList(model, onOpenProfile, modifier = Modifier.weight(1f))
        }
        // Placed after the Column inside the Box, so the snackbar draws over the bottom of the
        // list.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
}

// A community's own followers = the view scoped to that community.
@Composable
fun CommunityFollowersScreen(
    communityId: Long,
    onBack: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    model: FollowersViewModel = viewModel(),
) {
    val snackbar = remember { SnackbarHostState() }
    // Keyed on communityId, so opening a different community reruns showCommunity with the new id.
    // This screen never calls open().
    LaunchedEffect(communityId) { model.showCommunity(communityId) }
    LaunchedEffect(model.message) {
        model.message?.let {
            snackbar.showSnackbar(it)
            model.clearMessage()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            VistaroHeader(title = "Followers", onBack = onBack)
            FollowersList(model, onOpenProfile, modifier = Modifier.weight(1f))
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Shared list body for both screens. It is made of a summary header, an optional error, an empty
 * state, follower rows and a trailing spinner, and it paginates by scroll position.
 */
@Composable
private fun FollowersList(
    model: FollowersViewModel,
    onOpenProfile: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The remembered scroll state is what the nearEnd check reads its layout info from.
    val listState = rememberLazyListState()
    // True once the last visible item is within the final three of the list.
    val nearEnd by remember {
        // derivedStateOf means readers recompose only when the boolean flips, not on every scroll
        // frame.
        derivedStateOf {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Example: a summary plus 19 rows gives 20 items, so index 17 or higher counts as near
            // the end. With nothing laid out, last is -1 and the result is false.
            last >= 0 && last >= info.totalItemsCount - 3
        }
    }
    // Runs when nearEnd changes and again when a load ends, so a list still near its end after a
    // page (or while one was loading) asks for the next. After a failure it waits until the message
    // has been shown.
    LaunchedEffect(nearEnd, model.loading, model.message) { if (nearEnd && model.message == null) model.loadMore() }

    // Community id 0 means the viewer's own followers.
    val ofMe = model.selected.communityId == 0L
    // Error, empty and loading slots shift item indexes too, so they also move the nearEnd
    // threshold.
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
    ) {
        // This slot is always emitted, so it always counts toward totalItemsCount.
        item { FollowersSummaryItem(model, ofMe)(this) }

        // The error appears right under the summary, above any rows already loaded.
        model.error?.let { err -> item { FollowersErrorItem(err, model)(this) } }
        // All three conditions are needed so the empty state does not flash before the first page
        // arrives or while a reload is running.
        if (model.items.isEmpty() && model.loadedOnce && !model.loading) {
            item { FollowersEmptyItem(ofMe)(this) }
        }
        // Rows are keyed by id, so their state stays put when pages are appended. Two items with
        // the same id would break Compose's rule that lazy keys must be unique.
        items(items = model.items, key = { "f${it.id}" }) { f ->
            FollowerRow(
                item = f,
                onClick = { onOpenProfile(f.id) },
                onFollow = { model.toggleFollow(f) },
            )
        }
        // This spinner slot is added only while loading and counts in totalItemsCount for as long
        // as it is shown.
        if (model.loading) item { LoadingRow() }
    }
}

/** Small spinner row shown at the end of the list while a page loads. */
@Composable
private fun LoadingRow() {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        // Crimson spinner drawn with a thin 2 dp stroke at 22 dp.
        CircularProgressIndicator(Modifier.size(22.dp), color = vistaroCrimson, strokeWidth = 2.dp)
    }
}

/**
 * A null count shows a dash and the plural wording. For example, count 1 gives "person follows
 * you", while 0 or 5 gives "people follow". The name is shown in white over the brand gradient.
 */
@Composable
internal fun Summary(count: Int?, communityName: String, isSelf: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(brandGradient, RoundedCornerShape(22.dp))
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Text(
            text = count?.toString() ?: "–",
            color = Color.White,
            fontSize = 34.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // isSelf takes priority over the name. A blank or whitespace-only name becomes "this
        // community".
        val who = if (isSelf) "you" else communityName.ifBlank { "this community" }
        Text(
            text = if (count == null) "people follow $who"
            else if (count == 1) "person follows $who" else "people follow $who",
            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Tapping anywhere on the row except the follow button calls onClick. The button has its own
 * clickable and handles the tap first.
 */
@Composable
internal fun FollowerRow(
    item: FollowerItem,
    onClick: () -> Unit,
    onFollow: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(item.photoUrl, item.name, size = 48.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // With fill = false the name takes only the width it needs, so short names keep
                // the pills next to them and long names ellipsize before pushing the pills out.
                Text(
                    text = item.name + if (item.isMe) " (you)" else "",
                    color = vistaroInk, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                )
                // Role strings are matched exactly, so any other value, including a different
                // letter case, shows no pill.
                if (item.role == "owner") StatusPill("Owner", vistaroCrimson)
                if (item.role == "admin") StatusPill("Admin", vistaroTeal)
            }
            // The handle and numeric id share one muted line that ellipsizes when it overflows.
            Text(
                text = "@${item.username}  ·  ID ${item.id}",
                color = vistaroMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Follow-back only for followers that allow it.
        if (item.canFollow) FollowButton(item.isFollowing, onClick = onFollow)
    }
}

/**
 * Two styles with identical size and padding: an outlined "Following" state and a gradient "Follow
 * back" state.
 */
@Composable
private fun FollowButton(following: Boolean, onClick: () -> Unit) {
    // A 50 percent corner radius makes a pill at any button width.
    val shape = RoundedCornerShape(50)
    // Both states call the same onClick. Whether that follows or unfollows is decided by
    // model.toggleFollow.
    if (following) {
        // Clipping comes before clickable so the press ripple stays inside the pill shape.
        Box(
            modifier = Modifier
                .clip(shape)
                .background(Color.White, shape)
                .border(BorderStroke(1.dp, vistaroMuted), shape)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        ) { Text("Following", color = vistaroMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    } else {
        Box(
            modifier = Modifier
                .clip(shape)
                .background(brandGradient, shape)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        ) { Text("Follow back", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold) }
    }
}
