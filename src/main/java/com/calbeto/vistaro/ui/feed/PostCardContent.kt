/*
 * Renders the body of one feed post card from a Post, an optional Owner and caller-owned state,
 * top to bottom: owner header with an optional overflow menu, community chip, photo or text panel,
 * moderation notices, caption, then the star and share row. The caller owns menuOpen,
 * confirmDelete, confirmBlock and burst as MutableState. This code sets menuOpen itself and passes
 * the others on to the menu builder and tap handler. burstScale is only read, by the star overlay
 * drawn over the photo. All taps reach the outside through the given callbacks.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.vistaro.data.model.Owner
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.ui.common.Avatar
import com.calbeto.vistaro.ui.common.FramedPhoto
import com.calbeto.vistaro.ui.theme.VistaroInk
import com.calbeto.vistaro.ui.theme.VistaroMuted
import com.calbeto.vistaro.ui.theme.VistaroTint
import com.calbeto.vistaro.util.timeAgo

/**
 * The body of a [PostCard]: owner header with overflow menu, community chip,
 * photo or text panel, moderation status, caption and the star/share actions.
 */
@Composable
fun PostCardContent(post: Post, onCommunity: ((Long) -> Unit)?, isText: Boolean, onStar: () -> Unit, onOpen: () -> Unit, onOwner: () -> Unit, hasMenu: Boolean, owner: Owner?, menuOpen: MutableState<Boolean>, onDelete: (() -> Unit)?, onReport: (() -> Unit)?, onBlock: (() -> Unit)?, confirmDelete: MutableState<Boolean>, confirmBlock: MutableState<Boolean>, burst: MutableState<Boolean>, burstScale: State<Float>, onShare: () -> Unit) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 4.dp, top = 12.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the owner block take all width the menu button leaves, so the
                // button stays at the right edge. The whole block, avatar and names, is one tap
                // target for onOwner.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onOwner),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A missing owner or missing display name gives the avatar "?" as its name.
                    Avatar(owner?.photoUrl, owner?.displayName ?: "?", 44.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(text = owner?.displayName ?: "VISTARO member", color = VistaroInk, fontWeight = FontWeight.ExtraBold)
                        // listOfNotNull drops absent parts, so no stray separators appear. For
                        // example, username "ana", no store and timeAgo "2h" give "@ana · 2h". An
                        // empty timeAgo result is turned into null so it is dropped too.
                        Text(
                            text = listOfNotNull(
                                owner?.username?.let { "@$it" },
                                post.storeName,
                                timeAgo(post.createdAt).takeIf { it.isNotEmpty() },
                            ).joinToString(" · "),
                            color = VistaroMuted,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                }
                // The menu exists only when hasMenu is true. Tapping the button sets the hoisted
                // menuOpen, and dismissing the menu clears it.
                if (hasMenu) {
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { menuOpen.value = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "More")
                        }
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                            // postCardMenuContent returns a function, which is applied here to the
                            // DropdownMenu's column scope. It gets the three optional actions
                            // together with menuOpen and both confirmation states.
                            postCardMenuContent(onDelete, onReport, onBlock, menuOpen, confirmDelete, confirmBlock)(this)
                        }
                    }
                }
            }
            // Community chip
            val community = post.community
            // The chip is drawn only for posts with a community. The padding before background is
            // the outer margin and the padding after it is the pill's inner spacing. The click is
            // disabled when onCommunity is null. The remembered lambda is rebuilt only when
            // onCommunity or community changes.
            if (community != null) {
                Text(
                    text = "in ${community.name}",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .padding(start = 12.dp, end = 12.dp, bottom = 8.dp)
                        .background(VistaroTint, RoundedCornerShape(50))
                        .clickable(enabled = onCommunity != null, onClick = remember(onCommunity, community) {
                            { if (onCommunity != null) onCommunity.invoke(community.id) }
                        })
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
            // The post
            if (!isText) {
                // Width over height, with 1.0 (square) when either size is zero or negative. It is
                // then clamped to 0.8–1.5: 1200×1600 gives 0.75, which becomes 0.8, and 3000×1000
                // gives 3.0, which becomes 1.5.
                val ratio = if (post.width > 0 && post.height > 0) post.width.toFloat() / post.height else 1.0f
                FramedPhoto(
                    model = post.imageUrl,
                    frame = post.frame,
                    aspectRatio = ratio.coerceIn(0.8f, 1.5f),
                    modifier = Modifier
                        .padding(horizontal = 10.dp)
                        .pointerInput(post.id, post.starred, remember(post, onStar, onOpen) {
                            // pointerInput restarts its gesture handling when post.id,
                            // post.starred or the remembered handler changes. The handler is
                            // rebuilt on a new post, onStar or onOpen, but not on a new burst
                            // state.
                            PostCardTapHandler(post, onStar, burst, onOpen)
                        }),
                    content = postCardBurstStar(burstScale),
                    contentDescription = post.caption ?: "Purchase photo",
                )
            } else {
                // Text posts use TextPanel, which gets onOpen, instead of the framed photo.
                TextPanel(post, onOpen)
            }
            // A "pending" status adds an approval notice inside a tinted rounded box.
            if (post.status == "pending") {
                Text(
                    text = "Waiting for approval. It will appear in the feed once it is approved.",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .background(VistaroTint, RoundedCornerShape(14.dp))
                        .padding(10.dp),
                )
            }
            if (post.status == "rejected") {
                // A blank reason counts as none: "Not approved." versus, for a reason "Blurry",
                // "Not approved: Blurry".
                val reason = post.rejectReason?.takeIf { it.isNotBlank() }
                Text(
                    text = "Not approved${if (reason != null) { ": $reason" } else { "." }}",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                )
            }

            // Caption (only for photo posts)
            val caption = post.caption ?: ""
            // A null caption becomes "", so the caption shows only for photo posts whose caption
            // has non-blank text.
            if (!isText && caption.isNotBlank()) {
                Text(
                    text = caption,
                    color = VistaroInk,
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 0.dp),
                )
            }

            // Actions
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, end = 4.dp, top = 4.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // StarButton gets the same onStar callback the photo tap handler receives.
                StarButton(post.starred, onStar)
                // Only a count of exactly 1 is singular: 1 gives "1 star", while 0 gives "0
                // stars".
                Text(
                    text = "${post.starCount} ${if (post.starCount == 1) "star" else "stars"}",
                    color = VistaroInk,
                    fontWeight = FontWeight.ExtraBold,
                )
                // The weighted spacer pushes the share button to the row's right end.
                Spacer(Modifier.weight(1.0f))
                // Sharing is offered only when status is null or "live". Pending, rejected or any
                // other status hides the button.
                if (post.status == null || post.status == "live") {
                    IconButton(onClick = onShare) {
                        Icon(Icons.Filled.Share, contentDescription = "Share")
                    }
                }
            }
        }
}
