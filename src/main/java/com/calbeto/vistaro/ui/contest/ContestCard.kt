/*
 * Turns a Contest's string codes into display text, and draws the contest list's card, the banner
 * above the list and the loading row at its end. Each of the three label helpers maps one field
 * and has a catch-all branch: an unknown state reads "Ended" and an unknown metric is worded as
 * stars. ContestCard puts contestStateLabel and ownerLabel on its gradient cover strip. It picks
 * the state pill's colour from the same state strings, so the label and the colour agree.
 * VistaroHero and LoadingMore take no contest and show fixed content.
 */
package com.calbeto.vistaro.ui.contest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.vistaro.data.model.Contest
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.common.StatusPill
import com.calbeto.vistaro.ui.theme.coverBrush
import com.calbeto.vistaro.ui.theme.heroGradient
import com.calbeto.vistaro.ui.theme.vistaroCrimson
import com.calbeto.vistaro.ui.theme.vistaroGold
import com.calbeto.vistaro.ui.theme.vistaroInk
import com.calbeto.vistaro.ui.theme.vistaroMuted
import com.calbeto.vistaro.ui.theme.vistaroRed
import com.calbeto.vistaro.ui.theme.vistaroTeal

/** The contest's state in words, as the list tabs name it. */
fun contestStateLabel(c: Contest): String = when (c.state) {
    "running" -> "Running"
    "upcoming" -> "Coming soon"
    else -> "Ended"
}

/** Who runs the contest: its community, or VISTARO for an official one. */
fun ownerLabel(c: Contest): String = c.community?.name ?: "VISTARO"

/** What the ranking counts: stars for members, people brought in for promoters. */
fun metricLabel(c: Contest): String = when (c.metric) {
    "joins" -> "People who join the community"
    "participants" -> "People who take part in contests"
    "total" -> "People who join or take part"
    else -> {
        // Every metric other than the three people counts is treated as a star ranking, and the
        // words come from the contest's tracks. More than one track names both directions; for a
        // single track, a way of "give" means stars given and any other way means stars collected.
        val tracks = tracksOf(c)
        when {
            tracks.size > 1 -> "Stars collected and stars given"
            tracks[0].way == "give" -> "Stars given"
            else -> "Stars collected"
        }
    }
}

/** Contest-list card: cover strip with state + title + owner, then prize and dates. */
@Composable
fun ContestCard(contest: Contest, onClick: () -> Unit) {
    // In the modifier chain the padding comes before clickable, so the 14dp by 6dp margin lies
    // outside the area that reacts to taps.
    SoftCard(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).clickable(onClick = onClick),
        radius = 22.dp,
    ) {
        // The seed is the id shifted by 2, so a contest keeps the same cover on every screen. For
        // example, id 3 gives seed 5 and gradient index 0, and id 1 gives seed 3 and index 3.
        Box(Modifier.fillMaxWidth().background(coverBrush(contest.id + 2))) {
            Text("🏆", modifier = Modifier.align(Alignment.TopEnd).padding(14.dp), fontSize = 36.sp)
            // At 80% width the state pills and the title stay clear of the trophy drawn in the top
            // end corner.
            Column(
                Modifier.fillMaxWidth(0.8f).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // These are the same state strings as in contestStateLabel: running is teal,
                    // upcoming is gold, and anything else, shown as Ended, is gray.
                    StatusPill(
                        contestStateLabel(contest),
                        when (contest.state) { "running" -> vistaroTeal; "upcoming" -> vistaroGold; else -> Color.Gray },
                    )
                    // Only the exact value "promoters" adds this pill; any other audience shows
                    // none.
                    if (contest.audience == "promoters") StatusPill("For promoters", vistaroRed)
                    if (contest.joined) StatusPill("Joined", vistaroCrimson)
                }
                Text(
                    contest.title,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text("by ${ownerLabel(contest)}", color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (!contest.prize.isNullOrBlank()) {
                Text("🎁 ${contest.prize}", color = vistaroInk, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Missing dates print as nothing; for example, a contest with no dates and 5 entrants
            // reads " to  · 5 taking part".
            Text(
                "${contest.startDate.orEmpty()} to ${contest.endDate.orEmpty()} · ${contest.participants} taking part",
                color = vistaroMuted,
                fontSize = 12.sp,
            )
        }
    }
}

/** Banner at the top of the contest list. */
@Composable
fun VistaroHero(modifier: Modifier = Modifier) {
    // The gradient is drawn between the two paddings: the outer one leaves a margin outside the
    // rounded banner, and the inner 18dp keeps the text off its edges.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
            .background(heroGradient, RoundedCornerShape(24.dp)).padding(18.dp),
    ) {
        Text("CONTESTS", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
        Spacer(Modifier.height(2.dp))
        Text("Win prizes on VISTARO", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(2.dp))
        Text("Press Participate, and the stars from that moment count.", color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp)
    }
}

/** Small spinner row shown at the end of a list while the next page loads. */
@Composable
fun LoadingMore(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(22.dp), color = vistaroCrimson, strokeWidth = 2.dp)
    }
}
