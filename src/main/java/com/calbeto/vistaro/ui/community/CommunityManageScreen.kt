/*
 * Builds the community management screen. On entry it asks the view model to load the community,
 * then draws one scrolling list from view-model state: contests, shareable contests, paged
 * members, promoters, frames and settings. Taps go back to view-model actions or to the navigation
 * callbacks. Any message the view model sets is shown once in a snackbar and then cleared, and a
 * system photo picker passes the chosen image to the view model as the new logo.
 */
package com.calbeto.vistaro.ui.community

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.lifecycle.viewmodel.compose.viewModel

import com.calbeto.vistaro.data.model.Member
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.VistaroHeader

@Composable
fun CommunityManageScreen(
    communityId: Long,
    onBack: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    onOpenContest: (Long) -> Unit,
    onNewContest: (Long) -> Unit,
    viewModel: CommunityManageViewModel = viewModel(),
) {
    val context = LocalContext.current
    val snack = remember { SnackbarHostState() }
    // Keyed on communityId, so the load runs once per id rather than on every recomposition, and
    // runs again if the screen is reused for another community.
    LaunchedEffect(communityId) { viewModel.load(communityId) }
    // Keyed on the message, so each new text starts the effect again. Clearing it after the
    // snackbar finishes sets the key back to null, so an identical message set later still counts
    // as a change and is shown again.
    LaunchedEffect(viewModel.message) {
        viewModel.message?.let { snack.showSnackbar(it); viewModel.clearMessage() }
    }
    // The picker returns null when the user cancels, so changeLogo only runs for a real selection.
    // The context is read from the composition above and captured here.
    val logoPicker = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) viewModel.changeLogo(context, uri) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().imePadding()) {
            VistaroHeader("Manage community", onBack)
            val c = viewModel.community
            // With no community yet, only the header is drawn: a loading box while loading is
            // true, otherwise an empty body.
            if (c == null) {
                if (viewModel.loading) LoadingBox()
            } else {
                // weight(1f) lets the list fill the height left under the header inside the
                // Column, so the list scrolls instead of growing past the screen.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // ---- Contests ----
                    item {
                        ContestsSection(c, onNewContest)
                    }
                    val shareable = viewModel.shareable
                    // The caption and its rows are skipped together when nothing is shareable, so
                    // no empty heading appears.
                    if (shareable.isNotEmpty()) {
                        item { Text("Share to stories (tap to create a frame)", color = Color.Gray, style = MaterialTheme.typography.bodySmall) }
                        items(shareable, key = { it.id }) { ct ->
                            ManageRow(ct.title) { onOpenContest(ct.id) }
                        }
                    }

                    // ---- Members ----
                    item { with(MembersSection(viewModel, c)) { invoke() } }
                    if (viewModel.members.isEmpty()) item { Text("No members yet", color = Color.Gray, style = MaterialTheme.typography.bodySmall) }
                    // Keys must be unique across the whole LazyColumn. The "m", "p" and "f"
                    // prefixes keep a user who is both member and promoter apart, for example id 7
                    // gives "m7" and "p7".
                    items(viewModel.members.size, key = { "m" + viewModel.members[it].user.id }) {
                        CommunityManageMemberItem(viewModel.members, viewModel, c, onOpenProfile)(this, it)
                    }
                    // The button is shown only while membersMore is true, and each press asks the
                    // view model for the next page.
                    if (viewModel.membersMore) {
                        item { OutlinedButton({ viewModel.moreMembers() }, Modifier.fillMaxWidth()) { Text("Load more") } }
                    }

                    // ---- Promoters ----
                    item { Section("Promoters") }
                    // A null promoter page is treated as an empty list, so the section still shows
                    // its heading and the name row.
                    val promoters = viewModel.promoters?.items ?: emptyList()
                    items(promoters, key = { "p" + it.user.id }) { p ->
                        // Tapping a promoter row removes the promoter straight away.
                        ManageRow(p.user.displayName, sub = "@${p.user.username}", onClick = RemovePromoterAction(viewModel, p))
                    }
                    item {
                        PromoterNameRow(viewModel)
                    }

                    // ---- Frames & logo ----
                    item { Section("Frames") }
                    val frames = viewModel.frames
                    // Frames are keyed by frame id under the "f" prefix. Tapping a row hands that
                    // frame to DeleteFrameAction.
                    items(frames, key = { "f" + it.id }) { f ->
                        ManageRow(f.text, sub = f.emoji.orEmpty(), onClick = DeleteFrameAction(viewModel, f))
                    }
                    item { with(CommunityManageFrameFormItem(viewModel)) { Item() } }

                    // ---- Settings ----
                    item { with(CommunityManageCoverItem(logoPicker)) { Item() } }
                    item { with(CommunityManageDescriptionItem(viewModel)) { Item() } }
                    item { with(CommunityManageCategoryItem(viewModel)) { Item() } }
                    item {
                        Section("Join policy")
                        with(JoinModeChips(viewModel)) { invoke() }
                    }
                    item {
                        Section("Who can see posts")
                        with(VisibilityChips(viewModel)) { invoke() }
                    }
                    item {
                        Spacer(Modifier.height(4.dp))
                        with(SaveSettingsButton(viewModel)) { invoke() }
                    }
                }
            }
        }
        // Placed in the Box after the Column, the snackbar host is drawn over the bottom of the
        // list instead of taking layout space.
        SnackbarHost(snack, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Bold small title with top padding, used as the heading for each settings group.
 */
@Composable private fun Section(t: String) = Text(t, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))

/**
 * When onClick is null, the Surface is disabled and the row only displays text. The safe call
 * inside the lambda covers that same null case.
 */
@Composable
private fun ManageRow(title: String, sub: String = "", onClick: (() -> Unit)? = null) {
    androidx.compose.material3.Surface(
        onClick = { onClick?.invoke() }, enabled = onClick != null,
        shape = RoundedCornerShape(10.dp), color = Color(0xFFF6F6F6),
    ) {
        Column(Modifier.fillMaxWidth().padding(10.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // A blank subtitle is dropped, so the row shows the title alone.
            if (sub.isNotBlank()) Text(sub, color = Color.Gray, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    }
}

@Composable
internal fun MemberRow(m: Member, vm: CommunityManageViewModel, isOwner: Boolean, onOpenProfile: (Long) -> Unit) {
    // Menu open state is remembered separately for each row, so opening one member's menu leaves
    // the others closed.
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Avatar(m.user.photoUrl, m.user.displayName, size = 40.dp)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(m.user.displayName, fontWeight = FontWeight.SemiBold)
            // The role suffix is added only when the role is not "member" and roleLabel returns
            // non-null. Otherwise the line is just the handle, for example "@ana".
            Text("@${m.user.username}" + (roleLabel(m.role)?.takeIf { m.role != "member" }?.let { " · $it" } ?: ""), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
        // Status decides the controls. Pending rows get approve and decline, and banned rows get
        // unban. For any other status, owners get no controls and everyone else gets the overflow
        // menu.
        when (m.status) {
            "pending" -> {
                TextButton({ vm.memberAction(m, "approve") }) { Text("Approve") }
                TextButton({ vm.memberAction(m, "reject") }) { Text("Decline") }
            }
            "banned" -> TextButton({ vm.memberAction(m, "unban") }) { Text("Unban") }
            else -> if (m.role != "owner") {
                Box {
                    TextButton({ menu = true }) { Text("⋮") }
                    // Dismissing closes the menu, and each item also closes it before acting, so
                    // it never stays open after a choice.
                    DropdownMenu(menu, { menu = false }) {
                        DropdownMenuItem({ Text("Visit profile") }, { menu = false; onOpenProfile(m.user.id) })
                        DropdownMenuItem({ Text("Remove member") }, { menu = false; vm.memberAction(m, "remove") })
                        DropdownMenuItem({ Text("Ban") }, { menu = false; vm.memberAction(m, "ban") })
                        // Admin changes are offered only when isOwner is true. The single item
                        // toggles the current role: "admin" shows removal, and any other role
                        // shows promotion.
                        if (isOwner) {
                            if (m.role == "admin") DropdownMenuItem({ Text("Remove as admin") }, { menu = false; vm.memberAction(m, "remove_admin") })
                            else DropdownMenuItem({ Text("Make admin") }, { menu = false; vm.memberAction(m, "make_admin") })
                        }
                    }
                }
            }
        }
    }
}
