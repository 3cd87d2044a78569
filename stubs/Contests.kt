package com.calbeto.vistaro.stubs

import com.calbeto.vistaro.data.model.ByCommunity
import com.calbeto.vistaro.data.model.Contest
import com.calbeto.vistaro.data.model.ContestEnvelope
import com.calbeto.vistaro.data.model.ContestManage
import com.calbeto.vistaro.data.model.ContestPage
import com.calbeto.vistaro.data.model.ContestProgress
import com.calbeto.vistaro.data.model.ContestRow
import com.calbeto.vistaro.data.model.ContestTrack
import com.calbeto.vistaro.data.model.Featured
import com.calbeto.vistaro.data.model.LeaderboardPage
import com.calbeto.vistaro.data.model.NotCounted
import com.calbeto.vistaro.data.model.OkResponse
import com.calbeto.vistaro.data.model.PrizeInput
import com.calbeto.vistaro.data.model.PrizeLine
import com.calbeto.vistaro.data.model.ProgressTier
import com.calbeto.vistaro.data.model.PromoterInfo
import com.calbeto.vistaro.data.model.PromoterState
import com.calbeto.vistaro.data.model.PromoterTotals
import com.calbeto.vistaro.data.model.Promotion
import com.calbeto.vistaro.data.model.PromotionEnvelope
import com.calbeto.vistaro.data.model.PromotionPage
import com.calbeto.vistaro.data.model.ShareOption
import com.calbeto.vistaro.data.model.WayTotal
import java.time.Instant
import java.time.LocalDate

/** communityId null: an official contest (owner_type "main"). Prize lists are best first. */
class ContestRec(val id: Long, val communityId: Long?, val title: String, val description: String, val rules: String,
                 val collectPrizes: List<PrizeInput>, val givePrizes: List<PrizeInput>, val audience: String,
                 val metric: String, val countMode: String, val start: LocalDate, val end: LocalDate,
                 val shareable: Boolean, val collect: Boolean, val give: Boolean, val createdAt: Instant) {
    var cancelled = false
    var cancelledAt: Instant? = null
    /** Communities whose promoters may take part too. */
    val sharedWith = mutableSetOf<Long>()
}

/** Someone who pressed Participate; only what happens after [joinedAt] counts. */
class EntryRec(val contestId: Long, val userId: Long, val joinedAt: Instant, val viaCommunityId: Long?, val promotionId: Long?)

/** status: pending, approved, rejected or suspended. */
class PromoterRec(var status: String, var note: String, var link: String, var rejectReason: String?, var appliedAt: Instant)

/** status: pending, approved (live between startsAt and endsAt), rejected or ended. */
class PromotionRec(val id: Long, val ownerId: Long, val targetType: String, val targetId: Long, val title: String,
                   val message: String, val days: Int, val createdAt: Instant) {
    var status = "pending"
    var rejectReason: String? = null
    var startsAt: Instant? = null
    var endsAt: Instant? = null
}

/** kind: click, join or participant, brought by [promoterId] (through [promotionId] when there is one). */
class AttributionRec(val kind: String, val promotionId: Long?, val promoterId: Long, val communityId: Long?,
                     val contestId: Long?, val userId: Long, val at: Instant)

const val MAX_ACTIVE_PROMOTIONS = 3
const val MAX_PROMOTION_DAYS = 30
const val LEADERBOARD_SIZE = 20

fun ordinal(n: Int): String {
    if (n % 100 in 11..13) return "${n}th"
    return when (n % 10) { 1 -> "${n}st"; 2 -> "${n}nd"; 3 -> "${n}rd"; else -> "${n}th" }
}

// ---- contest state and scores ----

fun State.contestState(c: ContestRec) = when {
    c.cancelled -> "ended"
    today() < c.start -> "upcoming"
    today() > c.end -> "ended"
    else -> "running"
}
fun State.finalized(c: ContestRec) = c.cancelled || today() > c.end
private fun State.windowEnd(c: ContestRec): Instant = c.cancelledAt ?: startOf(c.end.plusDays(1))
private fun State.counted(c: ContestRec, e: EntryRec, at: Instant) = at >= e.joinedAt && at >= startOf(c.start) && at < windowEnd(c)
fun State.entry(c: ContestRec, userId: Long) = entries.firstOrNull { it.contestId == c.id && it.userId == userId }
private fun ways(c: ContestRec) = listOfNotNull("collect".takeIf { c.collect }, "give".takeIf { c.give })
private fun unitOf(c: ContestRec, way: String) = if (c.audience == "promoters") "people" else if (way == "give") "stars given" else "stars"
private fun titleOf(c: ContestRec, way: String) =
    if (c.audience == "promoters") "Bring people" else if (way == "give") "Give stars" else "Collect stars"

/**
 * collect: stars received on one's own posts (only posts made since the start with count_mode new_posts);
 * give: stars given to other people's posts; promoters: people who joined or took part through them.
 * Only what happens between pressing Participate and the contest's end counts.
 */
fun State.score(c: ContestRec, e: EntryRec, way: String): Int = when {
    c.audience == "promoters" -> attributions.count { a ->
        a.promoterId == e.userId && a.kind != "click" && counted(c, e, a.at) &&
            (c.metric == "total" || a.kind == (if (c.metric == "joins") "join" else "participant")) &&
            (c.communityId == null || a.communityId == c.communityId || a.communityId == e.viaCommunityId)
    }
    way == "give" -> stars.count { it.giverId == e.userId && counted(c, e, it.at) && posts[it.postId]?.ownerId != e.userId }
    else -> stars.count { s ->
        val p = posts[s.postId]
        p != null && p.ownerId == e.userId && counted(c, e, s.at) && (c.countMode != "new_posts" || p.createdAt >= startOf(c.start))
    }
}

/** Highest score first; a tie goes to whoever pressed Participate first. */
private fun State.ranked(c: ContestRec, way: String): List<Pair<EntryRec, Int>> =
    entries.filter { it.contestId == c.id && it.userId in users }.map { it to score(c, it, way) }
        .sortedWith(compareByDescending<Pair<EntryRec, Int>> { it.second }.thenBy { it.first.joinedAt }.thenBy { it.first.userId })

private fun prizeLines(inputs: List<PrizeInput>, unit: String): List<PrizeLine> {
    var from = 1
    return inputs.mapIndexed { i, p ->
        val to = from + p.places - 1
        PrizeLine(i, if (p.places == 1) ordinal(from) else "${ordinal(from)} to ${ordinal(to)}", from, to, p.places,
            p.prize, p.minScore, unit).also { from = to + 1 }
    }
}

/** A row wins once the contest is over (not cancelled): placed within a prize line and at its minimum score. */
private fun State.rows(v: UserRec, c: ContestRec, way: String, lines: List<PrizeLine>): List<ContestRow> {
    val over = finalized(c) && !c.cancelled
    return ranked(c, way).mapIndexed { i, (e, s) ->
        val line = lines.firstOrNull { i + 1 in it.from..it.to }
        val won = over && line != null && s >= maxOf(line.minScore, 1)
        ContestRow(i + 1, owner(users.getValue(e.userId)), s, won, e.viaCommunityId?.let { communities[it]?.name },
            e.userId == v.id, e.joinedAt.toString(), if (won) line!!.prize else null)
    }
}

private fun plural(n: Int, word: String) = "$n $word${if (n == 1) "" else "s"}"

/** Stars inside the contest's days that did not count, with the reasons (members contests). */
private fun State.notCounted(c: ContestRec, way: String, e: EntryRec): NotCounted? {
    if (c.audience != "members") return null
    val start = startOf(c.start)
    val end = windowEnd(c)
    val lines = mutableListOf<String>()
    var total = 0
    if (way == "collect") {
        val got = stars.filter { s -> posts[s.postId]?.ownerId == e.userId && s.at >= start && s.at < end }
        val early = got.count { it.at < e.joinedAt }
        val old = if (c.countMode != "new_posts") 0 else got.count { it.at >= e.joinedAt && posts.getValue(it.postId).createdAt < start }
        if (early > 0) lines += "${plural(early, "star")} came before you pressed Participate."
        if (old > 0) lines += "${plural(old, "star")} went to posts from before the contest started."
        total = early + old
    } else {
        total = stars.count { it.giverId == e.userId && it.at >= start && it.at < e.joinedAt }
        if (total > 0) lines += "${plural(total, "star")} you gave before you pressed Participate."
    }
    return if (total == 0) null else NotCounted(total, lines)
}

private fun State.progress(c: ContestRec, way: String, e: EntryRec, me: ContestRow, rows: List<ContestRow>,
                           lines: List<PrizeLine>, unit: String): ContestProgress {
    val toNext = if (me.rank == 1) 0 else rows[me.rank - 2].score - me.score + 1
    val headline = when (contestState(c)) {
        "upcoming" -> "The contest starts on ${c.start}. Your $unit count from then."
        "ended" -> "You finished #${me.rank} of ${rows.size} with ${me.score} $unit."
        else -> if (me.rank == 1) "You are #1 of ${rows.size}. Keep it up!"
        else "You are #${me.rank} of ${rows.size} – $toNext more $unit to reach #${me.rank - 1}."
    }
    val tiers = lines.map { l ->
        val reached = me.score >= l.minScore
        val inRange = me.rank in l.from..l.to
        val status = when {
            inRange && reached -> "holding"
            me.rank < l.from -> "above"
            else -> "to_go"
        }
        val note = when (status) {
            "holding" -> "You are in line for this prize."
            "above" -> "You are placed above this prize."
            else -> if (!reached) "${l.minScore - me.score} more $unit needed, and a place from ${ordinal(l.from)} to ${ordinal(l.to)}."
            else "Reach ${ordinal(l.to)} place or better to win this."
        }
        ProgressTier(l.index, l.label, l.prize, l.minScore, (l.minScore - me.score).coerceAtLeast(0),
            if (l.minScore <= 0) 100 else (me.score * 100 / l.minScore).coerceAtMost(100), reached, inRange, status, note)
    }
    return ContestProgress(me.score, me.rank, rows.size, unit, toNext, headline, tiers, notCounted(c, way, e))
}

private fun State.wayRules(c: ContestRec, way: String): List<String> = when {
    c.audience == "promoters" -> listOf(
        when (c.metric) {
            "joins" -> "Each person who joins the community through your promotion counts once."
            "participants" -> "Each person who takes part in a contest through your promotion counts once."
            else -> "Each person who joins or takes part through your promotion counts."
        },
        "Only people who come after you press Participate count.")
    way == "give" -> listOf("Only the stars you give to other people's posts after pressing Participate count.",
        "Stars given inside the community or on the main feed both count.")
    else -> listOfNotNull("Only the stars your posts receive after pressing Participate count.",
        "Only posts made on or after ${c.start} count.".takeIf { c.countMode == "new_posts" })
}

private fun State.ruleLines(c: ContestRec): List<String> =
    listOf("The contest runs from ${c.start} to ${c.end} (both days included).") + ways(c).flatMap { wayRules(c, it) }.distinct() +
        "Winners are fixed after the last day. The organiser will contact them."

private fun State.track(v: UserRec, c: ContestRec, way: String): ContestTrack {
    val unit = unitOf(c, way)
    val lines = prizeLines(if (way == "give") c.givePrizes else c.collectPrizes, unit)
    val rows = rows(v, c, way, lines)
    val mine = rows.firstOrNull { it.isMe }
    val hint = when {
        c.audience == "promoters" -> "People who join or take part through your promotions."
        way == "give" -> "Stars you give to other people's posts, inside the community or on the main feed."
        else -> "Stars your posts receive."
    }
    return ContestTrack(way, titleOf(c, way), hint, unit, lines, wayRules(c, way),
        mine?.let { progress(c, way, entry(c, v.id)!!, it, rows, lines, unit) }, rows.take(LEADERBOARD_SIZE),
        mine?.rank, mine?.score, mine, mine?.won)
}

// ---- viewer rules ----

/** Promoter contests are for the community's promoters (and those of communities it is shared with); official ones for approved promoters too. */
private fun State.inClub(v: UserRec, c: ContestRec): Boolean =
    (c.communityId == null && v.promoter?.status == "approved") ||
        communityPromoters.any { it.userId == v.id && (it.communityId == c.communityId || it.communityId in c.sharedWith) }

fun State.needJoin(v: UserRec, c: ContestRec) = c.audience == "members" && c.communityId != null && !isActive(c.communityId, v.id)

fun State.cannotReason(v: UserRec, c: ContestRec): String? {
    val comm = c.communityId?.let { communities[it] }
    val m = comm?.let { member(it.id, v.id) }
    return when {
        c.cancelled -> "This contest was cancelled."
        contestState(c) == "ended" -> "This contest has ended."
        c.audience == "promoters" && !inClub(v, c) ->
            if (comm == null) "This contest is for approved promoters only." else "This contest is for the promoters of ${comm.name} only."
        m?.status == "banned" -> "You cannot take part in this contest."
        c.audience == "members" && m?.status == "pending" -> "Your request to join ${comm!!.name} is waiting for an admin."
        else -> null
    }
}

fun State.isManager(v: UserRec, c: ContestRec) =
    (c.communityId != null && isAdmin(c.communityId, v.id)) || c.sharedWith.any { isAdmin(it, v.id) }

/** The organiser sees everyone; the admin of a community it was shared with sees the people who came through it. */
private fun State.manage(v: UserRec, c: ContestRec): ContestManage {
    val organiser = c.communityId != null && isAdmin(c.communityId, v.id)
    val mine = c.sharedWith.filter { isAdmin(it, v.id) }.toSet()
    val scope = entries.filter { it.contestId == c.id && it.userId in users && (organiser || it.viaCommunityId in mine) }
    val wayTotals = ways(c).map { w -> WayTotal(w, titleOf(c, w), scope.sumOf { score(c, it, w) }) }
    val byCommunity = scope.groupBy { it.viaCommunityId ?: c.communityId ?: 0L }.map { (cid, list) ->
        ByCommunity(cid, communities[cid]?.name ?: "Vistaro", list.size, list.sumOf { e -> ways(c).sumOf { score(c, e, it) } })
    }
    return ContestManage(scope.size, wayTotals.sumOf { it.totalScore }, byCommunity, organiser, wayTotals)
}

private fun State.shareOptions(v: UserRec, c: ContestRec): List<ShareOption>? {
    if (!c.shareable || contestState(c) == "ended") return null
    return communities.values.filter { it.status == "approved" && it.id != c.communityId && isAdmin(it.id, v.id) }
        .map { ShareOption(it.id, it.name, it.id in c.sharedWith) }.ifEmpty { null }
}

fun State.contestView(v: UserRec, c: ContestRec): Contest {
    val tracks = ways(c).map { track(v, c, it) }
    val first = tracks.first()
    val joined = entry(c, v.id) != null
    val reason = if (joined) null else cannotReason(v, c)
    val manager = isManager(v, c)
    val comm = c.communityId?.let { communities[it] }
    return Contest(
        id = c.id, title = c.title, description = c.description.ifEmpty { null }, prize = first.prizes?.firstOrNull()?.prize,
        prizes = first.prizes, unit = first.unit, ownerType = if (comm == null) "main" else "community",
        community = comm?.let { communityRef(it) }, audience = c.audience, metric = c.metric, countMode = c.countMode,
        reach = null, shareable = c.shareable, state = contestState(c), finalized = finalized(c),
        startsAt = startOf(c.start).toString(), endsAt = windowEnd(c).toString(), startDate = c.start.toString(),
        endDate = c.end.toString(), winners = tracks.sumOf { t -> t.prizes.orEmpty().sumOf { it.places } },
        participants = entries.count { it.contestId == c.id && it.userId in users }, joined = joined, myScore = first.myScore,
        myWon = tracks.any { it.myWon == true }, canParticipate = !joined && reason == null, cannotReason = reason,
        needJoin = !joined && needJoin(v, c), sharedCount = c.sharedWith.size, isManager = manager,
        rules = c.rules.ifEmpty { null }, ruleLines = ruleLines(c), progress = first.progress, leaderboard = first.leaderboard,
        myRank = first.myRank, myRow = first.myRow, manage = if (manager) manage(v, c) else null,
        shareOptions = shareOptions(v, c), ways = tracks.map { it.way }, wayTitles = tracks.map { it.title!! },
        givePrize = c.givePrizes.firstOrNull()?.prize, tracks = tracks,
    )
}

// ---- contests ----

private fun State.visibleContest(c: ContestRec) = c.communityId == null || communities[c.communityId]?.status == "approved"

private fun State.contest(id: Long): ContestRec =
    contests[id]?.takeIf { visibleContest(it) } ?: notFound("This contest is not there any more.", "no_contest")

fun State.searchContests(v: UserRec, q: String): List<Contest> =
    contests.values.filter { visibleContest(it) && q.isNotEmpty() && it.title.lowercase().contains(q) }
        .sortedByDescending { it.id }.map { contestView(v, it) }

/**
 * "" lists the current contests (running and upcoming); community_id narrows any tab to the contests of a
 * community and those shared with it; "shareable" lists the shareable contests a community could join.
 */
fun State.contestList(v: UserRec, tab: String, communityId: Long, page: Int): ContestPage {
    val all = contests.values.filter { visibleContest(it) }
    val list = if (tab == "shareable") all.filter { it.shareable && contestState(it) != "ended" && it.communityId != communityId }
    else all.filter { communityId <= 0 || it.communityId == communityId || communityId in it.sharedWith }.filter {
        when (tab) {
            "" -> contestState(it) != "ended"
            "running", "upcoming", "ended" -> contestState(it) == tab
            "mine" -> entry(it, v.id) != null
            else -> bad("Unknown tab \"$tab\".", "invalid_tab")
        }
    }
    val (items, more) = paged(list.sortedByDescending { it.id }, page)
    return ContestPage(items.map { contestView(v, it) }, page, more)
}

fun State.contestEnvelope(v: UserRec, id: Long) = ContestEnvelope(contestView(v, contest(id)), null)

fun State.leaderboard(v: UserRec, id: Long, page: Int): LeaderboardPage {
    val c = contest(id)
    val way = ways(c).first()
    val (items, more) = paged(rows(v, c, way, prizeLines(if (way == "give") c.givePrizes else c.collectPrizes, unitOf(c, way))), page)
    return LeaderboardPage(items, page, more)
}

private fun prizes(list: List<Form>?, what: String): List<PrizeInput> {
    val out = list.orEmpty().map { p ->
        val prize = p.str("prize").trim()
        if (prize.isEmpty() || prize.length > 80) bad("Please write each prize for $what (at most 80 characters).", "invalid_prize")
        val min = p.long("min_score")?.toInt() ?: 0
        val places = p.long("places")?.toInt() ?: 1
        if (min < 0) bad("A target score cannot be below 0.", "invalid_prize")
        if (places !in 1..50) bad("Each prize line can have 1 to 50 places.", "invalid_prize")
        PrizeInput(prize, min, places)
    }
    if (out.isEmpty()) bad("Please write the 1st prize for $what.", "prize_required")
    if (out.size > 10) bad("A contest can have at most 10 prize lines.", "invalid_prize")
    if (out.zipWithNext().any { (a, b) -> b.minScore > a.minScore }) {
        bad("A lower place cannot need a higher score than the place above it.", "invalid_prize")
    }
    return out
}

/** The community's admins create contests; its members are told. */
fun State.createContest(v: UserRec, communityId: Long, f: Form): ContestEnvelope {
    val comm = community(communityId)
    requireAdmin(comm, v)
    if (comm.status != "approved") forbidden("${comm.name} is not approved yet.", "not_approved")
    val title = f.str("title").trim()
    if (title.length < 3 || title.length > 100) bad("Please give the contest a title of 3 to 100 characters.", "invalid_title")
    val description = f.opt("description")?.trim() ?: ""
    val rules = f.opt("rules")?.trim() ?: ""
    if (description.length > 1000) bad("The description can have at most 1000 characters.")
    if (rules.length > 800) bad("The rules can have at most 800 characters.")
    val audience = f.str("audience")
    if (audience !in listOf("members", "promoters")) bad("Please choose who can take part.", "invalid_audience")
    val promoters = audience == "promoters"
    val metric = f.str("metric")
    if (if (promoters) metric !in listOf("joins", "participants", "total") else metric != "stars") bad("Please choose what counts.", "invalid_metric")
    val countMode = if (promoters) "all_posts" else f.opt("count_mode") ?: "all_posts"
    if (countMode !in listOf("new_posts", "all_posts")) bad("Please choose which posts count.", "invalid_count_mode")
    val start = date(f.opt("start_date"), "start date")
    val end = date(f.opt("end_date"), "end date")
    if (start < today()) bad("The start date cannot be in the past.", "invalid_date")
    if (end < start) bad("The end date must be on or after the start date.", "invalid_date")
    if (end > start.plusDays(365)) bad("A contest can run for at most a year.", "invalid_date")
    val collect = promoters || f.bool("collect") != false
    val give = !promoters && f.bool("give") == true
    if (!collect && !give) bad("Please choose at least one way to win: collecting stars or giving stars.", "no_way")
    val c = ContestRec(nextId("contest"), comm.id, title, description, rules,
        if (collect) prizes(f.list("prizes"), if (promoters) "this contest" else "collecting stars") else emptyList(),
        if (give) prizes(f.list("give_prizes"), "giving stars") else emptyList(), audience, metric, countMode, start, end,
        f.bool("shareable") == true, collect, give, now())
    contests[c.id] = c
    val told = if (promoters) communityPromoterIds(comm.id)
    else members.filter { it.communityId == comm.id && it.status == "active" }.map { it.userId }
    told.filter { it != v.id }.forEach { notify(it, "contest", "New contest in ${comm.name}", c.title, "contest", c.id) }
    return ContestEnvelope(contestView(v, c), "Your contest is saved.")
}

/** The team's official contest (no community), for tests and the stand-alone server. */
fun State.createOfficialContest(title: String, prizes: List<PrizeInput>, start: LocalDate, end: LocalDate,
                                audience: String = "members", metric: String = "stars", shareable: Boolean = false,
                                givePrizes: List<PrizeInput> = emptyList()): ContestRec {
    val c = ContestRec(nextId("contest"), null, title, "", "", prizes, givePrizes, audience, metric, "all_posts", start, end,
        shareable, prizes.isNotEmpty(), givePrizes.isNotEmpty(), now())
    contests[c.id] = c
    return c
}

/**
 * Needs can_participate. A members contest of a community the viewer has not joined needs auto_join, which joins
 * by the community's join mode. With promotion_id, the promotion's promoter gets a participant.
 */
fun State.participate(v: UserRec, id: Long, promotionId: Long?, viaCommunityId: Long?, autoJoin: Boolean?): ContestEnvelope {
    val c = contest(id)
    if (entry(c, v.id) != null) return ContestEnvelope(contestView(v, c), "You are already taking part.")
    cannotReason(v, c)?.let { forbidden(it, "cannot_participate") }
    if (needJoin(v, c)) {
        val comm = communities.getValue(c.communityId!!)
        if (autoJoin != true) forbidden("Please join ${comm.name} first.", "need_join")
        val message = joinCommunity(v, comm, promotionId)
        if (!isActive(comm.id, v.id)) conflict("$message You can take part once you are a member.", "join_pending")
    }
    val via = if (c.audience != "promoters" || communityPromoters.any { it.userId == v.id && it.communityId == c.communityId }) null
    else viaCommunityId?.takeIf { cid -> cid in c.sharedWith && communityPromoters.any { it.userId == v.id && it.communityId == cid } }
        ?: c.sharedWith.firstOrNull { cid -> communityPromoters.any { it.userId == v.id && it.communityId == cid } }
    entries += EntryRec(c.id, v.id, now(), via, promotionId)
    val p = promotionId?.let { promotions[it] }
    if (p != null && live(p) && p.ownerId != v.id &&
        (if (p.targetType == "contest") p.targetId == c.id else p.targetId == c.communityId) &&
        attributions.none { it.kind == "participant" && it.promotionId == p.id && it.userId == v.id }) {
        attributions += AttributionRec("participant", p.id, p.ownerId, c.communityId, c.id, v.id, now())
    }
    return ContestEnvelope(contestView(v, c), "You are in. Good luck!")
}

fun State.shareContest(v: UserRec, id: Long, communityId: Long): ContestEnvelope {
    val c = contest(id)
    val comm = community(communityId)
    requireAdmin(comm, v)
    if (!c.shareable) forbidden("This contest cannot be shared.", "not_shareable")
    if (contestState(c) == "ended") conflict("This contest has ended.", "ended")
    if (comm.status != "approved") forbidden("${comm.name} is not approved yet.", "not_approved")
    if (comm.id == c.communityId) bad("This contest already belongs to ${comm.name}.", "own_contest")
    if (c.sharedWith.add(comm.id)) {
        communityPromoters.filter { it.communityId == comm.id && it.userId != v.id }.forEach {
            notify(it.userId, "contest", "A contest for the promoters of ${comm.name}", c.title, "contest", c.id)
        }
    }
    return ContestEnvelope(contestView(v, c), "Shared with your promoters.")
}

fun State.unshareContest(v: UserRec, id: Long, communityId: Long): OkResponse {
    val c = contest(id)
    requireAdmin(community(communityId), v)
    c.sharedWith.remove(communityId)
    return OkResponse(true)
}

/** The organiser ends the contest at once, without winners; the participants are told. */
fun State.cancelContest(v: UserRec, id: Long): OkResponse {
    val c = contest(id)
    if (c.communityId == null || !isAdmin(c.communityId, v.id)) forbidden("Only the organiser can cancel this contest.", "not_organiser")
    if (finalized(c)) conflict("This contest has already ended.", "ended")
    c.cancelled = true
    c.cancelledAt = now()
    entries.filter { it.contestId == c.id && it.userId != v.id }.forEach {
        notify(it.userId, "contest", "${c.title} was cancelled", "The organiser ended it without winners.", "contest", c.id)
    }
    return OkResponse(true)
}

// ---- promoters and promotions ----

/** The community a promotion brings people to: its own, or that of the contest it promotes. */
fun State.targetCommunity(p: PromotionRec): Long? = if (p.targetType == "community") p.targetId else contests[p.targetId]?.communityId

fun State.live(p: PromotionRec): Boolean {
    val s = p.startsAt ?: return false
    return p.status == "approved" && now() >= s && now() < p.endsAt!!
}

private fun State.count(p: PromotionRec, kind: String) = attributions.count { it.promotionId == p.id && it.kind == kind }

fun State.promoterState(v: UserRec): PromoterState {
    val mine = promotions.values.filter { it.ownerId == v.id }
    return PromoterState(v.promoter?.let { PromoterInfo(it.status, it.note, it.link.ifEmpty { null }, it.rejectReason, it.appliedAt.toString()) },
        PromoterTotals(mine.size, mine.sumOf { count(it, "click") }, mine.sumOf { count(it, "join") }, mine.sumOf { count(it, "participant") }),
        MAX_ACTIVE_PROMOTIONS, MAX_PROMOTION_DAYS)
}

/** A new application, or a new try after a rejection. */
fun State.applyPromoter(v: UserRec, note: String, link: String): PromoterState {
    val n = note.trim()
    val l = link.trim()
    if (n.length < 10) bad("Please tell us in a few words how you will promote (at least 10 characters).", "invalid_note")
    if (n.length > 300) bad("Please keep it under 300 characters.", "invalid_note")
    if (l.length > 200) bad("The link can have at most 200 characters.", "invalid_link")
    when (v.promoter?.status) {
        "pending" -> conflict("Your application is waiting for our team.", "pending")
        "approved" -> conflict("You are already a promoter.", "approved")
        "suspended" -> forbidden("Your promoter role is paused. Please contact us.", "suspended")
    }
    v.promoter = PromoterRec("pending", n, l, null, now())
    if (autoApprove) decidePromoter(v.id, "approved", null)
    return promoterState(v)
}

/** The team's decision: approved, rejected or suspended. */
fun State.decidePromoter(userId: Long, status: String, reason: String?) {
    val p = user(userId).promoter ?: notFound("This person has not applied.")
    p.status = status
    p.rejectReason = reason
    val title = when (status) {
        "approved" -> "You are now a promoter"
        "rejected" -> "Your promoter application was not approved"
        else -> "Your promoter role is paused"
    }
    notify(userId, "promoter_$status", title, reason, "promoter", 0)
}

private fun State.targetOf(p: PromotionRec): Pair<String?, String?> = if (p.targetType == "community")
    communities[p.targetId].let { it?.name to url(it?.logo) }
else contests[p.targetId].let { c -> c?.title to url(c?.communityId?.let { communities[it] }?.logo) }

fun State.promotionView(p: PromotionRec): Promotion {
    val (name, logo) = targetOf(p)
    return Promotion(p.id, p.title, p.message.ifEmpty { null }, p.status, p.rejectReason, p.targetType, p.targetId, name, logo,
        p.days, p.startsAt?.toString(), p.endsAt?.toString(), live(p), count(p, "click"), count(p, "join"),
        count(p, "participant"), p.createdAt.toString())
}

/** Approved promoters, at most [MAX_ACTIVE_PROMOTIONS] live or pending at a time, for approved communities or members contests. */
fun State.createPromotion(v: UserRec, targetType: String, targetId: Long, title: String, message: String, days: Int): PromotionEnvelope {
    if (v.promoter?.status != "approved") forbidden("Only approved promoters can create promotions.", "not_promoter")
    val t = title.trim()
    if (t.length < 3 || t.length > 80) bad("Please write a short headline (3 to 80 characters).", "invalid_title")
    if (message.length > 300) bad("The message can have at most 300 characters.", "invalid_message")
    if (days !in 1..MAX_PROMOTION_DAYS) bad("A promotion can run 1 to $MAX_PROMOTION_DAYS days.", "invalid_days")
    when (targetType) {
        "community" -> if (community(targetId).status != "approved") bad("This community is not open yet.", "invalid_target")
        "contest" -> contest(targetId).let {
            if (it.audience != "members" || contestState(it) == "ended") bad("Only current contests for members can be promoted.", "invalid_target")
        }
        else -> bad("Please choose what you want to promote.", "invalid_target")
    }
    if (promotions.values.count { it.ownerId == v.id && (it.status == "pending" || live(it)) } >= MAX_ACTIVE_PROMOTIONS) {
        conflict("You can run at most $MAX_ACTIVE_PROMOTIONS promotions at a time. End one first.", "too_many")
    }
    val p = PromotionRec(nextId("promotion"), v.id, targetType, targetId, t, message.trim(), days, now())
    promotions[p.id] = p
    if (autoApprove) decidePromotion(p.id, true, null)
    return PromotionEnvelope(promotionView(p), if (live(p)) "Your promotion is live." else "Sent to our team for approval.", true, null, null)
}

/** The team's decision; an approved promotion runs from now for its days. */
fun State.decidePromotion(id: Long, approve: Boolean, reason: String?) {
    val p = promotions[id] ?: notFound("No such promotion.")
    if (approve) {
        p.status = "approved"; p.startsAt = now(); p.endsAt = now().plusSeconds(p.days * 86_400L)
        notify(p.ownerId, "promotion_approved", "Your promotion is live", p.title, "promotion", p.id)
    } else {
        p.status = "rejected"; p.rejectReason = reason
        notify(p.ownerId, "promotion_rejected", "Your promotion was not approved", reason, "promotion", p.id)
    }
}

/** Opening someone else's live promotion counts one click per person. */
fun State.promotion(v: UserRec, id: Long): PromotionEnvelope {
    val p = promotions[id] ?: notFound("This promotion is not there any more.", "no_promotion")
    if (p.ownerId != v.id && live(p) && attributions.none { it.kind == "click" && it.promotionId == p.id && it.userId == v.id }) {
        attributions += AttributionRec("click", p.id, p.ownerId, null, null, v.id, now())
    }
    val community = communities[p.targetId]?.takeIf { p.targetType == "community" && it.status == "approved" }?.let { communityView(v, it) }
    val contest = contests[p.targetId]?.takeIf { p.targetType == "contest" && visibleContest(it) }?.let { contestView(v, it) }
    return PromotionEnvelope(promotionView(p), null, p.ownerId == v.id, community, contest)
}

fun State.endPromotion(v: UserRec, id: Long): OkResponse {
    val p = promotions[id] ?: notFound("This promotion is not there any more.", "no_promotion")
    if (p.ownerId != v.id) forbidden("Only the promoter who made it can end it.", "not_owner")
    p.status = "ended"
    return OkResponse(true)
}

fun State.myPromotions(v: UserRec, page: Int): PromotionPage {
    val (items, more) = paged(promotions.values.filter { it.ownerId == v.id }.sortedByDescending { it.id }, page)
    return PromotionPage(items.map { promotionView(it) }, page, more)
}

private fun State.joinedTarget(v: UserRec, type: String?, id: Long): Boolean? = when (type) {
    "community" -> isActive(id, v.id)
    "contest" -> contests[id]?.let { entry(it, v.id) != null }
    else -> null
}

/** The official banners, then the live promotions. */
fun State.featured(v: UserRec): List<Featured> = banners.map { it.copy(joined = joinedTarget(v, it.targetType, it.targetId)) } +
    promotions.values.filter { live(it) && !blockedEither(v.id, it.ownerId) }.sortedByDescending { it.id }.map { p ->
        Featured("promo", p.id, p.title, p.message.ifEmpty { null }, targetOf(p).second, label = "Promoted",
            targetType = p.targetType, targetId = p.targetId, url = null, promotionId = p.id,
            cta = if (p.targetType == "community") "Join" else "Take part", joined = joinedTarget(v, p.targetType, p.targetId))
    }

/** The team's banner on the feed; [targetType] community or contest, or an [url]. */
fun State.addBanner(title: String, body: String?, targetType: String? = null, targetId: Long = 0, url: String? = null,
                    imageUrl: String? = null, videoUrl: String? = null, videoLink: String? = null): Featured =
    Featured("official", nextId("banner"), title, body, imageUrl, if (videoUrl != null || videoLink != null) "video" else null,
        videoUrl, videoLink, null, targetType, targetId, url, 0, null, null).also { banners += it }

/** The team's offer, open to everyone. */
fun State.addOfficialOffer(title: String, price: Double?, oldPrice: Double?, days: Int, start: LocalDate = today()): OfferRec =
    OfferRec(nextId("offer"), null, title, "", price, oldPrice, "", "", "", start, start.plusDays(days - 1L), now())
        .also { offers[it.id] = it }
