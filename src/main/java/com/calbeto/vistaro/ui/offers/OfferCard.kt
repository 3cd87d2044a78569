/*
 * Builds an offer's list card in Jetpack Compose from small pieces that each read fields straight
 * off an Offer. OfferCard stacks OfferPicture, the title, OfferPrice, an optional description and
 * a row with TimeLeftPill and, for upcoming offers, a date range. Each piece returns early or
 * skips a line when its text field is null or blank, so missing data shrinks the card instead of
 * leaving empty rows. Colours and wording switch on the string fields ownerType ("main") and state
 * ("running", "ended", "upcoming"), and any other value takes the default branch.
 */
package com.calbeto.vistaro.ui.offers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.calbeto.vistaro.data.model.Offer
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.common.StatusPill
import com.calbeto.vistaro.ui.theme.coverBrush
import com.calbeto.vistaro.ui.theme.goldGradient
import com.calbeto.vistaro.ui.theme.vistaroCrimson
import com.calbeto.vistaro.ui.theme.vistaroGold
import com.calbeto.vistaro.ui.theme.vistaroInk
import com.calbeto.vistaro.ui.theme.vistaroMuted
import com.calbeto.vistaro.ui.theme.vistaroRed
import com.calbeto.vistaro.ui.theme.vistaroTeal

// ---- shared offer presentation (used by the list cards) ----

private fun labelColor(o: Offer): Color = if (o.ownerType == "main") vistaroGold else vistaroRed

/**
 * A non-blank label on the offer always wins. Otherwise ownerType "main" gives "Official offer"
 * and any other value gives "Community offer".
 */
fun offerLabel(o: Offer): String {
    if (!o.label.isNullOrBlank()) return o.label
    return if (o.ownerType == "main") "Official offer" else "Community offer"
}

/** Offer picture block with label pill + optional % OFF corner badge. */
@Composable
fun OfferPicture(o: Offer, modifier: Modifier = Modifier) {
    // The outer box and both picture variants share the 1.91:1 ratio, so the overlaid pills land
    // on the same area whether an image URL exists or not.
    Box(modifier.fillMaxWidth().aspectRatio(1.91f)) {
        val url = o.imageUrl
        if (!url.isNullOrBlank()) {
            AsyncImage(url, o.title, Modifier.fillMaxWidth().aspectRatio(1.91f), contentScale = ContentScale.Crop)
        } else {
            // With no image URL, a cover brush keyed on o.id + 5 fills the space behind a large
            // tag emoji.
            Box(Modifier.fillMaxWidth().aspectRatio(1.91f).background(coverBrush(o.id + 5)), contentAlignment = Alignment.Center) {
                Text("🏷️", fontSize = 54.sp)
            }
        }
        // Drawn after the picture so it layers on top of it inside the Box.
        StatusPill(offerLabel(o), labelColor(o), Modifier.align(Alignment.TopStart).padding(10.dp))
        // A null discount counts as 0, so only positive values get a badge. For example, 25 shows
        // "25% OFF", while 0 or a negative number shows nothing.
        val pct = o.discountPercent ?: 0
        if (pct > 0) {
            Box(Modifier.align(Alignment.TopEnd).padding(10.dp).background(vistaroCrimson, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp)) {
                Text("$pct% OFF", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/** Big price block: strong price + struck-out old price + note + savings line. */
@Composable
fun OfferPrice(o: Offer, big: Boolean = false) {
    // The whole block is skipped when priceText is null or blank, even if an old price, note or
    // saving text is set.
    if (o.priceText.isNullOrBlank()) return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            // The big flag only changes font sizes: 30 and 17 sp instead of 22 and 14 sp for the
            // current and old price.
            Text(o.priceText, color = vistaroCrimson, fontSize = if (big) 30.sp else 22.sp, fontWeight = FontWeight.ExtraBold)
            if (!o.oldPriceText.isNullOrBlank()) {
                Text(o.oldPriceText, color = vistaroMuted, fontSize = if (big) 17.sp else 14.sp, textDecoration = TextDecoration.LineThrough, modifier = Modifier.padding(bottom = 2.dp))
            }
        }
        if (!o.priceNote.isNullOrBlank()) Text(o.priceNote, color = vistaroMuted, fontSize = 12.sp)
        if (!o.saveText.isNullOrBlank()) Text(o.saveText, color = vistaroTeal, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Gold time-left pill, or a faint muted pill once the offer has ended. */
@Composable
fun TimeLeftPill(o: Offer) {
    // No pill at all without leftText, whatever the state.
    if (o.leftText.isNullOrBlank()) return
    val ended = o.state == "ended"
    // Ended offers get a faint translucent black fill with muted text. Every other state gets the
    // gold gradient with dark brown text.
    val bg: Brush = if (ended) SolidColor(Color(0x14000000)) else goldGradient
    Box(Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 4.dp)) {
        // The hourglass prefix is added only for "running". An "upcoming" offer shows its leftText
        // bare in the gold pill.
        val txt = (if (o.state == "running") "⏳ " else "") + o.leftText
        Text(txt, color = if (ended) vistaroMuted else Color(0xFF3B2600), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** Offers-list card: picture + label + %OFF + title + price + note + save + time-left. */
@Composable
fun OfferCard(offer: Offer, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clickable comes after padding in the modifier chain, so the 14/6 dp outer margin is not part
    // of the tap area.
    SoftCard(
        modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).clickable(onClick = onClick),
        radius = 24.dp
    ) {
        Column(Modifier.fillMaxWidth()) {
            OfferPicture(offer)
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(offer.title, color = vistaroInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                OfferPrice(offer)
                if (!offer.description.isNullOrBlank()) Text(offer.description, color = vistaroInk, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TimeLeftPill(offer)
                    // Missing dates become empty strings, so an offer with only startDate "X"
                    // reads "X to ".
                    if (offer.state == "upcoming") Text("${offer.startDate ?: ""} to ${offer.endDate ?: ""}", color = vistaroMuted, fontSize = 12.sp)
                }
            }
        }
    }
}
