/*
 * Compose pieces for a contest screen: a clamped progress bar, a prize ladder, a member's standing
 * card with one row per tier, rule bullets and a switch between a contest's ways. tracksOf turns
 * any Contest into a list of ContestTrack, which WaySwitch renders, while trackTitle, trackEmoji
 * and trackWinners describe a single track. MyProgressCard passes one score and unit into every
 * TierRow, which reuses ProgressBar and formatNumber for its target line. None of these
 * composables holds state of its own: the selected way comes in through selectedIndex and goes
 * back out through onSelect.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.vistaro.data.model.Contest
import com.calbeto.vistaro.data.model.ContestProgress
import com.calbeto.vistaro.data.model.ContestTrack
import com.calbeto.vistaro.data.model.PrizeLine
import com.calbeto.vistaro.data.model.ProgressTier
import com.calbeto.vistaro.ui.common.SoftCard
import com.calbeto.vistaro.ui.theme.brandGradient
import com.calbeto.vistaro.ui.theme.goldGradient
import com.calbeto.vistaro.ui.theme.vistaroCrimson
import com.calbeto.vistaro.ui.theme.vistaroInk
import com.calbeto.vistaro.ui.theme.vistaroMuted
import com.calbeto.vistaro.ui.theme.vistaroTeal
import java.text.NumberFormat

/**
 * Formats with the default locale's integer format, so grouping separators follow the device, e.g.
 * 12345 becomes "12,345" in an English locale; a new formatter is made on each call.
 */
fun formatNumber(n: Int): String =
    NumberFormat.getIntegerInstance().format(n)

/**
 * Contest UI pieces: the progress bar, the prize ladder, the
 * "Your progress" card with its per tier progress rows, the rule lines,
 * and the `WaySwitch` plus the `ContestTrack` helpers for a contest
 * with several ways.
 */

/** Filled bar showing progress towards a target, percent clamped to 0 to 100 */
@Composable
fun ProgressBar(
    progress: Int,
    modifier: Modifier = Modifier,
    brush: Brush = brandGradient,
) {
    // Clamping keeps the fill fraction within 0 to 1, e.g. 140 draws a full bar and -5 draws an
    // empty one.
    val p = progress.coerceIn(0, 100)
    // A percent of 50 rounds each end into a full half circle, giving pill ends for both the track
    // and the fill.
    val shape = RoundedCornerShape(50)
    Box(
        modifier.fillMaxWidth().height(10.dp).clip(shape).background(Color(0x1F000000), shape),
    ) {
        // At 0 no fill is drawn at all; otherwise the fill spans p/100 of the track width, e.g. 37
        // gives 0.37.
        if (p > 0) {
            Box(Modifier.fillMaxWidth(p / 100f).height(10.dp).background(brush, shape))
        }
    }
}

/** The prize ladder, or a single message when there are no prize lines.
 * Nothing is shown when that message is blank too. */
@Composable
fun PrizeLadder(
    lines: List<PrizeLine>,
    emptyMessage: String?,
    unit: String,
    heading: String = "Prizes",
) {
    // With no lines, the only possible output is a single banner, and it appears only for a
    // non-blank message.
    if (lines.isEmpty()) {
        if (!emptyMessage.isNullOrBlank()) {
            Row(
                Modifier.fillMaxWidth().background(goldGradient, RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("🎁", fontSize = 26.sp)
                Spacer(Modifier.width(10.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    // The default heading "Prizes" becomes the singular "Prize" above a single
                    // message, while a custom heading is shown unchanged.
                    Text(if (heading == "Prizes") "Prize" else heading, color = Color(0xFF5B3A00), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Text(emptyMessage, color = Color(0xFF3B2600), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
        // Returning here keeps the ladder Column from ever drawing for an empty list.
        return
    }
    Column(
        Modifier.fillMaxWidth().background(goldGradient, RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(heading, color = Color(0xFF5B3A00), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Lines are shown in the order given, with no sorting here.
        lines.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(placeEmoji(p), modifier = Modifier.width(36.dp), fontSize = 24.sp)
                Column(Modifier.weight(1f)) {
                    Text(p.prize, color = Color(0xFF3B2600), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    // The suffix appears only for a positive minScore, e.g. 5000 with unit "stars"
                    // gives " · needs 5,000 stars" after the label.
                    val need = if (p.minScore > 0) " · needs ${formatNumber(p.minScore)} $unit" else ""
                    Text("${p.label}$need", color = Color(0xFF5B3A00), fontSize = 12.sp)
                }
            }
        }
    }
}

/** Medal style badge for a finish place. */
private fun placeEmoji(p: PrizeLine): String = when {
    // A medal is used only when a line covers exactly one place starting at 1, 2 or 3, so a line
    // with places 2 and from 1 gets the gift badge.
    p.places == 1 && p.from == 1 -> "🥇"
    p.places == 1 && p.from == 2 -> "🥈"
    p.places == 1 && p.from == 3 -> "🥉"
    else -> "🎁"
}

/** Medal style badge for a progress tier, picked by its label. */
private fun tierEmoji(t: ProgressTier, index: Int): String = when (t.label) {
    "1st" -> "🥇"
    "2nd" -> "🥈"
    "3rd" -> "🥉"
    else -> "🎁"
}

/** The tracks to show, or a single "collect" track rebuilt from the flat
 *  fields when the contest has no `tracks`. */
fun tracksOf(c: Contest): List<ContestTrack> =
    c.tracks.orEmpty().ifEmpty {
        // This one-element list is built positionally from the contest's flat fields and is used
        // only when tracks is null or empty.
        listOf(
            ContestTrack(
                "collect",
                null,
                null,
                c.unit,
                c.prizes,
                c.ruleLines,
                c.progress,
                c.leaderboard,
                c.myRank,
                c.myScore,
                c.myRow,
                c.myWon,
            ),
        )
    }

/** The display title of a track, with the track's own title winning. */
fun trackTitle(t: ContestTrack): String =
    t.title ?: when (t.way) { "give" -> "Give stars"; else -> "Collect stars" }

/** The emoji for a track's way.
 */
fun trackEmoji(t: ContestTrack): String = when (t.way) { "give" -> "🎁"; else -> "⭐" }

/** Winner count of one track, falling back to the contest's own count. */
fun trackWinners(c: Contest, t: ContestTrack): Int =
    t.prizes.orEmpty().takeIf { it.isNotEmpty() }?.sumOf { it.places } ?: c.winners

/** Switch between the ways of a contest.
 * The selected way is filled with the brand gradient, the others stay
 * transparent with ink text. Each label is the track emoji plus its title. */
@Composable
fun WaySwitch(
    tracks: List<ContestTrack>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    // Each segment below takes weight 1f, so all ways share the width equally whatever their label
    // length.
    Row(
        Modifier.fillMaxWidth().background(Color(0x0F000000), RoundedCornerShape(50))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        tracks.forEachIndexed { index, track ->
            val selected = index == selectedIndex
            // Because background takes a Brush here, unselected segments get a fully transparent
            // two-stop gradient. Clip comes before clickable so the ripple stays inside the pill,
            // and padding comes after it so the padded area is tappable too.
            Box(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) brandGradient else Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent)), RoundedCornerShape(50))
                    .clickable { onSelect(index) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // For example, a track with no title and a way other than "give" reads "⭐ Collect
                // stars".
                Text(
                    "${trackEmoji(track)} ${trackTitle(track)}",
                    color = if (selected) Color.White else vistaroInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

/** The member's own standing in a contest */
@Composable
fun MyProgressCard(progress: ContestProgress, ended: Boolean) {
    // A null unit falls back to "stars", and that same word goes into the stat label, the
    // not-counted box context and every tier row.
    val unit = progress.unit ?: "stars"
    SoftCard(Modifier.fillMaxWidth(), 22.dp) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The ended flag changes only this title and whether the not-counted box appears
            // below.
            Text(if (ended) "Your result" else "Your progress", color = vistaroInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Text(progress.headline, color = vistaroInk, fontSize = 14.sp)

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                Stat(formatNumber(progress.score), "Your $unit")
                // The rank is shown with a "#" prefix, e.g. 4 becomes "#4".
                Stat("#${progress.rank}", "Your rank")
                Stat(progress.participants.toString(), "Taking part")
            }

            // stars that did not count, listed while the contest runs
            val flags = progress.notCounted?.lines.orEmpty()
            // The box appears only while the contest runs and at least one line is present.
            if (!ended && flags.isNotEmpty()) {
                Column(
                    Modifier.fillMaxWidth().background(Color(0x1AF59E0B), RoundedCornerShape(16.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The count prefers total and falls back to the number of lines, e.g. a null
                    // total with 3 lines shows "(3)"; a total can differ from the lines listed.
                    Text("Stars not counted (${progress.notCounted?.total ?: flags.size})", color = vistaroInk, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                    flags.forEach { Text("• $it", color = vistaroInk, fontSize = 12.sp) }
                }
            }

            // Every tier gets the same overall score, which TierRow compares with that tier's own
            // target.
            progress.tiers.forEachIndexed { i, tier -> TierRow(tier, i, progress.score, unit) }
        }
    }
}

/**
 * Shows a crimson value above a muted label, centred in its column.
 */
@Composable
private fun Stat(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = vistaroCrimson, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = vistaroMuted, fontSize = 11.sp)
    }
}

/** A single prize level of your own */
@Composable
private fun TierRow(tier: ProgressTier, index: Int, score: Int, unit: String) {
    // Only the "holding" status counts as done, which tints the row teal and adds the "In line"
    // tag.
    val done = tier.status == "holding"
    // This colour is used only for the tier note: teal for "holding", muted for "above" and
    // crimson for any other status.
    val statusColor = when (tier.status) {
        "holding" -> vistaroTeal
        "above" -> vistaroMuted
        else -> vistaroCrimson
    }
    Column(
        Modifier.fillMaxWidth()
            .background(if (done) Color(0x1A2A9D8F) else Color(0x0D000000), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tierEmoji(tier, index), modifier = Modifier.width(34.dp), fontSize = 22.sp)
            Column(Modifier.weight(1f)) {
                Text(tier.prize, color = vistaroInk, fontWeight = FontWeight.ExtraBold)
                Text(tier.label, color = vistaroMuted, fontSize = 12.sp)
            }
            if (done) Text("In line", color = vistaroTeal, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        }

        // A bar and target line are shown only for a positive minScore; otherwise the row explains
        // that only the finishing place counts.
        if (tier.minScore > 0) {
            ProgressBar(
                progress = tier.percent,
                brush = if (tier.reached) Brush.horizontalGradient(listOf(vistaroTeal, vistaroTeal)) else brandGradient,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The score is capped at the target, e.g. 7,200 against 5,000 shows "5,000 of
                // 5,000 stars"; percent, reached and remaining come from the tier, not from this
                // score.
                Text("${formatNumber(score.coerceAtMost(tier.minScore))} of ${formatNumber(tier.minScore)} $unit", color = vistaroInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (tier.reached) "Target reached" else "${formatNumber(tier.remaining)} to go",
                    color = if (tier.reached) vistaroTeal else vistaroCrimson,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            // no score target: only the finishing place counts
            Text("No $unit target for this prize. Just finish in this place.", color = vistaroMuted, fontSize = 12.sp)
        }

        // A blank or null note is skipped, and a shown note takes the status colour chosen above.
        if (!tier.note.isNullOrBlank()) Text(tier.note, color = statusColor, fontSize = 12.sp)
    }
}

/** Rules of the competition */
@Composable
fun RuleLines(lines: List<String>) {
    // Each rule gets a crimson bullet in its own row; an empty list leaves an empty Column.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        lines.forEach { line ->
            Row(verticalAlignment = Alignment.Top) {
                Text("• ", color = vistaroCrimson, fontWeight = FontWeight.ExtraBold)
                Text(line, color = vistaroInk, fontSize = 14.sp)
            }
        }
    }
}
