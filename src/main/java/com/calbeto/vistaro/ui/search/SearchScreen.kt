/*
 * Draws the search UI: two small entry points that only report a click, and a full screen whose
 * state lives in SearchViewModel. The screen reads the model's query, type, result, loading flag
 * and message, and sends typing, clearing and chip picks back to the model. A result is split into
 * four lists (people, communities, contests, hashtags), each drawn as its own titled section in
 * one lazy list. Row taps pass an id or tag to the navigation callbacks, and model messages appear
 * in a bottom snackbar.
 */
package com.calbeto.vistaro.ui.search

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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.calbeto.vistaro.data.model.SearchUser
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.common.ChipRow
import com.calbeto.vistaro.ui.common.EmptyState
import com.calbeto.vistaro.ui.community.CommunityCard
import com.calbeto.vistaro.ui.contest.ContestCard
import com.calbeto.vistaro.ui.theme.VistaroCrimson
import com.calbeto.vistaro.ui.theme.VistaroInk
import com.calbeto.vistaro.ui.theme.VistaroMuted
import com.calbeto.vistaro.ui.theme.VistaroTint

/** Compact pill-shaped search bar that opens search on click. */
@Composable
fun SearchPill(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The outer padding comes before clip and clickable, so it acts as a margin that is neither
    // white nor tappable. The inner padding after clickable is tappable space around the icon and
    // text.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(50)).background(Color.White, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, contentDescription = "Search", tint = VistaroCrimson, modifier = Modifier.size(22.dp))
        // The leading spaces make the gap between the icon and the hint, and maxLines = 1 cuts a
        // long hint on narrow screens.
        Text("  Search people, communities, contests or an ID", color = VistaroMuted, fontSize = 14.sp, maxLines = 1)
    }
}

/** Round search button variant. */
@Composable
fun SearchButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clipping before clickable keeps the touch ripple inside the 42dp circle.
    Box(
        modifier.size(42.dp).clip(CircleShape).background(VistaroTint, CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Filled.Search, contentDescription = "Search", tint = VistaroCrimson) }
}

/**
 * All search state comes from model, and viewModel() by default returns the instance scoped to the
 * current ViewModelStoreOwner, so query and results survive recomposition.
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    onOpenCommunity: (Long) -> Unit,
    onOpenContest: (Long) -> Unit,
    onOpenTag: (String) -> Unit,
    model: SearchViewModel = viewModel(),
) {
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val snackbar = remember { SnackbarHostState() }
    // Keyed on Unit, this runs once when the screen enters composition. Any exception from
    // requestFocus is caught and dropped, so the screen opens unfocused rather than crashing.
    LaunchedEffect(Unit) {
        try {
            focus.requestFocus()
        } catch (e: Exception) {
        }
    }
    // This restarts whenever message changes. showSnackbar suspends until the snackbar is
    // dismissed or times out, and only then is clearMessage called. A newer message cancels the
    // running effect and starts a fresh one.
    LaunchedEffect(model.message) {
        model.message?.let { snackbar.showSnackbar(it); model.clearMessage() }
    }

    val res = model.result
    // orEmpty lets a null result be handled as four empty lists below.
    val users = res?.users.orEmpty()
    val comms = res?.communities.orEmpty()
    val contests = res?.contests.orEmpty()
    val tags = res?.tags.orEmpty()
    // empty needs a result to exist, so before any response (res == null) the "No results" text
    // cannot appear, even though all four lists are empty.
    val empty = res != null && users.isEmpty() && comms.isEmpty() && contests.isEmpty() && tags.isEmpty()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // imePadding shrinks the column while the keyboard is open, so the end of the result list
        // stays above it.
        Column(
            Modifier.fillMaxSize().imePadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            // Search bar
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = VistaroInk) }
                // The field is controlled, and each keystroke goes through onQueryChange. The
                // clear icon sends "" through the same path and shows only while the query is
                // non-empty. The keyboard's Search action only clears focus to hide the keyboard
                // and calls nothing on the model.
                OutlinedTextField(
                    value = model.query,
                    onValueChange = model::onQueryChange,
                    placeholder = { Text("Search people, communities, contests or an ID") },
                    trailingIcon = {
                        if (model.query.isNotEmpty()) IconButton(onClick = { model.onQueryChange("") }) { Icon(Icons.Filled.Close, "Clear", tint = VistaroMuted) }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(28.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                    modifier = Modifier.weight(1f).focusRequester(focus),
                )
            }

        // Type chips
        ChipRow(SearchType.entries, model.type, { it.label }, { model.selectType(it) })

        // weight(1f) gives the list all the height left below the search bar and the chips.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // At most one status line shows, and the first match wins. For example, a one-letter
            // query shows the length hint even while loading. Loading with an earlier result shows
            // no status, so the old results stay visible. The sections below are outside this when
            // and draw whenever their lists are non-empty.
            when {
                !model.searchable(model.query) -> item { EmptyState("Type at least 2 characters to search") }
                model.loading && res == null -> item { EmptyState("Searching…") }
                empty && !model.loading -> item { EmptyState("No results for “${model.query.trim()}”") }
            }

            // Each section adds a header item, then one item per entry, and both are skipped when
            // the list is empty. Items are addressed by index with no keys.
            if (users.isNotEmpty()) {
                item {
                    Text(
                        "People",
                        Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                        color = VistaroMuted,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 12.sp,
                    )
                }
                // The row's own id is captured per index and passed to onOpenProfile.
                items(users.size) { i -> UserRow(users[i]) { onOpenProfile(users[i].id) } }
            }
            if (comms.isNotEmpty()) {
                item {
                    Text(
                        "Communities",
                        Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                        color = VistaroMuted,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 12.sp,
                    )
                }
                items(comms.size) { i -> CommunityCard(comms[i]) { onOpenCommunity(comms[i].id) } }
            }
            if (contests.isNotEmpty()) {
                item {
                    Text(
                        "Contests",
                        Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                        color = VistaroMuted,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 12.sp,
                    )
                }
                items(contests.size) { i -> ContestCard(contests[i]) { onOpenContest(contests[i].id) } }
            }
            if (tags.isNotEmpty()) {
                item {
                    Text(
                        "Hashtags",
                        Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                        color = VistaroMuted,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 12.sp,
                    )
                }
                // Tag rows are built inline, with no shared row composable like the other sections
                // use.
                items(tags.size) { i ->
                    val t = tags[i]
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenTag(t.tag) }.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("#${t.tag}", Modifier.weight(1f), color = VistaroCrimson, fontWeight = FontWeight.ExtraBold)
                        // Only a count of exactly 1 is singular, so 0 reads "0 posts".
                        Text(if (t.posts == 1) "1 post" else "${t.posts} posts", color = VistaroMuted, fontSize = 13.sp)
                    }
                }
            }
            // This spacer is always appended, so even a status-only list ends with a 12dp gap.
            item { Spacer(Modifier.height(12.dp)) }
        }
        }
        // Snackbar overlay at bottom of the screen
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/** A person row showing name, handle and Vistaro ID. */
@Composable
private fun UserRow(u: SearchUser, onClick: () -> Unit) {
    // The weighted middle column takes the free width, so the optional "Following" label sits at
    // the far right.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(u.photoUrl, u.displayName, 46.dp)
        Column(Modifier.weight(1f)) {
            // " (you)" is added to the name only when the row is the current user.
            Text(u.displayName + if (u.isMe) " (you)" else "", color = VistaroInk, fontWeight = FontWeight.Bold)
            // The ID shown here is the same id that the row's click passes to onOpenProfile.
            Text("@${u.username}  ·  ID ${u.id}", color = VistaroMuted, fontSize = 12.sp)
        }
        // With no "Following" label, the row simply ends after the text column.
        if (u.isFollowing) Text("Following", color = VistaroMuted, fontSize = 12.sp)
    }
}
