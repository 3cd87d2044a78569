/*
 * Renders a user's profile as one three-column lazy grid: full-width rows for the header, a
 * section title and an empty-state note, then one square tile per post. ProfileScreen drives
 * everything from ProfileViewModel. It reloads when the user or the shared feed version changes,
 * asks for more posts as the grid nears its end, and turns the view model's message into a
 * snackbar. The report and delete-account dialogs are shown from two MutableState flags that the
 * header item also receives. ProfileHeader and ProfileTile take plain data and callbacks and
 * remember no state; DeleteAccountDialog keeps only its password and error text.
 */
package com.calbeto.vistaro.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.data.model.PublicUser
import com.calbeto.vistaro.ui.common.GradientBanner
import com.calbeto.vistaro.ui.common.GradientButton
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.MessageBox
import com.calbeto.vistaro.ui.common.ReportDialog
import com.calbeto.vistaro.ui.common.RingAvatar
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.common.StatusPill
import com.calbeto.vistaro.ui.common.parseHexColor
import com.calbeto.vistaro.ui.theme.BrandGradient
import com.calbeto.vistaro.ui.theme.GoldGradient
import com.calbeto.vistaro.ui.theme.HeroGradient
import com.calbeto.vistaro.ui.theme.TealGradient
import com.calbeto.vistaro.ui.theme.VistaroCrimson
import com.calbeto.vistaro.ui.theme.VistaroInk
import com.calbeto.vistaro.ui.theme.VistaroMuted
import com.calbeto.vistaro.ui.theme.VistaroYellow

@Composable
fun ProfileScreen(
    userId: Long,
    onBack: () -> Unit,
    onOpenPost: (Long) -> Unit,
    onEdit: () -> Unit,
    onOpenPromoter: () -> Unit,
    onOpenBusiness: () -> Unit,
    onNewCommunity: () -> Unit,
    vm: ProfileViewModel = viewModel(),
) {
    // Reload this profile whenever the feed changes.
    val feedVersion by Graph.feedVersion.collectAsState()
    // Keyed on both userId and feedVersion, so a change to either cancels any running effect and
    // calls load again.
    LaunchedEffect(userId, feedVersion) { vm.load(userId) }
    // Grid state is hoisted here so the nearEnd calculation below can read the grid's layout info.
    val gridState = rememberLazyGridState()
    val snackbar = remember { SnackbarHostState() }
    // The flags are kept as MutableState objects, not bare values, because the holders themselves
    // go to the header item. showDelete and showReport delegate to the same holders, so a write
    // through either path drives the dialogs at the bottom.
    val deleteDialog = remember { mutableStateOf(false) }
    val reportDialog = remember { mutableStateOf(false) }
    var showDelete by deleteDialog
    var showReport by reportDialog

    // Keyed on the message value, so each new message starts a fresh effect. showSnackbar suspends
    // until the snackbar is dismissed or times out, and only then is the message cleared; if the
    // message changes meanwhile, the running effect is cancelled and restarted with the new text.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            snackbar.showSnackbar(it)
            vm.clearMessage()
        }
    }

    // Fetch the next page once the grid scrolls near the end.
    val nearEnd by remember {
        // derivedStateOf recomputes on every layout change but only notifies readers when the
        // Boolean flips, so plain scrolling does not recompose the screen each frame.
        derivedStateOf {
            // With 20 items in total, the flag turns true once index 16 or higher is visible. The
            // last >= 0 guard matters before the first layout, when nothing is visible (-1) and
            // totalItemsCount is 0, since -1 >= -4 would otherwise report near-end.
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= 0 && last >= gridState.layoutInfo.totalItemsCount - 4
        }
    }
    // The effect runs only when nearEnd changes value, so a page is requested once per entry into
    // the last four items rather than on every scroll, and nothing is requested while hasMore is
    // false.
    LaunchedEffect(nearEnd) { if (nearEnd && vm.hasMore) vm.loadMore() }

    Box(Modifier.fillMaxSize()) {
        val user = vm.user
        // No user yet: a spinner while loading, otherwise a Back button and a retry message, since
        // the header with its own Back button is not drawn in this state.
        if (user == null) {
            if (vm.loading) LoadingBox() else Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                IconButton(onClick = onBack) { Text("Back") }
                // Retry calls load directly, because the LaunchedEffect keys have not changed and
                // would not rerun on their own.
                MessageBox("This profile is not available.", "Try again", { vm.load(userId) })
            }
        } else {
            // Fixed three columns; every non-post row uses GridItemSpan(maxLineSpan) to fill a
            // whole line, so only post tiles share a row.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // The header item gets the two dialog MutableState holders rather than their
                    // current values.
                    with(ProfileHeaderItem(user, vm, onBack, onEdit, onOpenPromoter, onOpenBusiness,
                        onNewCommunity, deleteDialog, reportDialog)) { Content() }
                }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        if (user.isMe) "Your posts" else "Posts",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The empty-state note waits for loading to finish, so a profile whose first page
                // is still in flight does not flash "No posts yet".
                if (vm.posts.isEmpty() && !vm.loading) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            if (user.isMe) "You have not posted yet." else "No posts yet.",
                            modifier = Modifier.padding(16.dp),
                            color = VistaroMuted,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Post ids serve as stable keys, which keeps scroll position and tile state when
                // pages are appended. The lazy grid rejects a key that appears twice, so the list
                // must not hold two posts with the same id.
                items(vm.posts, key = { it.id }) { post ->
                    ProfileTile(post) { onOpenPost(post.id) }
                }
                // This zero-height full-width row adds one more item to totalItemsCount, which the
                // nearEnd threshold counts.
                item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(0.dp)) }
            }
        }
        // Placed in the outer Box after the grid, so the snackbar draws on top of it at the bottom
        // edge.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }

    if (showReport) {
        // Submitting reports and closes in one step; dismissing just closes without reporting.
        ReportDialog(
            "Report this person",
            { reason, note ->
                vm.report(reason, note)
                showReport = false
            },
            { showReport = false },
        )
    }
    if (showDelete) {
        // Confirming does not close the dialog: it stays until onDismiss. The view model reports a
        // failure through onError, which the dialog shows under the password field.
        DeleteAccountDialog(
            onDismiss = { showDelete = false },
            onConfirm = { password, onError -> vm.deleteAccount(password, onError) },
        )
    }
}

/**
 * Stateless header with a gradient banner and overlapping avatar, then name, star total, bio,
 * counters and non-blank details. user.isMe chooses between two action sets: owner controls (edit,
 * promoter, business, community, log out, delete) or visitor controls (follow, block, report).
 * Each action only invokes its callback, so the caller decides what happens.
 */
@Composable
internal fun ProfileHeader(
    user: PublicUser,
    statusNote: String?,
    businessStatus: String,
    promoterStatus: String?,
    onBack: () -> Unit,
    onFollowToggle: () -> Unit,
    onEditProfile: () -> Unit,
    onLogout: () -> Unit,
    onNewCommunity: () -> Unit,
    onDeleteAccount: () -> Unit,
    onOpenPromoter: () -> Unit,
    onOpenBusinessDashboard: () -> Unit,
    onOpenBusiness: () -> Unit,
    onBlockToggle: () -> Unit,
    onReport: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
        // Gradient banner + avatar
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Children are drawn inside the banner. The translucent circles and emoji are placed
            // by fixed dp offsets and are purely decorative, and the Back button is aligned to the
            // top-left corner.
            GradientBanner(gradient = HeroGradient, height = 150.dp) {
                // soft blobs + confetti
                Box(Modifier.offset(250.dp, (-40).dp).size(170.dp).background(Color(0x22FFFFFF), CircleShape))
                Box(Modifier.offset((-40).dp, 80.dp).size(120.dp).background(Color(0x1AFFFFFF), CircleShape))
                Text("⭐", fontSize = 26.sp, modifier = Modifier.offset(300.dp, 60.dp))
                Text("🎉", fontSize = 24.sp, modifier = Modifier.offset(60.dp, 30.dp))
                IconButton(onBack, modifier = Modifier.align(Alignment.TopStart).padding(6.dp)) {
                    Text("Back")
                }
            }
            // A 116dp white circle behind the 108dp avatar leaves a 4dp white rim on each side.
            // The offset moves the avatar only when drawn, not in layout: the Box stays 150dp tall
            // from the banner, and the avatar's bottom sits 56dp below it.
            Box(
                Modifier.align(Alignment.BottomCenter).offset(y = 56.dp).size(116.dp)
                    .background(Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                RingAvatar(photoUrl = user.photoUrl, name = user.displayName, size = 108.dp)
            }
        }
        // Reserves the room the offset avatar does not take in layout. The avatar reaches 56dp
        // below the banner, so 64dp leaves an 8dp gap before the name.
        Spacer(Modifier.height(64.dp))
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(user.displayName, style = MaterialTheme.typography.titleLarge, color = VistaroInk, textAlign = TextAlign.Center)
            Text("@${user.username}", color = VistaroMuted, fontSize = 14.sp)

            // Lifetime-stars pill (gold)
            Row(
                Modifier.background(GoldGradient, CircleShape).padding(horizontal = 16.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description, because the text beside it already says "stars
                // collected".
                Icon(Icons.Filled.Star, null, modifier = Modifier.size(18.dp), tint = Color(0xFF5B3A00))
                Spacer(Modifier.width(6.dp))
                Text(
                    "${user.lifetimeStars} stars collected",
                    color = Color(0xFF3B2600),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }

            // Bio is skipped when null, empty or only whitespace.
            user.bio?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = VistaroInk, textAlign = TextAlign.Center)
            }

            // Stats row (posts / followers / following)
            SoftCard(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 14.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    Stat(user.counts.posts.toString(), "Posts")
                    Stat(user.counts.followers.toString(), "Followers")
                    Stat(user.counts.following.toString(), "Following")
                }
            }

            // Details
            val details = listOf(
                "City" to user.city,
                "Gender" to user.gender?.replaceFirstChar { it.uppercase() },
                "Birthday" to user.birthday,
                "Interests" to user.interests,
                "Links" to user.links,
            )
            // Each detail is printed only if non-null and non-blank. Gender gets its first
            // character upper-cased, so "female" shows as "Gender: Female".
            for ((label, value) in details) {
                if (!value.isNullOrBlank()) {
                    Text("$label: $value", color = VistaroMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (user.isMe) {
                // Own profile: status note, edit, promoter, business,
                // new community, log out and account deletion.
                statusNote?.let {
                    Text(it, color = VistaroMuted, style = MaterialTheme.typography.bodySmall)
                }
                GradientButton("Edit profile", onEditProfile, Modifier.fillMaxWidth())
                // Maps the promoter status string to the button label; null or any value other
                // than the three listed falls to the apply label. The same onOpenPromoter runs
                // whatever the label.
                val dashLabel = when (promoterStatus) {
                    "approved" -> "Promoter dashboard"
                    "pending" -> "Promoter application: waiting for approval"
                    "suspended" -> "Promoter (paused)"
                    else -> "Apply to become a promoter"
                }
                OutlinedButton(onOpenPromoter, Modifier.fillMaxWidth(), shape = RoundedCornerShape(28.dp)) { Text(dashLabel) }
                OutlinedButton(onOpenBusiness, Modifier.fillMaxWidth(), shape = RoundedCornerShape(28.dp)) {
                    Text("Business")
                }
                // A blank businessStatus hides the dashboard button; the plain Business button is
                // always shown to the owner.
                if (businessStatus.isNotBlank()) {
                    OutlinedButton(onOpenBusinessDashboard, Modifier.fillMaxWidth(), shape = RoundedCornerShape(28.dp)) {
                        Text("Business dashboard")
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onNewCommunity, modifier = Modifier.weight(1f), shape = RoundedCornerShape(28.dp)) {
                        Text("New community")
                    }
                    TextButton(onDeleteAccount, modifier = Modifier.weight(1f)) {
                        Text("Delete account")
                    }
                }
                TextButton(onLogout, modifier = Modifier.fillMaxWidth()) { Text("Log out") }
            } else {
                // isBlocked is compared with true, so null counts as not blocked. A blocked person
                // gets a notice instead of a follow button, while Block/Unblock and Report stay
                // available.
                if (user.isBlocked == true) {
                    Text("You blocked this person.", color = MaterialTheme.colorScheme.error)
                } else {
                    // The same onFollowToggle serves both states; only the button style and label
                    // tell following from not following.
                    if (user.isFollowing) {
                        OutlinedButton(onFollowToggle, Modifier.fillMaxWidth(), shape = RoundedCornerShape(28.dp)) { Text("Following") }
                    } else {
                        GradientButton("Follow", onFollowToggle, Modifier.fillMaxWidth())
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onBlockToggle, modifier = Modifier.weight(1f)) { Text(if (user.isBlocked == true) "Unblock" else "Block") }
                    TextButton(onReport, modifier = Modifier.weight(1f)) { Text("Report") }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun Stat(value: String, label: String) {
    // One counter: value stacked over label, both centered.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = VistaroCrimson, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = VistaroMuted, fontSize = 12.sp)
    }
}

/**
 * Square post thumbnail for the grid, made 1:1 by aspectRatio so its height matches the column
 * width.
 */
@Composable
internal fun ProfileTile(post: Post, onClick: () -> Unit) {
    val frame = post.frame
    // Prefers the thumbnail and falls back to the full image URL when thumbUrl is null.
    val thumb = post.thumbUrl ?: post.imageUrl
    val base = Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp))
    // Posts with a frame get a 3dp border in the frame's colour, parsed from hex with
    // VistaroCrimson as the fallback. Unframed posts keep the plain clipped square.
    val ringed = if (frame != null)
        base.border(3.dp, parseHexColor(frame.color, VistaroCrimson), RoundedCornerShape(8.dp))
    else base
    Box(
        modifier = ringed.clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Text posts always show their caption on a gradient even if an image URL exists; image
        // posts without a usable URL fall back to the same look.
        if (post.type == "text" || thumb.isNullOrBlank()) {
            // The gradient is picked by post id, so a post keeps the same one across reloads: id
            // 10 gives 10 % 4 = 2, TealGradient.
            val g = listOf(BrandGradient, HeroGradient, TealGradient, GoldGradient)[(post.id % 4).toInt()]
            Box(Modifier.fillMaxSize().background(g), contentAlignment = Alignment.Center) {
                // Captions longer than five lines are cut with an ellipsis; a null caption leaves
                // the gradient empty.
                Text(
                    post.caption.orEmpty(),
                    modifier = Modifier.padding(8.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 5,
                )
            }
        } else {
            // Crop fills the whole square, trimming the image edges instead of letterboxing.
            AsyncImage(thumb, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        // Frame badge
        frame?.emoji?.takeIf { it.isNotBlank() }?.let {
            // The frame emoji sits top-right, separate from the border colour drawn above.
            Text(it, fontSize = 15.sp, modifier = Modifier.align(Alignment.TopEnd).padding(4.dp))
        }
        // Star count
        if (post.starCount > 0) {
            // The star badge appears only for a positive count; a translucent black pill keeps the
            // white count readable on any photo.
            Row(
                Modifier.align(Alignment.BottomEnd).padding(4.dp)
                    .background(Color(0x99000000), CircleShape)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Star, null, modifier = Modifier.size(11.dp), tint = VistaroYellow)
                Spacer(Modifier.width(2.dp))
                Text(post.starCount.toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Only "pending" and "rejected" get a status pill in the bottom-left corner; any other
        // value shows none.
        val pill = when (post.status) {
            "pending" -> "Pending" to Color(0xFFF57C00)
            "rejected" -> "Rejected" to Color(0xFFD32F2F)
            else -> null
        }
        pill?.let { (label, color) ->
            StatusPill(label, color, modifier = Modifier.align(Alignment.BottomStart).padding(4.dp))
        }
    }
}

/**
 * Confirmation dialog that collects a password and shows an error string pushed back by the
 * caller.
 */
@Composable
private fun DeleteAccountDialog(
    onDismiss: () -> Unit,
    onConfirm: (password: String, onError: (String) -> Unit) -> Unit,
) {
    // Remembered inside the dialog, so the typed password and error are dropped when the caller
    // stops composing it and start empty the next time it opens.
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Pressing Delete first clears the old error, then passes onConfirm a callback that sets it,
    // so only the latest attempt's failure is shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Your profile, photos and stars are removed for good. " +
                        "Invoice numbers you used stay blocked. Type your password to confirm.",
                )
                // PasswordVisualTransformation masks the characters on screen only; the state
                // still holds the plain text passed to onConfirm.
                OutlinedTextField(
                    value = password, onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shown below the field only while an error is set.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                error = null
                onConfirm(password) { e -> error = e }
            }) { Text("Delete") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}
