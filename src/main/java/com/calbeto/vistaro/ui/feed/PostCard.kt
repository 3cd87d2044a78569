package com.calbeto.vistaro.ui.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.common.parseHexColor
import com.calbeto.vistaro.ui.theme.heroGradient
import com.calbeto.vistaro.ui.theme.vistaroAccent
import com.calbeto.vistaro.ui.theme.vistaroGold
import com.calbeto.vistaro.ui.theme.vistaroMuted
import kotlinx.coroutines.delay

@Composable
fun PostCard(
    post: Post,
    onStar: () -> Unit,
    onShare: () -> Unit,
    onOpen: () -> Unit,
    onOwner: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onLike: ((Long) -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    onBlock: (() -> Unit)? = null
) {
    val owner = post.owner
    // A post of any type with a missing or blank imageUrl is drawn as a text panel, so the caption
    // still shows.
    val isText = post.type == "text" || post.imageUrl.isNullOrBlank()
    val detailOpen = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    // The overflow button appears only when at least one of delete, report or block is supplied. A
    // card with none of them shows just the fullscreen icon.
    val hasOwnerActions = onDelete != null || onReport != null || onBlock != null

    // Star burst: shown briefly when you give a star by double-tapping the media.
    val burst = remember { mutableStateOf(false) }
    // Scale runs 0 to 1 with a bouncy spring (damping 0.45), so it overshoots on the way in. The
    // icon's alpha is 0 at or below 0.8 scale, so the star vanishes early while shrinking back
    // out.
    val starScale by animateFloatAsState(
        targetValue = if (burst.value) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.45f),
        label = "starBurst"
    )
    // Keyed on burst.value, so this restarts only when the flag flips. A second double-tap within
    // the 700ms sets true to true, which changes nothing, so the burst is not extended.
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
        Column {
            // Owner row (+ delete / report buttons on your own or strangers' posts)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(12.dp)
            ) {
                // When the owner has no profile URL, the post's background colour is passed as the
                // fallback.
                Avatar(
                    url = owner?.profileUrl,
                    fallbackColor = post.backgroundColor,
                    size = 42,
                    modifier = Modifier.clickable { onOwner() }
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // A null owner shows "Someone" rather than an empty name.
                    Text(
                        text = owner?.name ?: "Someone",
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // When the country name is blank, only the coteri name shows, without a
                    // dangling separator.
                    val country = countryName(owner?.country)
                    Text(
                        text = if (country.isNotBlank()) "${post.coteriName} · $country" else post.coteriName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Full post view
                IconButton(onClick = onOpen) {
                    Icon(
                        Icons.Outlined.Fullscreen,
                        contentDescription = "View post",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (hasOwnerActions) {
                    Box {
                        IconButton(onClick = { detailOpen.value = true }) {
                            Icon(
                                Icons.Default.MoreVert,
                                contentDescription = "More",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Each item closes the menu first. Delete and block only raise a
                        // confirmation dialog, while report fires at once with no confirmation.
                        DropdownMenu(expanded = detailOpen.value, onDismissRequest = { detailOpen.value = false }) {
                            if (onDelete != null) {
                                DropdownMenuItem(
                                    text = { Text("Delete post") },
                                    onClick = {
                                        detailOpen.value = false
                                        confirmDelete.value = true
                                    }
                                )
                            }
                            if (onReport != null) {
                                DropdownMenuItem(
                                    text = { Text("Report post") },
                                    onClick = {
                                        detailOpen.value = false
                                        onReport()
                                    }
                                )
                            }
                            if (onBlock != null) {
                                DropdownMenuItem(
                                    text = { Text("Block ${owner?.displayName ?: "user"}") },
                                    onClick = {
                                        detailOpen.value = false
                                        confirmBlock.value = true
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // Media — an image, a text post rendered on its frame, or an embedded
            // YouTube short. A single tap opens the enlarged viewer; a double-tap
            // gives a star.
            Box(Modifier.fillMaxWidth()) {
                // Taken from imageUrl even for text posts. It only matters when isText is false,
                // and null means the URL is treated as a plain image.
                val videoId = youtubeVideoId(post.imageUrl)
                when {
                    // Text posts get a single tap only; double-tapping them gives no star.
                    isText -> Box(Modifier.clickable { onOpen() }) {
                        TextPanel(post = post, onOpen = onOpen)
                    }
                    // The double-tap star is on the wrapping box, and the tile is also given its
                    // own onClick to open the post.
                    videoId != null -> Box(
                        Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = { onOpen() },
                                onDoubleClick = {
                                    burst.value = true
                                    onStar()
                                }
                            )
                    ) {
                        YouTubeTile(
                            videoId = videoId,
                            autoplay = true,
                            onClick = { onOpen() },
                            modifier = Modifier
                                .aspectRatio(9f / 16f)
                                .fillMaxWidth()
                        )
                    }
                    else -> AsyncImage(
                        model = post.imageUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(0.82f)
                            .combinedClickable(
                                onClick = { onOpen() },
                                onDoubleClick = {
                                    burst.value = true
                                    onStar()
                                }
                            )
                    )
                }
                // Burst star on double-tap
                Icon(
                    Icons.Filled.Star,
                    contentDescription = null,
                    tint = vistaroGold,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(96.dp)
                        .graphicsLayer { scaleX = starScale; scaleY = starScale; alpha = if (starScale > 0.8f) 0.85f else 0f }
                )
            }

            // Caption only for image posts — text posts already show it on the panel.
            if (!isText && !post.caption.isNullOrBlank()) {
                LinkText(
                    text = post.caption,
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 12.dp),
                    onClick = onOpen
                )
            }

            // Action row emphasising stars
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp)
            ) {
                // A null me counts as not starred, so the outline star shows.
                StarButton(starred = post.me?.starred == true, onClick = onStar)
                Text(
                    text = "${post.starCount}",
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(end = 6.dp)
                )
                // Like button, only shown when a like handler is given.
                if (onLike != null) {
                    // The handler is given the post id rather than a no-argument callback.
                    IconButton(onClick = { onLike(post.id) }) {
                        Icon(
                            if (post.me?.liked == true) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                            contentDescription = "Pray for this",
                            tint = vistaroAccent
                        )
                    }
                    // The like count is shown only alongside the like button, so it disappears
                    // when onLike is null.
                    Text(
                        text = "${post.likeCount}",
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(end = 6.dp)
                    )
                }
                IconButton(onClick = onShare) {
                    Icon(
                        Icons.Outlined.Share,
                        contentDescription = "Share post",
                        tint = vistaroMuted
                    )
                }
                // Takes the remaining width so the actions stay packed at the start of the row.
                Spacer(Modifier.weight(1f))
            }
        }
    }

    // Confirm before deleting
    if (confirmDelete.value) {
        // The confirm button closes the dialog before calling onDelete. The wording depends on
        // isText, and only image posts mention the invoice number staying used.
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
                }) { Text("DELETE", fontWeight = FontWeight.ExtraBold, color = vistaroAccent) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") }
            }
        )
    }

    // Confirm before blocking
    if (confirmBlock.value) {
        // Same pattern as delete: close the dialog, then call onBlock. Dismissing or cancelling
        // does nothing else.
        AlertDialog(
            onDismissRequest = { confirmBlock.value = false },
            title = { Text("Block ${owner?.displayName ?: "this person"}?") },
            text = { Text("Their posts, activity and messages won't appear on either side. An admin is told and can remove your post copies.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmBlock.value = false
                    onBlock?.invoke()
                }) { Text("BLOCK", fontWeight = FontWeight.ExtraBold, color = vistaroAccent) }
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
private fun TextPanel(post: Post, onOpen: () -> Unit) {
    val f = post.frame
    // With a frame, the background is a two-stop gradient from color to color2, and each stop has
    // its own default colour passed alongside the hex string. Without a frame it uses
    // heroGradient.
    val bg: Brush = if (f != null) {
        Brush.linearGradient(
            listOf(
                com.calbeto.vistaro.ui.common.parseHexColor(f.color, Color(0xFFD0123A)),
                com.calbeto.vistaro.ui.common.parseHexColor(f.color2, Color(0xFF7B2FF7))
            )
        )
    } else {
        heroGradient
    }
    val shape = RoundedCornerShape(22.dp)
    // Modifier order matters here. The 10dp side padding sits outside the clip, leaving a gap
    // around the frame. Clip and background come before clickable, so the ripple stays inside the
    // rounded corners. The 20dp padding follows clickable, so the padded edge is tappable too.
    // heightIn applies inside that padding, so the panel is at least 120 + 2 × 20 = 160dp tall.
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
            // A null emoji leaves a leading space that trim removes, so "Hi" shows rather than "
            // Hi".
            Text(
                text = "${f.emoji ?: ""} ${f.text}".trim(),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        // A null caption renders as an empty line, so the panel keeps its minimum height.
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
    val scale = remember { Animatable(1f) }
    // Skip the first composition so the burst doesn't play on load.
    val first = remember { mutableStateOf(true) }
    LaunchedEffect(starred) {
        // first is remembered per composition, so the skip happens again whenever this button
        // leaves and re-enters composition, for example when scrolled away in a list.
        if (first.value) { first.value = false; return@LaunchedEffect }
        // Only a change to starred plays the burst: 1 to 1.5 in 110ms, then a spring back to 1.
        // Taking the star back changes icon and colours with no scale animation.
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
