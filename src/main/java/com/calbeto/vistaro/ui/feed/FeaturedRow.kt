/*
 * Renders a feed section of Featured items split by kind: items whose kind is "official" become
 * full-width cards stacked vertically, and all others share one horizontally scrolling row of
 * fixed-size cards. Taps flow back to the caller through onOpen. The media box of an official card
 * calls onPlay instead, which either stores the item in `playing` or hands its videoLink to the
 * platform URI handler. A non-null `playing` makes FeaturedRow show VideoDialog, which hosts a
 * platform VideoView and reports preparation and errors through two state flags; dismissing it
 * clears `playing`.
 */
package com.calbeto.vistaro.ui.feed

import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.calbeto.vistaro.data.model.Featured
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.theme.brandGradient
import com.calbeto.vistaro.ui.theme.tealGradient
import com.calbeto.vistaro.ui.theme.vistaroCrimson
import com.calbeto.vistaro.ui.theme.vistaroInk

/** Promoted / Official items. Official ones render as full-width promo cards: a bold title, a body and a
 *  call-to-action pill that opens the contest/community they point to. The rest scroll sideways as smaller cards. */
@Composable
fun FeaturedRow(items: List<Featured>, onOpen: (Featured) -> Unit) {
    // An empty list returns before any state or layout is created, so the section takes no space
    // and no dialog can open.
    if (items.isEmpty()) return
    val uriHandler = LocalUriHandler.current
    // The item whose uploaded video is playing in the dialog, if any.
    var playing by remember { mutableStateOf<Featured?>(null) }
    // Two filter passes split the list while keeping each part's order. For example, [promo A,
    // official B, promo C] gives officials [B] and others [A, C], so B is drawn above the row even
    // though it came second. The kind match is exact and case-sensitive.
    val officials = items.filter { it.kind == "official" }
    val others = items.filter { it.kind != "official" }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        officials.forEach { featured ->
            OfficialCard(
                featured,
                // CTA → open the target; the media box → play the video when there is one.
                onOpen = { onOpen(featured) },
                onPlay = {
                    // An uploaded video plays in-app; otherwise the external link is opened.
                    if (!featured.videoUrl.isNullOrBlank()) {
                        // Setting this recomposes FeaturedRow, which then shows the dialog below.
                        // Only one video can be open at a time.
                        playing = featured
                    } else if (!featured.videoLink.isNullOrBlank()) {
                        // The link is handled outside the app and `playing` stays null, so no
                        // dialog opens.
                        uriHandler.openUri(featured.videoLink)
                    }
                },
            )
        }
        // With no non-official items, the scrolling row is left out entirely rather than drawn
        // empty.
        if (others.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each card's lambda captures its own item, so onOpen reports exactly the card
                // that was tapped.
                others.forEach { featured -> FeaturedCard(featured) { onOpen(featured) } }
            }
        }
    }
    // The dialog leaves composition once `playing` is null, so its remembered loading and failed
    // flags start over for the next video.
    playing?.let { featured ->
        VideoDialog(featured.videoUrl ?: "", onDismiss = { playing = null })
    }
}

@Composable
private fun OfficialCard(featured: Featured, onOpen: () -> Unit, onPlay: () -> Unit) {
  // An item counts as a video only when media is "video" and at least one source is non-blank.
  // With both sources blank, a "video" item is treated like any other, and its box falls back to
  // onOpen.
  val video = featured.media == "video" && (!featured.videoUrl.isNullOrBlank() || !featured.videoLink.isNullOrBlank())
  // Decides both whether the media box can fall back to onOpen and whether the call-to-action pill
  // is shown.
  val canOpen = !featured.targetType.isNullOrBlank() || !featured.url.isNullOrBlank()
  // Unlike FeaturedCard, this label ignores the item's own cta text and joined flag.
  val cta = when (featured.targetType) {
    "contest" -> "Take part"
    "community" -> "See community"
    else -> "Open"
  }
  SoftCard(
      Modifier.fillMaxWidth().padding(horizontal = 14.dp),
      radius = 26.dp,
  ) {
    Column(Modifier.fillMaxWidth()) {
      Box(
          Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(brandGradient)
            .clickable(enabled = video || canOpen) { if (video) onPlay() else onOpen() },
      ) {
        val img = featured.imageUrl
        // The image wins when present. The centered glyph only fills a video box that has no
        // image; otherwise only the gradient shows.
        if (!img.isNullOrBlank()) {
          AsyncImage(img, featured.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else if (video) {
          Text("\uD83C\uDFAC", Modifier.align(Alignment.Center), fontSize = 56.sp)
        }
        Text(
            featured.label ?: "Official",
            Modifier.align(Alignment.TopStart).padding(14.dp).background(vistaroCrimson, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold,
        )
        // Drawn after the image and label so the play badge sits on top of them.
        if (video) {
          Box(Modifier.align(Alignment.Center).size(64.dp).background(Color(0xAA000000), CircleShape), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.PlayArrow, "Play the video", Modifier.size(42.dp), tint = Color.White)
          }
        }
      }
      Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(featured.title, color = vistaroInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 23.sp)
        val body = featured.body ?: ""
        if (body.isNotBlank()) Text(body, color = vistaroInk, fontSize = 14.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
        // Clipping before the background and clickable makes the ripple and tap area follow the
        // pill shape, not its bounding rectangle.
        if (canOpen) Text("$cta  \u203A", Modifier.padding(top = 4.dp).clip(RoundedCornerShape(50)).background(brandGradient, RoundedCornerShape(50)).clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 8.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
      }
    }
  }
}

/** Full-screen player for an uploaded video; shows a message when the phone can't play it. */
@Composable
private fun VideoDialog(url: String, onDismiss: () -> Unit) {
  // Both flags are written from VideoView callbacks inside the factory. Because they are Compose
  // state, those writes recompose the overlays below.
  var loading by remember { mutableStateOf(true) }
  var failed by remember { mutableStateOf(false) }
  // Taps on the video bring up the MediaController instead of closing the dialog, while back and
  // the close button still call onDismiss. Dropping the platform default width lets the black box
  // fill the screen.
  Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
      // The factory runs once per view, and there is no update block, so the url is read only when
      // the VideoView is first created.
      AndroidView(
        factory = { ctx ->
          val view = VideoView(ctx)
          val controller = MediaController(ctx)
          controller.setAnchorView(view)
          view.setMediaController(controller)
          view.setOnPreparedListener {
            // Playback starts only after preparation, and the spinner hides at the same moment.
            loading = false
            view.start()
          }
          view.setOnErrorListener { _, _, _ ->
            loading = false
            // Setting failed hides the spinner through the check below, even when loading was
            // never cleared.
            failed = true
            // Returning true marks the error as handled, so VideoView neither shows its own error
            // dialog nor calls a completion listener.
            true
          }
          view.setVideoURI(Uri.parse(url))
          FrameLayout(ctx).apply {
            // The FrameLayout wrapper lets the VideoView be centered with Gravity.CENTER inside
            // the full-size Compose box.
            addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
          }
        },
        modifier = Modifier.fillMaxSize(),
      )
      if (loading && !failed) {
        CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
      }
      if (failed) {
        Text("This video cannot be played on this phone.", Modifier.align(Alignment.Center).padding(24.dp), color = Color.White)
      }
      IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
        Icon(Icons.Filled.Close, "Close", tint = Color.White)
      }
    }
  }
}

@Composable
private fun FeaturedCard(featured: Featured, onOpen: () -> Unit) {
  val official = featured.kind == "official"
  val bg = if (official) brandGradient else tealGradient
  // A "promo" item is always tappable, even with no target. Any other kind needs a targetType or
  // url. For example, a "sponsored" item with both blank gets no pill and ignores taps.
  val clickable = featured.kind == "promo" || !featured.targetType.isNullOrBlank() || !featured.url.isNullOrBlank()
  // Priority runs joined, then custom cta, then targetType. For example, joined null, cta "  " and
  // targetType "contest" give "Take part", while joined true always gives "Open".
  val cta = if (featured.joined == true) "Open" else (featured.cta?.takeIf { it.isNotBlank() }
    ?: when (featured.targetType) { "contest" -> "Take part"; "community" -> "See community"; else -> "Open" })
  Box(
    Modifier
      .width(300.dp)
      .height(190.dp)
      .clip(RoundedCornerShape(26.dp))
      .background(bg, RoundedCornerShape(26.dp))
      .clickable(enabled = clickable, onClick = onOpen),
  ) {
    val img = featured.imageUrl
    if (!img.isNullOrBlank()) AsyncImage(img, featured.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    // The scrim darkens toward the bottom so the white title and body stay readable over any
    // image.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0x14000000), Color(0xCC000000)))))
    Text(
      featured.label ?: if (official) "Official" else "Promoted",
      Modifier.align(Alignment.TopStart).padding(14.dp).background(if (official) vistaroCrimson else Color(0xFF11998E), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
      color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold,
    )
    Column(Modifier.align(Alignment.BottomStart).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Text(featured.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 24.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
      val body = featured.body ?: ""
      if (body.isNotBlank()) Text(body, color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
      // The pill itself has no click handler; taps anywhere on the card go to the outer Box's
      // onOpen.
      if (clickable) Text("$cta  \u203A", Modifier.padding(top = 4.dp).background(Color.White, RoundedCornerShape(50)).padding(horizontal = 14.dp, vertical = 6.dp), color = vistaroCrimson, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
  }
}
