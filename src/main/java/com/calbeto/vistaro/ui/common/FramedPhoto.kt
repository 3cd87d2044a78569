/*
 * Draws a photo either bare with rounded corners or inside a coloured frame whose style string
 * picks the band width, the background brush and one overlay drawn by FrameDecor. FramedPhoto lays
 * out the photo, a text bar, the overlay and an optional emoji badge in that order, so later
 * layers paint over earlier ones. FrameDecor seeds its Random from the frame's text and colour, so
 * the same frame puts its confetti and hearts in the same places on every redraw. FrameChip reuses
 * the colour parsing and the classic gradient to build a compact picker tile.
 */
package com.calbeto.vistaro.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calbeto.vistaro.data.model.FrameInfo
import com.calbeto.vistaro.ui.theme.VistaroCrimson
import com.calbeto.vistaro.ui.theme.VistaroYellow
import kotlin.random.Random

/**
 * Renders a photo surrounded by a decorative frame. An emoji medallion sits at the
 * top end and the frame's text line sits inside a translucent bar below the photo.
 * Pass [frame] = null to render the bare photo (no frame).
 *
 * The frame's style (gold, neon, sparkle, festive, party, hearts, classic) picks the
 * background, the band width and the decorative overlay.
 */
@Composable
fun FramedPhoto(
    model: Any?,
    frame: FrameInfo?,
    aspectRatio: Float,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    content: @Composable BoxScope.() -> Unit = {},
) {
    // With no frame, the caller's content is placed after the image in the same clipped Box, so it
    // is drawn over the photo.
    if (frame == null) {
        Box(modifier.clip(RoundedCornerShape(22.dp))) {
            AsyncImage(
                model = model,
                contentDescription = contentDescription,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(aspectRatio)
            )
            content()
        }
        return
    }

    // Each colour is passed to parseHexColor together with a theme colour. Every brush and overlay
    // below uses these two values.
    val primary = parseHexColor(frame.color, VistaroCrimson)
    val secondary = parseHexColor(frame.color2, VistaroYellow)
    // A missing style falls to "classic". Any unknown string behaves the same way, because each
    // when below ends in else.
    val style = frame.style ?: "classic"

    // The inset is the width of the coloured band around the photo. FrameDecor receives it as
    // band, which is how its overlays stay inside the band: gold 13dp, neon 7dp,
    // festive/party/hearts 11dp, anything else 9dp.
    val inset = when (style) {
        "gold" -> 13.dp
        "neon" -> 7.dp
        "festive", "party", "hearts" -> 11.dp
        else -> 9.dp
    }
    val border = Color.White.copy(alpha = 0.85f)
    val outer = RoundedCornerShape(26.dp)
    val innerCorner = RoundedCornerShape(18.dp)

    // The neon background ignores the frame's colours and uses fixed ones. Gold alternates primary
    // and secondary four times. Every other style runs secondary into two stops of primary, the
    // same brush FrameChip uses.
    val bgBrush = when (style) {
        "neon" -> Brush.verticalGradient(
            listOf(Color(0xFF1B1038), Color(0xFF0B0716))
        )
        "gold" -> Brush.linearGradient(
            listOf(primary, secondary, primary, secondary)
        )
        else -> Brush.linearGradient(listOf(secondary, primary, primary))
    }

    // The outer Box is both clipped and filled with the 26dp shape, so the gradient and any
    // overlay that reaches past the edge are cut to the rounded corners.
    Box(modifier.clip(outer).background(bgBrush, outer)) {
        Column(Modifier.padding(inset)) {
            // The inner clip keeps the cropped image inside the 18dp corners, and the white border
            // is drawn on that same shape.
            Box(
                Modifier
                    .clip(innerCorner)
                    .border(2.dp, border, innerCorner)
            ) {
                AsyncImage(
                    model = model,
                    contentDescription = contentDescription,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(aspectRatio)
                )
                content()
            }
            // personalised text bar
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 9.dp, bottom = 3.dp)
                    .background(Color(0x40000000), RoundedCornerShape(16.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the text take the full bar width. Text longer than two lines
                // ends in an ellipsis.
                Text(
                    frame.text,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // The seed is text length × 31 plus the colour's hash. For example, a 10-character text
        // gives 310 plus that hash, so the scatter stays stable for a given frame and only moves
        // when the text length or colour changes.
        FrameDecor(style, primary, secondary, frame.text.length * 31 + (frame.color.hashCode()), inset)

        // top-end emoji medallion
        val emoji = frame.emoji.orEmpty()
        // A blank or null emoji shows no badge at all. The badge is declared after FrameDecor, so
        // it sits above the overlay at the top-end corner.
        if (emoji.isNotBlank()) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-4).dp, y = 2.dp)
                    .size(42.dp)
                    .shadow(6.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Color.White, CircleShape)
                    .border(2.dp, primary, CircleShape),
                contentAlignment = Alignment.Center
            ) { Text(emoji, fontSize = 22.sp) }
        }
    }
}

/** Theme-specific decorative overlays drawn inside the frame band. */
@Composable
private fun BoxScope.FrameDecor(style: String, primary: Color, secondary: Color, seed: Int, inset: Dp) {
    // matchParentSize makes the canvas cover the whole frame, photo and text bar included, without
    // changing the Box's measured size. Coordinates are therefore in the frame's own pixel space.
    Canvas(Modifier.matchParentSize()) {
        val w = size.width
        val h = size.height
        val band = inset.toPx()
        // One Random instance is shared by the hearts and party branches. The number and order of
        // nextFloat calls decide every position, so adding or reordering a call shifts the whole
        // layout.
        val rnd = Random(seed)

        // Draws an eight-point star with outer radius r and inner vertices at 0.24r on the
        // diagonals. For r = 10px the tips are 10px from c and the notches 2.4px along each axis.
        fun spark(c: Offset, r: Float, color: Color) {
            val p = Path().apply {
                val inner = r * 0.24f
                moveTo(c.x, c.y - r); lineTo(c.x + inner, c.y - inner)
                lineTo(c.x + r, c.y); lineTo(c.x + inner, c.y + inner)
                lineTo(c.x, c.y + r); lineTo(c.x - inner, c.y + inner)
                lineTo(c.x - r, c.y); lineTo(c.x - inner, c.y - inner); close()
            }
            drawPath(p, color)
        }
        // A four-point rhombus with each tip r from the centre.
        fun diamond(c: Offset, r: Float, color: Color) {
            drawPath(Path().apply {
                moveTo(c.x, c.y - r); lineTo(c.x + r, c.y)
                lineTo(c.x, c.y + r); lineTo(c.x - r, c.y); close()
            }, color)
        }
        // Two circles of radius 0.55r form the lobes and a triangle from (−r, 0) to (r, 0) to (0,
        // 1.15r) forms the point, all relative to c.
        fun heart(c: Offset, r: Float, color: Color) {
            val lr = r * 0.55f
            drawCircle(color, lr, Offset(c.x - r * 0.5f, c.y - r * 0.2f))
            drawCircle(color, lr, Offset(c.x + r * 0.5f, c.y - r * 0.2f))
            drawPath(Path().apply {
                moveTo(c.x - r * 1.0f, c.y); lineTo(c.x + r * 1.0f, c.y)
                lineTo(c.x, c.y + r * 1.15f); close()
            }, color)
        }

        when (style) {
            "sparkle" -> {
                val ic = Color.White
                // cross-stars along the top and side bands
                val pts = listOf(
                    Offset(w * 0.12f, band * 0.5f),
                    Offset(w * 0.34f, band * 0.45f),
                    Offset(w * 0.58f, band * 0.5f),
                    Offset(w * 0.82f, band * 0.5f),
                    Offset(band * 0.5f, h * 0.30f),
                    Offset(band * 0.5f, h * 0.55f),
                    Offset(w - band * 0.5f, h * 0.35f),
                    Offset(w - band * 0.5f, h * 0.60f)
                )
                // Even indices draw 7dp white stars and odd indices 5dp stars in secondary. The
                // first four points lie on the top band's centre line, and the rest sit on the
                // left and right band centre lines.
                pts.forEachIndexed { i, p -> spark(p, (if (i % 2 == 0) 7f else 5f).dp.toPx(), if (i % 2 == 0) ic else secondary) }
                // These two extra stars are placed by fractions of the full size rather than by
                // band, so they can fall inside the photo area.
                spark(Offset(w * 0.2f, h * 0.18f), 9.dp.toPx(), ic.copy(alpha = 0.9f))
                spark(Offset(w * 0.7f, h * 0.30f), 6.dp.toPx(), secondary)
            }
            "hearts" -> {
                val cols = listOf(Color(0xFFFF8A80), Color.White, Color(0xFFFF4081), Color(0xFFF8BBD0))
                // scatter small pink/white hearts around the frame
                repeat(14) { i ->
                    val side = i % 2 == 0
                    // x is drawn for every heart, even when the side branch replaces it, so each
                    // heart consumes exactly three random numbers before its radius.
                    var x = rnd.nextFloat() * w
                    // Even i puts a heart in the top band anywhere across the width. Odd i puts it
                    // in a side band within the upper 75% of the height: i % 4 == 1 uses the left
                    // band and i % 4 == 3 the right.
                    val y = if (side) rnd.nextFloat() * band else rnd.nextFloat() * h * 0.75f
                    if (!side) {
                        x = if (i % 4 == 1) rnd.nextFloat() * band else w - rnd.nextFloat() * band
                    }
                    // The radius runs from 4dp to 7dp, and the colour cycles through the four
                    // entries by index.
                    heart(Offset(x, y), 4.dp.toPx() + rnd.nextFloat() * 3.dp.toPx(), cols[i % cols.size])
                }
            }
            "festive" -> {
                val cols = listOf(secondary, Color.White, Color(0xFFFF5252), Color(0xFF69F0AE), Color(0xFFFFD740))
                // top bunting line with beads
                val uy = band * 0.5f
                // Beads start half a gap in and repeat every 24dp while x < w. On a 300dp-wide
                // frame that gives centres at 12, 36, … 276dp, which is 12 beads cycling through
                // the five colours.
                drawLine(Color(0x66000000), Offset(0f, uy), Offset(w, uy), strokeWidth = 1.dp.toPx())
                val gap = 24.dp.toPx()
                var x = gap / 2
                var i = 0
                while (x < w) {
                    val c = cols[i % cols.size]
                    // Each bead is a 7dp halo at 35% alpha with a solid 4dp dot drawn on top.
                    drawCircle(c.copy(alpha = 0.35f), radius = 7.dp.toPx(), center = Offset(x, uy))
                    drawCircle(c, radius = 4.dp.toPx(), center = Offset(x, uy))
                    x += gap; i++
                }
            }
            "gold" -> {
                // thin gold rule with two diamond accents
                val gold = Color(0xFFFFF3C4)
                // The gold rule is inset by 0.45 band on every side, and the size subtracts 0.9
                // band so the right and bottom edges mirror the left and top. With the 13dp gold
                // band, that inset is about 5.85dp.
                drawRoundRect(gold, topLeft = Offset(band * 0.45f, band * 0.45f), size = androidx.compose.ui.geometry.Size(w - band * 0.9f, h - band * 0.9f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(24.dp.toPx()), style = androidx.compose.ui.graphics.drawscope.Stroke(1.5f.dp.toPx()))
                val sz = 6.dp.toPx()
                // One diamond sits 4dp inside the rule's top-left corner. The other sits on the
                // right edge at 62% of the height.
                listOf(Offset(band * 0.45f + 4.dp.toPx(), band * 0.45f + 4.dp.toPx()), Offset(w - band * 0.45f - 4.dp.toPx(), h * 0.62f)).forEach { c -> diamond(c, sz, gold) }
            }
            "neon" -> {
                // layered glow rules
                val grads = Brush.linearGradient(listOf(primary, secondary, primary))
                // The stroke widths are halved to 6, 4 and 2dp, drawn widest and faintest first,
                // so the thin 0.9-alpha line ends up on top of the glow.
                listOf(12f to 0.10f, 8f to 0.22f, 4f to 0.9f).forEach { (wd, a) ->
                    val m = 3.dp.toPx()
                    drawRoundRect(grads, topLeft = Offset(m, m), size = androidx.compose.ui.geometry.Size(w - m * 2, h - m * 2), cornerRadius = androidx.compose.ui.geometry.CornerRadius(24.dp.toPx()), style = androidx.compose.ui.graphics.drawscope.Stroke(wd.dp.toPx() / 2), alpha = a)
                }
            }
            "party" -> {
                // confetti: random dots and small rectangles
                val cols = listOf(secondary, Color.White, Color(0xFFFFEB3B), Color(0xFF00E5FF), Color(0xFFFF4081), Color(0xFF76FF03))
                // Every third piece (i % 3 == 0) goes into a side band within the upper 78% of the
                // height, on the left for even i and the right for odd i. The others go into the
                // top band. Even i draws a circle and odd i a rectangle, for example i = 3 is a
                // rectangle in the right band.
                repeat(34) { i ->
                    val c = cols[i % cols.size]
                    // place mostly across the border band (not over the photo)
                    val vertical = i % 3 == 0
                    val x: Float
                    val y: Float
                    if (vertical) {
                        x = if (i % 2 == 0) rnd.nextFloat() * band else w - rnd.nextFloat() * band
                        y = rnd.nextFloat() * (0.78f * h)
                    } else {
                        x = rnd.nextFloat() * w; y = rnd.nextFloat() * band
                    }
                    // The size runs from 2dp to 4.5dp. It is used as a circle's radius, or as the
                    // base of a rectangle that is 1.8× wide and 1.1× tall.
                    val len = 2.dp.toPx() + rnd.nextFloat() * 2.5f.dp.toPx()
                    if (i % 2 == 0) drawCircle(c, radius = len, center = Offset(x, y))
                    else drawRect(c, topLeft = Offset(x, y), size = androidx.compose.ui.geometry.Size(len * 1.8f, len * 1.1f))
                }
            }
            else -> { // classic
                // The classic overlay is a single faint 1dp outline inset by 0.3 band on each
                // side.
                drawRoundRect(Color.White.copy(alpha = 0.35f), topLeft = Offset(band * 0.3f, band * 0.3f), size = androidx.compose.ui.geometry.Size(w - band * 0.6f, h - band * 0.6f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(24.dp.toPx()), style = androidx.compose.ui.graphics.drawscope.Stroke(1.dp.toPx()))
            }
        }
    }
}

/** Small gradient chip per frame; selected chips get a bright border. */
@Composable
fun FrameChip(frame: FrameInfo, selected: Boolean, modifier: Modifier = Modifier) {
    val primary = parseHexColor(frame.color, VistaroCrimson)
    val secondary = parseHexColor(frame.color2, VistaroYellow)
    val corner = RoundedCornerShape(18.dp)
    // The chip has a fixed 150dp width. Selection only changes the border, to 3dp white, and the
    // check prefix on the label.
    Column(
        modifier
            .width(150.dp)
            .clip(corner)
            .background(Brush.linearGradient(listOf(secondary, primary, primary)), corner)
            .border(
                if (selected) 3.dp else 1.dp,
                if (selected) Color.White else Color(0x33FFFFFF),
                corner
            )
            .padding(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(frame.emoji.orEmpty(), fontSize = 22.sp)
            Spacer(Modifier.width(6.dp))
            // The label is the style with its first letter capitalised, for example "✓ Neon" when
            // selected. A null style shows "Classic".
            Text(
                (if (selected) "✓ " else "") +
                    (frame.style ?: "classic").replaceFirstChar { it.uppercase() },
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // The chip allows up to three lines of frame text, one more than the framed photo's bar.
        Text(
            frame.text,
            modifier = Modifier.padding(top = 6.dp),
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 13.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}
