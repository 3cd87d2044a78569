/*
 * Renders one contest loaded through ContestViewModel, reading its contest, loading, busy and
 * message values and sending user actions back as load, participate, share, unshare and cancel
 * calls. The contest is split into one or more tracks by tracksOf. A locally remembered index
 * picks the track whose prizes, progress, leaderboard and own row are shown. The private
 * composables below each take the loaded Contest and draw one section. Loading runs again whenever
 * contestId changes, and each message is shown once in the snackbar and then cleared on the view
 * model.
 */
package com.calbeto.vistaro.ui.contest

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.data.model.Contest
import com.calbeto.vistaro.data.model.ContestManage
import com.calbeto.vistaro.data.model.ContestRow
import com.calbeto.vistaro.data.model.ContestTrack
import com.calbeto.vistaro.ui.common.*
import com.calbeto.vistaro.ui.theme.*
import com.calbeto.vistaro.util.Links
import com.calbeto.vistaro.util.shareText

// Single contest screen: one- or two-way contests ("give" counts stars given), the leaderboard,
// the organiser/community results and sharing with community promoters.
@Composable
fun ContestScreen(
    contestId: Long,
    promoId: Long,
    onBack: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    onOpenCommunity: (Long) -> Unit,
    vm: ContestViewModel = viewModel(),
) {
    // Needed only for the share action, which sends the contest link through the platform share
    // sheet.
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // Set by the manager's cancel button and read at the end of this function, where it opens the
    // confirmation dialog outside the main layout.
    var confirmCancel by remember { mutableStateOf(false) }
    // Keyed on contestId, so the contest loads on first composition and reloads only when a
    // different id is passed.
    LaunchedEffect(contestId) { vm.load(contestId) }
    // Keyed on the message value: showSnackbar suspends until the snackbar is dismissed, then
    // clearMessage resets it, so a later message with the same text still changes the key and is
    // shown again.
    LaunchedEffect(vm.message) { vm.message?.let { snackbar.showSnackbar(it); vm.clearMessage() } }

    val contest = vm.contest
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            VistaroHeader("Contest", onBack) {
                contest?.let {
                    // The share button exists only once a contest is loaded, because the link
                    // needs its title and id.
                    IconButton(onClick = { context.shareText(Links.withDownload("${it.title} on VISTARO: ${Links.contest(it.id)}")) }) {
                        Icon(Icons.Default.Share, "Share", tint = vistaroCrimson)
                    }
                }
            }
            // With no contest, a spinner shows while loading, otherwise a retry box. return@Column
            // skips the rest of the column, but the header and snackbar host stay on screen.
            if (contest == null) {
                when {
                    vm.loading -> LoadingBox()
                    else -> MessageBox("This contest is not available.", "Try again") { vm.load(contestId) }
                }
                return@Column
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Remembered per contest id, so opening a different contest starts again on the
                // first track.
                var trackIndex by remember(contest.id) { mutableStateOf(0) }
                val tracks = tracksOf(contest)
                // The index is clamped because a reload can return fewer tracks. For example,
                // index 1 with a single track becomes 0.
                val track = tracks[trackIndex.coerceIn(0, tracks.size - 1)]
                val twoWay = tracks.size > 1

                Header(contest, tracks, onOpenCommunity)
                if (twoWay) {
                    WaySwitch(tracks, trackIndex) { trackIndex = it }
                    track.hint?.let { HintText(it) }
                }

                // Prizes for the way being shown.
                val ladderPrizes = track.prizes.orEmpty()
                // The fallback prize follows the shown way: givePrize for the "give" track and
                // prize for the other one.
                val fallback = if (track.way == "give") contest.givePrize else contest.prize
                // The unit comes from the track, then from the contest, then defaults to "stars".
                val unit = track.unit ?: contest.unit ?: "stars"
                val ladderTitle = if (!twoWay) "Prizes" else if (track.way == "give") "Prizes for giving stars" else "Prizes for collecting stars"
                PrizeLadder(ladderPrizes, fallback, unit, ladderTitle)

                // Participation is sent with the promoId this screen was opened with.
                Participation(contest, tracks, vm.busy) { vm.participate(promoId) }

                track.progress?.let { MyProgressCard(it, contest.state == "ended") }
                val board = track.leaderboard.orEmpty()
                // The number of prize places for this track, which LeaderRow uses to decide how an
                // unmedalled rank is coloured.
                val trackWin = trackWinners(contest, track)
                if (board.isNotEmpty()) {
                    val suffix = if (!twoWay) "" else if (track.way == "give") " · giving stars" else " · collecting stars"
                    SectionTitle((if (contest.state == "ended") "Final ranking" else "Leaderboard") + suffix)
                    for (row in board) LeaderRow(row, trackWin, onOpenProfile)
                }
                // Your own row is added below the board only when the board has no row marked
                // isMe, for example when you rank 40th but only the top rows are listed.
                track.myRow?.takeIf { r -> board.none { it.isMe } }?.let {
                    SectionTitle("Your place")
                    LeaderRow(it, trackWin, onOpenProfile)
                }

                contest.manage?.let { Manage(it) }
                ShareSection(contest, vm)

                // Only a manager sees the cancel action, and only while the contest is neither
                // finalized nor ended.
                if (contest.isManager && !contest.finalized && contest.state != "ended") {
                    OutlinedButton(
                        onClick = { confirmCancel = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(28.dp),
                    ) { Text("Cancel this contest", color = MaterialTheme.colorScheme.error) }
                }

                val ruleLines = contest.ruleLines.orEmpty()
                if (ruleLines.isNotEmpty()) {
                    SectionTitle("How this contest works")
                    RuleLines(ruleLines)
                }
                if (!contest.rules.isNullOrBlank()) {
                    SectionTitle("Rules from the organiser")
                    Text(contest.rules)
                }
                // navigationBarsPadding keeps the last content clear of the system navigation bar.
                Spacer(Modifier.navigationBarsPadding().height(24.dp))
            }
        }
        // Drawn last inside the Box, so the snackbar sits over the scrolling content at the
        // bottom.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            confirmButton = {
                TextButton(onClick = { confirmCancel = false; vm.cancel(onBack) }) { Text("Cancel contest") }
            },
            dismissButton = { TextButton(onClick = { confirmCancel = false }) { Text("Keep it") } },
            title = { Text("Cancel this contest?") },
            text = { Text("Participation stops and nobody can collect the prizes. If you have already given out prizes, that money is gone.") },
        )
    }
}

/**
 * Draws the banner, description and key figures. The prize places figure adds trackWinners over
 * every track, so tracks with 3 and 5 places show 8.
 */
@Composable
private fun Header(contest: Contest, tracks: List<ContestTrack>, onOpenCommunity: (Long) -> Unit) {
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(coverBrush(contest.id + 2), RoundedCornerShape(26.dp)),
        ) {
            // Decorative translucent circles on the banner.
            Box(Modifier.offset(x = 240.dp, y = (-50).dp).size(160.dp).background(Color(0x22FFFFFF), CircleShape))
            Box(Modifier.offset(x = (-30).dp, y = 90.dp).size(90.dp).background(Color(0x18FFFFFF), CircleShape))
            Text("🏆", modifier = Modifier.align(Alignment.TopEnd).padding(16.dp), fontSize = 54.sp)
            // Using 76% of the width leaves the top-right corner free for the trophy.
            Column(
                Modifier.fillMaxWidth(0.76f).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    StatusPill(
                        contestStateLabel(contest),
                        when (contest.state) { "running" -> vistaroTeal; "upcoming" -> vistaroGold; else -> Color.Gray },
                    )
                    if (contest.audience == "promoters") StatusPill("For promoters", vistaroRed)
                }
                Text(
                    contest.title,
                    color = Color.White,
                    fontSize = 22.sp,
                    lineHeight = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                val community = contest.community
                Text(
                    "by ${ownerLabel(contest)}",
                    color = if (community != null) vistaroYellow else Color.White.copy(alpha = 0.9f),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable(enabled = community != null) {
                        community?.let { onOpenCommunity(it.id) }
                    },
                )
            }
        }
        // A description that is null or only whitespace is not shown.
        if (contest.description.orEmpty().isNotBlank()) Text(contest.description.orEmpty(), color = vistaroInk)
        SoftCard(Modifier.fillMaxWidth(), 22.dp) {
            Column(Modifier.padding(14.dp)) {
                StatLine("From", contest.startDate.orEmpty())
                StatLine("Until", contest.endDate.orEmpty())
                StatLine("What counts", metricLabel(contest))
                StatLine("Prize places", tracks.sumOf { trackWinners(contest, it) }.toString())
                StatLine("Taking part", contest.participants.toString())
            }
        }
    }
}

@Composable
private fun Participation(
    contest: Contest,
    tracks: List<ContestTrack>,
    busy: Boolean,
    onParticipate: () -> Unit,
) {
    val twoWay = tracks.size > 1
    // A give-only contest has a single track whose way is "give". It changes the labels and the
    // hint text below.
    val giveOnly = !twoWay && tracks[0].way == "give"
    SoftCard(Modifier.fillMaxWidth(), 22.dp) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Three states are possible: already joined shows your stats, able to join shows the
            // button, and otherwise the reason you cannot join is shown.
            if (contest.joined) {
                Text("You are taking part.", color = vistaroTeal, fontWeight = FontWeight.Bold)
                // There is one stat row per track, so a two-way contest shows separate given and
                // collected results.
                for (t in tracks) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // A missing score shows 0 and a missing rank shows "-".
                    val score = (t.myScore ?: 0).toString()
                    val rank = t.myRank?.toString() ?: "-"
                    // The promoter audience is checked first, so promoter contests get neutral
                    // labels even when they are two-way.
                    when {
                        contest.audience == "promoters" -> { BigStat(score, "Your result"); BigStat(rank, "Your rank") }
                        twoWay && t.way == "give" -> { BigStat(score, "Stars given"); BigStat(rank, "Rank (giving)") }
                        twoWay -> { BigStat(score, "Stars collected"); BigStat(rank, "Rank (collecting)") }
                        giveOnly -> { BigStat(score, "Stars given"); BigStat(rank, "Your rank") }
                        else -> { BigStat(score, "Your stars"); BigStat(rank, "Your rank") }
                    }
                }
                val won = tracks.filter { it.myWon == true }
                // The winner text appears if any track reports myWon or the contest itself does.
                // The note names the way only when exactly one track of a two-way contest was won.
                if (won.isNotEmpty() || contest.myWon) {
                    val note = when {
                        won.size > 1 -> " in both ways"
                        twoWay && won.size == 1 -> if (won[0].way == "give") " by giving stars" else " by collecting stars"
                        else -> ""
                    }
                    Text("You are a winner$note! The organiser will contact you.", color = vistaroGold, fontWeight = FontWeight.Bold)
                }
            } else if (contest.canParticipate) {
                // While busy the button is disabled and its label changes, which stops a second
                // participate request.
                GradientButton(
                    if (busy) "Please wait..." else "Participate",
                    onClick = onParticipate,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    loading = busy,
                )
                HintText(
                    when {
                        contest.audience == "promoters" -> "Your result counts from the moment you press Participate."
                        twoWay -> "After you press Participate, the stars your posts receive and the stars you give both count. You can win in either way."
                        giveOnly -> "Only the stars you give to other people's posts after pressing Participate count in this contest."
                        else -> "Only the stars you receive after pressing Participate count in this contest."
                    }
                )
                // If the community is null, the hint falls back to "the community".
                if (contest.needJoin) HintText("You will also join ${contest.community?.name ?: "the community"}.")
            } else {
                // A null or blank reason is replaced by a generic sentence.
                Text(contest.cannotReason.orEmpty().ifBlank { "You cannot take part in this contest." })
            }
        }
    }
}

/**
 * Ranks 1 to 3 get a medal. Any other rank is gold when the row has a prize or the rank is within
 * the prize places, otherwise muted. With 5 places, rank 4 is gold and rank 7 is muted unless it
 * carries a prize.
 */
@Composable
private fun LeaderRow(row: ContestRow, winners: Int, onOpenProfile: (Long) -> Unit) {
    val medal = when (row.rank) { 1 -> "🥇"; 2 -> "🥈"; 3 -> "🥉"; else -> null }
    SoftCard(Modifier.fillMaxWidth(), 18.dp) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (row.isMe) vistaroTint else Color.White)
                .clickable { onOpenProfile(row.user.id) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (medal != null) Text(medal, Modifier.width(40.dp), fontSize = 24.sp)
            else Text(
                "#${row.rank}",
                Modifier.width(40.dp),
                color = if (row.prize == null && row.rank > winners) vistaroMuted else vistaroGold,
                fontWeight = FontWeight.ExtraBold,
            )
            Avatar(row.user.photoUrl, row.user.displayName, 38.dp)
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text("${row.user.displayName}${if (row.isMe) " (you)" else ""}", color = vistaroInk, fontWeight = FontWeight.Bold)
                if (!row.viaCommunity.isNullOrBlank()) Text("via ${row.viaCommunity}", color = vistaroMuted, fontSize = 12.sp)
                if (!row.prize.isNullOrBlank()) Text("🎁 ${row.prize}", color = vistaroGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            if (row.won) StatusPill("Winner", vistaroGold, Modifier.padding(end = 8.dp))
            Text(row.score.toString(), color = vistaroCrimson, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

// What the organiser (or a community owner) sees for their own contest.
@Composable
private fun Manage(m: ContestManage) {
    // The title depends on whether the viewer owns the contest or only manages a community in it.
    SectionTitle(if (m.isOwner) "Results for you (the organiser)" else "Results of your community")
    SoftCard(Modifier.fillMaxWidth(), 22.dp) {
        Column(Modifier.padding(12.dp)) {
            StatLine("People who pressed Participate", m.totalParticipants.toString())
            // Per-way totals replace the single total only when more than one way is reported, and
            // a missing title falls back to a give or collect label.
            if (m.wayTotals.orEmpty().size > 1) {
                for (w in m.wayTotals.orEmpty())
                    StatLine("Total · ${w.title ?: if (w.way == "give") "Give stars" else "Collect stars"}", w.totalScore.toString())
            } else {
                StatLine("Total score", m.totalScore.toString())
            }
            // The per-community breakdown lists participants and score for each community.
            if (m.byCommunity.isNotEmpty()) {
                HintText("Where they came from:", Modifier.padding(top = 6.dp))
                for (c in m.byCommunity) StatLine(c.name, "${c.participants} people · ${c.score}")
            }
        }
    }
}

// Promoters can send this contest to their community. Tap again to take it back.
@Composable
private fun ShareSection(contest: Contest, vm: ContestViewModel) {
    val options = contest.shareOptions.orEmpty()
    // Nothing is drawn when there are no share options, so users who cannot share see no section.
    if (options.isEmpty()) return
    SectionTitle("Share with your community promoters")
    HintText("Your promoters join the same contest. Their results are added to the total. Nothing is copied.")
    for (opt in options) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(opt.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // Each option toggles: a shared community offers "Take back", which calls unshare, and
            // an unshared one offers "Send", which calls share, both with the community's id.
            if (opt.shared) {
                OutlinedButton(onClick = { vm.unshare(opt.communityId) }) { Text("Take back") }
            } else {
                Button(onClick = { vm.share(opt.communityId) }) { Text("Send") }
            }
        }
    }
}
