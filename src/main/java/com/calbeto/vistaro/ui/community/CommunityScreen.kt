/*
 * Composes the page for one community. It has a header with mute, share and manage actions, and
 * under it a loading, error or info state; approved communities instead get a chip row that
 * switches between posts, chat and contests panes. CommunityViewModel holds all the page state:
 * the composables read its fields and call its methods, and navigation leaves only through the
 * callback parameters. Side effects are keyed. The community loads when the id changes, posts
 * reload when the shared Graph.feedVersion moves, snackbar messages are shown and then cleared,
 * and chat is polled while its pane is open for an active member. Reports on posts and chat
 * messages share one dialog, driven by a ReportTarget held in screen state.
 */
package com.calbeto.vistaro.ui.community

import android.content.Context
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import com.calbeto.vistaro.data.model.ChatMessage
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.Contest
import com.calbeto.vistaro.data.model.Offer
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.common.ChipRow
import com.calbeto.vistaro.ui.common.EmptyState
import com.calbeto.vistaro.ui.common.GradientButton
import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.MessageBox
import com.calbeto.vistaro.ui.common.ReportDialog
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.common.StatusPill
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.ui.contest.ContestCard
import com.calbeto.vistaro.ui.feed.PostCard
import com.calbeto.vistaro.ui.offers.OfferCard
import com.calbeto.vistaro.ui.theme.brandGradient
import com.calbeto.vistaro.ui.theme.coverBrush
import com.calbeto.vistaro.ui.theme.VistaroCrimson
import com.calbeto.vistaro.ui.theme.VistaroInk
import com.calbeto.vistaro.ui.theme.VistaroMuted
import com.calbeto.vistaro.ui.theme.VistaroTeal
import com.calbeto.vistaro.util.Links
import com.calbeto.vistaro.util.shareText
import com.calbeto.vistaro.util.timeAgo
import kotlinx.coroutines.delay

/** Community page with its info card, posts, chat and contests. */
@Composable
fun CommunityScreen(
    communityId: Long,
    onBack: () -> Unit,
    onOpenPost: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
    onOpenContest: (Long) -> Unit,
    onManage: (Long) -> Unit,
    onOpenFollowers: (Long) -> Unit,
    onNewPost: (Long) -> Unit,
    onNewTextPost: (Long) -> Unit,
    onNewContest: (Long) -> Unit,
    onOpenOffer: (Long) -> Unit,
    onNewOffer: (Long) -> Unit,
    vm: CommunityViewModel = viewModel()
) {
    // Kept at screen level so the share button can hand the text to context.shareText.
    val context = LocalContext.current
    // Graph.feedVersion is observed as Compose state, so any change elsewhere in the app
    // recomposes this screen and restarts the keyed effect below.
    val feedVersion by Graph.feedVersion.collectAsState()
    // Seeded with the version seen on entry, so a screen that opens at version 3 stores 3 and does
    // not reload on its first effect run; only a later move to 4 counts as a change.
    var lastVersion by remember { mutableStateOf(feedVersion) }
    // Remembered so the same snackbar queue survives recompositions; the message effect and the
    // SnackbarHost at the bottom both use it.
    val host = remember { SnackbarHostState() }

    // True while the dropdown under the floating add button is open; each menu item sets it back
    // to false before navigating.
    var plusMenu by remember { mutableStateOf(false) }
    // A non-null target opens the ReportDialog at the end of this function, and clearing it closes
    // the dialog.
    var reporting by remember { mutableStateOf<ReportTarget?>(null) }

    // Keyed on communityId, so opening the screen or switching to another id triggers a load,
    // while plain recompositions do not.
    LaunchedEffect(communityId) { vm.load(communityId) }

    // Reload the feed whenever the shared feed version changes.
    LaunchedEffect(feedVersion) {
        // LaunchedEffect also runs once on the first composition; this comparison makes that run a
        // no-op because lastVersion was seeded with the same value.
        if (feedVersion != lastVersion) {
            lastVersion = feedVersion
            // Posts are refetched only when the view model reports the community can be seen, so a
            // feed change never loads posts for a community the user cannot open.
            if (vm.canSee()) vm.loadPosts(true)
        }
    }

    // Keyed on the message value, so each new message restarts this effect.
    LaunchedEffect(vm.message) {
        // showSnackbar suspends until the snackbar goes away, and only then is the message
        // cleared; the key passes through null, so a later message with the same text still fires
        // again.
        vm.message?.let { host.showSnackbar(it); vm.clearMessage() }
    }

    // Chat is a polled conversation, refreshed while it is on screen.
    val myStatus = vm.community?.myStatus
    // A change in either key cancels the running coroutine and ends the loop, for example when the
    // user switches to Posts or leaves the community; leaving the composition cancels it too.
    LaunchedEffect(vm.pane, myStatus) {
        // Polling runs only for active members on the Chat pane, the same condition ChatPane uses
        // to show the conversation.
        if (vm.pane == CommunityPane.Chat && myStatus == "active") {
            while (true) {
                vm.loadChat()
                // Sets the four second gap between polls and is also the suspension point where
                // cancellation stops the loop.
                delay(4_000)
            }
        }
    }

    // Read once into a local so the smart cast after the null checks below holds for the whole
    // branch.
    val c = vm.community
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            // Falls back to a generic title while the community has not loaded yet.
            VistaroHeader(c?.name ?: "Community", onBack) {
                // Mute is offered only to active members of an approved community; for anyone else
                // the header shows no bell.
                c?.takeIf { it.status == "approved" && it.myStatus == "active" }?.let {
                    IconButton(onClick = { vm.toggleMute() }) { MuteIcon(vm) }
                }
                // Share is available to anyone viewing an approved community; the text carries the
                // community name and its link from Links.community.
                c?.takeIf { it.status == "approved" }?.let { community ->
                    IconButton(
                        onClick = {
                            context.shareText(
                                Links.withDownload("Join ${community.name} on VISTARO: ${Links.community(community.id)}")
                            )
                        }) { ShareIcon() }
                }
                // isAdmin is a nullable Boolean, so comparing with true treats null the same as
                // false and hides the manage button.
                c?.takeIf { it.isAdmin == true }?.let { community ->
                    IconButton(onClick = { onManage(community.id) }) { ManageIcon() }
                }
            }
            when {
                // The order of these cases matters: the spinner shows only while nothing is
                // loaded, so a reload after a successful load keeps the old content on screen
                // instead of blanking it.
                c == null && vm.loading -> LoadingBox()
                // The retry button calls load again with the same id, the same call the first
                // effect makes.
                c == null -> MessageBox("This community is not available.", "Try again", { vm.load(communityId) })
                // A community that is not approved shows only its info card, which explains the
                // status; no panes, chips or add button appear.
                c.status != "approved" -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    item {
                        // The primary and secondary callbacks receive empty lambdas here; the
                        // card's own buttons call join and leave on the model directly.
                        InfoCard(
                            community = c,
                            model = vm,
                            onPrimary = {},
                            onSecondary = {},
                            onOpenFollowers = onOpenFollowers
                        )
                    }
                }
                else -> {
                    // One chip per CommunityPane entry, in the enum's declared order, with the
                    // view model's pane as the selection.
                    ChipRow(
                        items = CommunityPane.entries,
                        selected = vm.pane,
                        label = { it.label },
                        onSelect = { vm.selectPane(it) }
                    )

                    // weight(1f) gives the pane all the height left under the header and chips,
                    // which lets the add button align to the bottom of the visible area.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // Exactly one pane is composed at a time, so switching panes removes the
                        // others from composition, along with their remembered state and effects.
                        when (vm.pane) {
                            CommunityPane.Posts -> PostsPane(
                                community = c,
                                model = vm,
                                onOpenPost = onOpenPost,
                                onOpenProfile = onOpenProfile,
                                onOpenOffer = onOpenOffer,
                                onNewOffer = onNewOffer,
                                onOpenFollowers = onOpenFollowers,
                                onReport = { reporting = ReportTarget.OfPost(it) }
                            )
                            CommunityPane.Chat -> ChatPane(
                                model = vm,
                                onOpenProfile = onOpenProfile,
                                onReport = { reporting = ReportTarget.OfMessage(it) }
                            )
                            CommunityPane.Contests -> ContestsPane(
                                community = c,
                                model = vm,
                                onOpenContest = onOpenContest,
                                onNewContest = onNewContest
                            )
                        }

                        // The add button appears only on the Posts pane and only when canPost is
                        // true; a null value hides it.
                        if (vm.pane == CommunityPane.Posts && c.canPost == true) {
                            Box(
                                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
                            ) {
                                // Tapping opens the menu rather than navigating, because it offers
                                // more than one kind of new item.
                                FloatingActionButton(
                                    onClick = { plusMenu = true },
                                    shape = CircleShape,
                                    containerColor = VistaroCrimson,
                                    contentColor = Color.White
                                ) { AddIcon() }
                                // Declared in the same Box as the button so the menu anchors to
                                // it.
                                DropdownMenu(
                                    expanded = plusMenu,
                                    onDismissRequest = { plusMenu = false }
                                ) {
                                    // Each item closes the menu first, so it is not still open
                                    // when the user comes back from the editor.
                                    DropdownMenuItem(
                                        text = {
                                            NewPostLabel()
                                        },
                                        onClick = { plusMenu = false; onNewPost(c.id) }
                                    )
                                    DropdownMenuItem(
                                        text = {
                                            NewTextPostLabel()
                                        },
                                        onClick = { plusMenu = false; onNewTextPost(c.id) }
                                    )
                                    // Offers can be created only by admins; other posters see just
                                    // the two post types.
                                    if (c.isAdmin == true) {
                                        DropdownMenuItem(
                                            text = {
                                                NewOfferLabel()
                                            },
                                            onClick = { plusMenu = false; onNewOffer(c.id) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Placed after the Column in the outer Box so snackbars draw on top of the content at the
        // bottom.
        SnackbarHost(hostState = host, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // The dialog title and the view model call are both chosen by the target's subtype; reporting
    // is set to null on submit and on dismiss, so the dialog closes either way.
    reporting?.let { target ->
        ReportDialog(
            title = if (target is ReportTarget.OfPost) "Report this post"
            else "Report this message",
            onSubmit = { reason, details ->
                when (target) {
                    is ReportTarget.OfPost -> vm.reportPost(target.post, reason, details)
                    is ReportTarget.OfMessage -> vm.reportChat(target.message, reason, details)
                }
                reporting = null
            },
            onDismiss = { reporting = null }
        )
    }
}

/**
 * Renders the community card: a cover with the logo over its lower edge, then the name, owner
 * line, follower link, description and a block chosen by community status and then by the user's
 * membership. Its join and leave buttons call the model directly.
 */
@Composable
internal fun InfoCard(
    community: Community,
    model: CommunityViewModel,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onOpenFollowers: (Long) -> Unit
) {
    SoftCard(modifier = Modifier.fillMaxWidth().padding(12.dp), radius = 26.dp) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // A gradient cover with the logo floating on its edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(coverBrush(community.id))
                    .height(96.dp)
            ) {
                // Two decorative circles drawn at fixed offsets over the cover; they carry no
                // data.
                Box(
                    modifier = Modifier
                        .offset(x = 240.dp, y = (-40).dp)
                        .size(140.dp)
                        .background(Color(0x22FFFFFF), CircleShape)
                )
                Box(
                    modifier = Modifier
                        .offset(x = 110.dp, y = 40.dp)
                        .size(80.dp)
                        .background(Color(0x18FFFFFF), CircleShape)
                )
                // roleLabel returns null for a missing or unknown role, so users without a role
                // get no pill.
                roleLabel(community.myRole)?.let {
                    StatusPill(
                        it,
                        VistaroTeal,
                        Modifier.align(Alignment.TopEnd).padding(12.dp)
                    )
                }
                // The 84dp logo disc sits at the bottom start of the cover and is pushed 36dp down
                // past it, so it overlaps the text column.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = 16.dp, y = 36.dp)
                        .size(84.dp)
                        .background(Color.White, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The avatar is 8dp smaller than the white disc, leaving a 4dp white ring
                    // around the logo.
                    Avatar(community.logoUrl, community.name, 76.dp)
                }
            }
            // The 46dp top padding clears the 36dp of logo that hangs below the cover and leaves a
            // 10dp gap before the name.
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 46.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    community.name,
                    style = MaterialTheme.typography.titleLarge,
                    color = VistaroInk
                )

                // Only non-blank parts are kept. A business "Shop" with no city shows just "Shop",
                // both parts show "Shop · Town", and with neither the line is skipped.
                val owner = listOfNotNull(
                    community.businessName?.takeIf { it.isNotBlank() },
                    community.city?.takeIf { it.isNotBlank() }
                )
                if (owner.isNotEmpty()) {
                    Text(
                        owner.joinToString(" · "),
                        color = VistaroMuted,
                        fontSize = 13.sp
                    )
                }

                // The follower count appears only for approved communities, and tapping it opens
                // the followers list for this id.
                if (community.status == "approved") {
                    val count = community.memberCount
                    // A count of 1 gets the singular form; every other count, including 0, gets
                    // the plural, as in "0 followers".
                    val label = if (count == 1) "1 follower" else "$count followers"
                    Text(
                        text = "$label  ›",
                        color = VistaroCrimson,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onOpenFollowers(community.id) }
                            .padding(vertical = 2.dp)
                    )
                }

                // A null description becomes empty, so the blank check below covers both null and
                // whitespace.
                val description = community.description.orEmpty()
                if (description.isNotBlank()) {
                    Text(description, color = VistaroInk)
                }

                // The fixed statuses get an explanation; any other value, approved included, falls
                // through to the membership actions.
                when (community.status) {
                    "pending" -> Text(
                        "This community is waiting for approval from our team. " +
                            "Members can open it as soon as it is approved. You will get a notification.",
                        color = MaterialTheme.colorScheme.primary
                    )
                    "rejected" -> Text(
                        "Our team did not approve this community" +
                            (community.rejectReason?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "."),
                        color = MaterialTheme.colorScheme.error
                    )
                    "closed" -> Text("This community is closed.", color = MaterialTheme.colorScheme.error)
                    else -> when {
                        // Active members see a leave button, except the owner, who gets no button
                        // at all.
                        community.myStatus == "active" -> {
                            if (community.myRole != "owner") {
                                OutlinedButton(
                                    onClick = { model.leave() },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(28.dp)
                                ) {
                                    LeaveLabel()
                                }
                            }
                        }
                        // A pending request shows only a hint, so the user cannot send it twice.
                        community.myStatus == "pending" ->
                            HintText("Your request was sent. The community admin will answer it.")
                        // Banned users get a message instead of a join button.
                        community.myStatus == "banned" ->
                            Text("You cannot join this community.", color = MaterialTheme.colorScheme.error)
                        else -> GradientButton(
                            text = if (community.joinMode == "request") "Ask to join"
                            else "Join this community",
                            onClick = { model.join() },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the posts list in this order: info card, an admin-only new offer entry, offers, an empty
 * notice, posts and a load-more row. The 96dp bottom padding leaves space under the last row,
 * where the floating add button sits.
 */
@Composable
private fun PostsPane(
    community: Community,
    model: CommunityViewModel,
    onOpenPost: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
    onOpenOffer: (Long) -> Unit,
    onNewOffer: (Long) -> Unit,
    onOpenFollowers: (Long) -> Unit,
    onReport: (Post) -> Unit
) {
    val context = LocalContext.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 96.dp)
    ) {
        item {
            // Each section is composed by calling Content on a helper object inside the lazy item
            // scope.
            with(PostsPaneInfoCardItem(community, model, onOpenFollowers)) { Content() }
        }

        // Only admins get the new offer entry at the top of the list.
        if (community.isAdmin == true) {
            item {
                with(PostsPaneOfferButtonItem(onNewOffer, community)) { Content() }
            }
        }

        // Offer keys get an "offer-" prefix because posts in the same list are keyed by their raw
        // id; lazy keys must be unique across the list, so offer 5 and post 5 would otherwise
        // clash.
        items(model.offers, key = { "offer-${it.id}" }) { offer ->
            OfferRow(offer, onOpenOffer)
        }

        // The empty notice waits until loading has finished, so it does not flash before the first
        // page arrives.
        if (model.posts.isEmpty() && !model.postsLoading) {
            item {
                with(PostsPaneEmptyStateItem(community)) { Content() }
            }
        }

        // Keyed by post id, so rows keep their state when posts are added or removed above them.
        items(model.posts, key = { it.id }) { post ->
            PostRow(
                post = post,
                model = model,
                context = context,
                onOpenPost = onOpenPost,
                onOpenProfile = onOpenProfile,
                onReport = onReport
            )
        }

        // The load-more row appears only while the model reports more posts to fetch.
        if (model.postsMore) {
            item {
                with(PostsPaneLoadMoreItem(model)) { Content() }
            }
        }
    }
}

/**
 * Shows the chat list and a composer for active members, and a join prompt for everyone else.
 */
@Composable
private fun ChatPane(
    model: CommunityViewModel,
    onOpenProfile: (Long) -> Unit,
    onReport: (ChatMessage) -> Unit
) {
    val community = model.community
    // The early return means non-members get no list and no composer; this matches the condition
    // that starts polling in the screen.
    if (community?.myStatus != "active") {
        MessageBox("Join this community to chat with its members.")
        return
    }

    val listState = rememberLazyListState()
    // Keyed on the message count, so every change from polling, sending or deleting scrolls to the
    // newest message; with 12 messages it scrolls to index 11.
    LaunchedEffect(model.chat.size) {
        // The emptiness check avoids scrolling to index -1 when there are no messages.
        if (model.chat.isNotEmpty()) listState.scrollToItem(model.chat.size - 1)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The hello notice shows only while the list has no messages.
            if (model.chat.isEmpty()) {
                item { EmptyChatNotice() }
            }
            items(model.chat, key = { it.id }) { message ->
                ChatBubble(message, model, onOpenProfile, onReport)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The draft lives on the view model, not in remembered state, so sendChat can read and
            // clear it.
            OutlinedTextField(
                value = model.chatDraft,
                onValueChange = { model.chatDraft = it.take(500) },
                modifier = Modifier.weight(1f),
                placeholder = {
                    DraftPlaceholder()
                },
                shape = RoundedCornerShape(28.dp)
            )
            Spacer(Modifier.width(8.dp))
            // The button is disabled while a send is in progress or the draft is blank, so a
            // double tap cannot send twice; the background also switches between gradient and grey
            // to show this.
            val ready = !model.chatSending && model.chatDraft.isNotBlank()
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (ready) brandGradient else SolidColor(Color(0xFFCFC3D6)), CircleShape)
                    .clickable(enabled = ready) { model.sendChat() },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = Color.White)
            }
        }
    }
}

/**
 * Draws one chat message, with the user's own messages on the right in the brand gradient and
 * others on the left with the sender's name. A tap opens a menu of actions for that message.
 */
@Composable
private fun ChatBubble(
    message: ChatMessage,
    model: CommunityViewModel,
    onOpenProfile: (Long) -> Unit,
    onReport: (ChatMessage) -> Unit
) {
    // Each bubble remembers its own menu flag; because chat items are keyed by id, the flag stays
    // with its message as the list changes.
    var menu by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box {
            // The small 5dp corner on the bottom-end or bottom-start side points the bubble toward
            // its sender's side.
            val shape = if (message.mine)
                RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomStart = 20.dp, bottomEnd = 5.dp)
            else RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomStart = 5.dp, bottomEnd = 20.dp)
            // widthIn caps long messages at 300dp so they wrap instead of spanning the row.
            Column(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(shape)
                    .background(if (message.mine) brandGradient else SolidColor(Color.White), shape)
                    .clickable { menu = true }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                if (!message.mine) {
                    Text(message.user.displayName, color = VistaroCrimson, fontWeight = FontWeight.ExtraBold, fontSize = 12.sp)
                }
                Text(message.body, color = if (message.mine) Color.White else VistaroInk)
                Text(
                    message.createdAt.timeAgo(),
                    color = if (message.mine) Color.White.copy(alpha = 0.8f) else VistaroMuted,
                    fontSize = 10.sp
                )
            }

            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Profile, report and block are offered only on other people's messages.
                if (!message.mine) {
                    DropdownMenuItem(text = { ViewProfileLabel() }, onClick = { menu = false; onOpenProfile(message.user.id) })
                    DropdownMenuItem(text = { ReportLabel() }, onClick = { menu = false; onReport(message) })
                    // blockUser gets both the id and the display name, the same name the menu
                    // label shows.
                    DropdownMenuItem(text = { BlockUserLabel(message) }, onClick = { menu = false; model.blockUser(message.user.id, message.user.displayName) })
                }
                // Delete depends only on the message's canDelete flag, not on whether the message
                // is the user's own.
                if (message.canDelete) {
                    DropdownMenuItem(text = { DeleteLabel() }, onClick = { menu = false; model.deleteChat(message) })
                }
            }
        }
    }
}

/**
 * Lists contests, with a new-contest button for admins. Because this pane leaves composition when
 * another tab is picked, its load effect runs each time it is shown.
 */
@Composable
private fun ContestsPane(
    community: Community,
    model: CommunityViewModel,
    onOpenContest: (Long) -> Unit,
    onNewContest: (Long) -> Unit
) {
    // The emptiness check skips the fetch when contests are already held, so only the first visit
    // loads; a community with no contests is asked again on each visit.
    LaunchedEffect(community.id) { if (model.contests.isEmpty()) model.loadContests() }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp)
    ) {
        if (community.isAdmin == true) {
            item {
                NewContestButton(community, onNewContest)
            }
        }

        // As with posts, the empty notice waits until loading has finished.
        if (model.contests.isEmpty() && !model.contestsLoading) {
            item {
                NoContestsNotice()
            }
        }

        items(model.contests, key = { it.id }) { contest ->
            ContestRow(contest, onOpenContest)
        }
    }
}

// ---- Small pieces of the screen above ----

/** A crossed bell while new-post alerts for this community are muted. */
@Composable
private fun MuteIcon(vm: CommunityViewModel) {
    // The content description names the action a tap will take, so the muted state reads as
    // "Unmute".
    if (vm.isMuted) Icon(Icons.Filled.NotificationsOff, "Unmute", tint = VistaroInk)
    else Icon(Icons.Filled.Notifications, "Mute", tint = VistaroInk)
}

@Composable
private fun ShareIcon() = Icon(Icons.Filled.Share, "Share", tint = VistaroInk)

@Composable
private fun ManageIcon() = Icon(Icons.Filled.Settings, "Manage", tint = VistaroInk)

@Composable
private fun AddIcon() = Icon(Icons.Filled.Add, "New post")

@Composable
private fun NewPostLabel() = Text("Photo post")

@Composable
private fun NewTextPostLabel() = Text("Text post")

@Composable
private fun NewOfferLabel() = Text("Offer")

@Composable
private fun LeaveLabel() = Text("Leave community")

/** The name shown for a member role, or null when there is none. */
internal fun roleLabel(role: String?): String? = when (role) {
    "owner" -> "Owner"
    "admin" -> "Admin"
    "member" -> "Member"
    else -> null
}

/**
 * Wraps the open callback with this offer so the card's click reports the offer to the caller.
 */
@Composable
private fun OfferRow(offer: Offer, onOpenOffer: (Long) -> Unit) =
    OfferCard(offer, onClick = PostsPaneOpenOfferAction(onOpenOffer, offer))

/** Delete is offered on own posts and to admins; report and block only on other people's posts. */
@Composable
private fun PostRow(
    post: Post,
    model: CommunityViewModel,
    context: Context,
    onOpenPost: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
    onReport: (Post) -> Unit
) {
    // A null handler tells PostCard to leave that action out: delete needs the user's own post or
    // canManage true, while report and block appear only on other people's posts.
    PostCard(
        post = post,
        onStar = PostsPaneStarPostAction(model, post),
        onShare = PostsPaneSharePostAction(model, post, context),
        onOpen = PostsPaneOpenPostAction(onOpenPost, post),
        onOpenOwner = PostsPaneOpenProfileAction(post, onOpenProfile),
        onDelete = if (post.isMine || post.canManage == true) PostsPaneDeletePostAction(model, post) else null,
        onReport = if (post.isMine) null else PostsPaneReportPostAction(onReport, post),
        onBlock = if (post.isMine) null else PostsPaneBlockOwnerAction(model, post)
    )
}

@Composable
private fun EmptyChatNotice() = EmptyState("No messages yet. Say hello!")

@Composable
private fun DraftPlaceholder() = Text("Message")

@Composable
private fun ViewProfileLabel() = Text("View profile")

@Composable
private fun ReportLabel() = Text("Report")

/**
 * The block label includes the sender's display name so the user sees who will be blocked.
 */
@Composable
private fun BlockUserLabel(message: ChatMessage) = Text("Block ${message.user.displayName}")

@Composable
private fun DeleteLabel() = Text("Delete")

@Composable
private fun NewContestButton(community: Community, onNewContest: (Long) -> Unit) {
    // The callback receives the community id so the contest editor knows where to create the
    // contest.
    OutlinedButton(
        onClick = { onNewContest(community.id) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp),
        shape = RoundedCornerShape(28.dp)
    ) {
        // The icon has no content description because the text next to it already says what the
        // button does.
        Icon(Icons.Filled.EmojiEvents, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("New contest")
    }
}

@Composable
private fun NoContestsNotice() = EmptyState("No contests in this community yet.")

/**
 * Passes a click action built from this contest so the card opens it through the caller's
 * callback.
 */
@Composable
private fun ContestRow(contest: Contest, onOpenContest: (Long) -> Unit) =
    ContestCard(contest, onClick = ContestOpenAction(onOpenContest, contest))
