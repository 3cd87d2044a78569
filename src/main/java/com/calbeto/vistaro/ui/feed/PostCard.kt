/*
 * Draws one feed post as a card, plus the delete and block confirmation dialogs tied to it.
 * PostCard keeps per-card UI state: the overflow-menu flag, two confirmation flags, and the burst
 * flag with its animated scale. It hands all of that state to PostCardContent, which draws inside
 * SoftCard. The dialogs are composed outside the card and appear whenever their flag is true.
 * TextPanel paints a caption-only post on a frame gradient or heroGradient. StarButton shows the
 * starred state and plays a pop animation when that state changes.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.common.parseHexColor
import com.calbeto.vistaro.ui.theme.VistaroPurple
import com.calbeto.vistaro.ui.theme.heroGradient
import com.calbeto.vistaro.ui.theme.vistaroCrimson
import com.calbeto.vistaro.ui.theme.vistaroGold
import com.calbeto.vistaro.ui.theme.vistaroMuted
import kotlinx.coroutines.delay

@Composable
fun PostCard(
    post: Post,
    onStar: () -> Unit,
    onShare: () -> Unit,
    onOpen: () -> Unit,
    onOpenOwner: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onOpenCommunity: ((Long) -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    onBlock: (() -> Unit)? = null
) {
    val owner = post.owner
    // A post counts as text if its type is "text" or it has no usable image, so type "photo" with
    // imageUrl "" is drawn as text; this also picks the delete dialog's wording.
    val isText = post.type == "text" || post.imageUrl.isNullOrBlank()
    // These remembered flags last across recompositions of this card but reset once the card
    // leaves composition, for example when scrolled out of a lazy list.
    val menuOpen = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    // The overflow button appears only when at least one of delete, report or block is supplied. A
    // card with none of them shows no overflow button.
    val hasOwnerActions = onDelete != null || onReport != null || onBlock != null

    // Star burst: shown briefly when you give a star by double-tapping the media.
    val burst = remember { mutableStateOf(false) }
    // Scale runs 0 to 1 with a bouncy spring (damping 0.45), so it overshoots on the way in. The
    // star's alpha follows the scale, capped at 1, so it fades while shrinking back
    // out.
    val starScale = animateFloatAsState(
        targetValue = if (burst.value) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.45f),
        label = "starBurst"
    )
    // Keyed on the flag, so flipping it to true starts a 700 ms timer that clears it again, and
    // the spring then drops starScale back toward 0. Setting true while already true leaves the
    // key unchanged, so the timer is not restarted.
    LaunchedEffect(burst.value) {
        if (burst.value) {
            delay(700)
            burst.value = false
        }
    }

    SoftCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // Arguments are positional, so they must stay in PostCardContent's parameter order;
        // swapping two lambdas of the same type, such as onStar and onOpen, would still compile.
        PostCardContent(post, onOpenCommunity, isText, onStar, onOpen, onOpenOwner, hasOwnerActions, owner, menuOpen, onDelete, onReport, onBlock, confirmDelete, confirmBlock, burst, starScale, onShare)
    }

    // Confirm before deleting
    if (confirmDelete.value) {
        // Confirm clears the flag before calling onDelete, so the dialog closes either way; with a
        // null onDelete, the ?.invoke() does nothing beyond that.
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete this post?") },
            text = {
                Text(
                    if (isText) "The post is removed and your post slot is freed."
                    else "The picture is removed and your post slot is freed. The invoice number stays used, so it cannot be posted again."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    onDelete?.invoke()
                }) { Text("DELETE", fontWeight = FontWeight.ExtraBold, color = vistaroCrimson) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") }
            }
        )
    }

    // Confirm before blocking
    if (confirmBlock.value) {
        // The title falls back to "this person" when either owner or its displayName is null.
        AlertDialog(
            onDismissRequest = { confirmBlock.value = false },
            title = { Text("Block ${owner?.displayName ?: "this person"}?") },
            text = { Text("Their posts, activity and messages won't appear on either side. An admin is told and can remove your post copies.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmBlock.value = false
                    onBlock?.invoke()
                }) { Text("BLOCK", fontWeight = FontWeight.ExtraBold, color = vistaroCrimson) }
            },
            dismissButton = {
                TextButton(onClick = { confirmBlock.value = false }) { Text("Cancel") }
            }
        )
    }
}

/** A post shared as words — no picture. Drawn on the framed colour the writer picked
 *  (or the brand gradient). */
@Composable
internal fun TextPanel(post: Post, onOpen: () -> Unit) {
    // A frame gives a two-stop linear gradient from color to color2, with vistaroCrimson and
    // VistaroPurple passed as parseHexColor's second arguments; without a frame, heroGradient is
    // used.
    val f = post.frame
    val bg: Brush = if (f != null) {
        Brush.linearGradient(
            listOf(
                com.calbeto.vistaro.ui.common.parseHexColor(f.color, vistaroCrimson),
                com.calbeto.vistaro.ui.common.parseHexColor(f.color2, VistaroPurple)
            )
        )
    } else {
        heroGradient
    }
    val shape = RoundedCornerShape(22.dp)
    // Modifier order matters here. The first padding is a margin outside the rounded fill. clip
    // comes before clickable, so the ripple stays inside the corners. heightIn follows the inner
    // 20 dp padding, so the coloured area is at least 160 dp tall.
    Column(
        modifier = Modifier
            .padding(horizontal = 10.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(bg, shape)
            .clickable { onOpen() }
            .padding(20.dp)
            .heightIn(min = 120.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (f != null) {
            // trim removes the leading space when emoji is null, so a frame with text "Gold" and
            // no emoji shows "Gold", not " Gold".
            Text(
                text = "${f.emoji ?: ""} ${f.text}".trim(),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        // A null caption renders as empty text, so the panel still keeps its minimum height.
        Text(
            text = post.caption ?: "",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 28.sp
        )
    }
}

/**
 * The give-a-star control in Vistaro's gold. Inactive it is a hollow outline on a clear
 * circle; active it fills gold on a warm halo. A burst-scale plays only when [starred]
 * changes after the first composition, never on a post's initial load.
 */
@Composable
fun StarButton(starred: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The scale rests at 1; only the starring animation moves it away, and that animation ends
    // back at 1.
    val scale = remember { Animatable(1f) }
    // Skip the first composition so the burst doesn't play on load.
    val first = remember { mutableStateOf(true) }
    // The effect restarts on every change of starred, which cancels any animation still running.
    // Only a change to true pops the icon: up to 1.5 over 110 ms, then a default spring back to 1.
    // Unstarring changes the icon and tint without animation.
    LaunchedEffect(starred) {
        if (first.value) { first.value = false; return@LaunchedEffect }
        if (starred) {
            scale.animateTo(1.5f, tween(110))
            scale.animateTo(1f, spring())
        }
    }
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(if (starred) Color(0x31FFC53D) else Color.Transparent, CircleShape)
            .clickable(onClick = onClick)
    ) {
        // The description follows the state, so screen readers announce the action the next tap
        // performs.
        Icon(
            imageVector = if (starred) Icons.Filled.Star else Icons.Outlined.StarBorder,
            contentDescription = if (starred) "Take back your star" else "Give a star",
            tint = if (starred) vistaroGold else vistaroMuted,
            modifier = Modifier
                .size(30.dp)
                .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
        )
    }
}
