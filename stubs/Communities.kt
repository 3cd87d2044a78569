/*
 * Keeps communities, their memberships, promoters, frames, chat messages, offers and a user's
 * business as records in the State collections, and turns them into the response models that
 * callers get back. Most public functions follow one path: look up the community or offer, check
 * the viewer with isAdmin, requireAdmin, visibleCommunity or canSeeOffer, change the records in
 * place, then build a fresh view such as communityView or offerView from the shared collections.
 * The helpers bad, forbidden, notFound and conflict end a call with a message and a code. Roles
 * and statuses are plain strings, and admin rights mean an active membership whose role is not
 * "member". A new community records its owner as an active member before any approval is decided,
 * so the owner counts as an admin from the start.
 */
package com.calbeto.vistaro.stubs

import com.calbeto.vistaro.data.model.Business
import com.calbeto.vistaro.data.model.BusinessEnvelope
import com.calbeto.vistaro.data.model.ChatEnvelope
import com.calbeto.vistaro.data.model.ChatMessage
import com.calbeto.vistaro.data.model.ChatPage
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.CommunityEnvelope
import com.calbeto.vistaro.data.model.CommunityPage
import com.calbeto.vistaro.data.model.CommunityPromoter
import com.calbeto.vistaro.data.model.CommunityPromoters
import com.calbeto.vistaro.data.model.CommunityRef
import com.calbeto.vistaro.data.model.FeedPage
import com.calbeto.vistaro.data.model.Frame
import com.calbeto.vistaro.data.model.FrameEnvelope
import com.calbeto.vistaro.data.model.Member
import com.calbeto.vistaro.data.model.MemberPage
import com.calbeto.vistaro.data.model.MuteResult
import com.calbeto.vistaro.data.model.Offer
import com.calbeto.vistaro.data.model.OfferEnvelope
import com.calbeto.vistaro.data.model.OfferPage
import com.calbeto.vistaro.data.model.OkResponse
import com.calbeto.vistaro.data.model.PromotersTotals
import com.calbeto.vistaro.data.model.Store
import com.calbeto.vistaro.data.model.StoreRef
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

class CommunityRec(val id: Long, var name: String, val ownerId: Long, val ownerType: String, var description: String,
                   var category: String, var joinMode: String, var postVisibility: String, val storeId: Long?,
                   val createdAt: Instant) {
    var logo: String? = null
    /** pending, approved, rejected or closed */
    var status = "pending"
    var rejectReason: String? = null
}

/** role: owner, admin or member; status: active, pending or banned. */
class MemberRec(val communityId: Long, val userId: Long, var role: String, var status: String, var joinedAt: Instant,
                var viaPromotionId: Long? = null) {
    var muted = false
}

class CommunityPromoterRec(val communityId: Long, val userId: Long, val at: Instant)

class ChatRec(val id: Long, val communityId: Long, val userId: Long, val body: String, val at: Instant)

/** communityId null: an official offer (owner_type "main"). The offer runs from [start] to [end], both included. */
class OfferRec(val id: Long, val communityId: Long?, var title: String, var description: String, var price: Double?,
               var oldPrice: Double?, var priceNote: String, var claim: String, var linkUrl: String, val start: LocalDate,
               var end: LocalDate, val createdAt: Instant) {
    var image: String? = null
}

/** status: registered, verified or needs_changes (with [rejectReason]). */
class BusinessRec(val id: Long, var name: String, var contactName: String, var phone: String, var address: String,
                  var city: String, var category: String, var gstin: String, var website: String, val createdAt: Instant) {
    var status = "registered"
    var rejectReason: String? = null
}

const val MAX_BUSINESS_COMMUNITIES = 3

// ---- look-ups and roles ----

fun State.community(id: Long): CommunityRec = communities[id] ?: notFound("This community does not exist.", "no_community")
fun State.member(communityId: Long, userId: Long): MemberRec? = members.firstOrNull { it.communityId == communityId && it.userId == userId }
fun State.isActive(communityId: Long, userId: Long) = member(communityId, userId)?.status == "active"
fun State.isAdmin(communityId: Long, userId: Long) = member(communityId, userId)?.let { it.status == "active" && it.role != "member" } == true
fun State.canPost(c: CommunityRec, userId: Long) = c.status == "approved" && isActive(c.id, userId)
fun State.communityRef(c: CommunityRec) = CommunityRef(c.id, c.name, url(c.logo))
fun State.activeCount(c: CommunityRec) = members.count { it.communityId == c.id && it.status == "active" }

fun State.requireAdmin(c: CommunityRec, v: UserRec) {
    if (!isAdmin(c.id, v.id)) forbidden("Only the admins of ${c.name} can do this.", "not_admin")
}

/** Communities that are not approved yet are shown only to their admins. */
fun State.visibleCommunity(v: UserRec, id: Long): CommunityRec {
    val c = community(id)
    if (c.status != "approved" && c.status != "closed" && !isAdmin(c.id, v.id)) notFound("This community is not open yet.", "no_community")
    return c
}

fun State.communityView(v: UserRec, c: CommunityRec): Community {
    val m = member(c.id, v.id)
    val admin = isAdmin(c.id, v.id)
    val biz = if (c.ownerType == "business") users[c.ownerId]?.business else null
    return Community(c.id, c.name, c.description, c.category, url(c.logo), activeCount(c), c.joinMode, c.postVisibility,
        biz?.name, biz?.city, c.ownerType, c.status, m?.role?.takeIf { m.status == "active" }, m?.status, admin,
        c.ownerId == v.id, canPost(c, v.id), c.rejectReason, posts.values.count { it.communityId == c.id && it.status == "live" },
        contests.values.count { it.communityId == c.id && !it.cancelled },
        if (admin) members.count { it.communityId == c.id && it.status == "pending" } else null,
        communityPromoterIds(c.id).size, c.storeId?.let { id -> stores.firstOrNull { it.id == id } }?.let { StoreRef(it.id, it.name) },
        c.createdAt.toString(), m?.muted?.takeIf { m.status == "active" })
}

fun State.searchCommunities(v: UserRec, q: String): List<Community> = communities.values.filter { c ->
    c.status == "approved" && (q.isEmpty() || listOfNotNull(c.name, c.description, users[c.ownerId]?.business?.name,
        users[c.ownerId]?.business?.city).any { it.lowercase().contains(q) })
}.sortedWith(compareByDescending<CommunityRec> { activeCount(it) }.thenByDescending { it.id }).map { communityView(v, it) }

// ---- communities ----

/** discover: approved ones, searchable; mine: where the viewer is an active member; managed: owner or admin, any status. */
fun State.communityList(v: UserRec, tab: String, q: String, page: Int): CommunityPage {
    val list = when (tab) {
        "discover" -> searchCommunities(v, q.trim().lowercase())
        "mine" -> communities.values.filter { isActive(it.id, v.id) }.sortedBy { it.name.lowercase() }.map { communityView(v, it) }
        "managed" -> communities.values.filter { isAdmin(it.id, v.id) }.sortedByDescending { it.id }.map { communityView(v, it) }
        else -> bad("Unknown tab \"$tab\".", "invalid_tab")
    }
    val (items, more) = paged(list, page)
    return CommunityPage(items, page, more)
}

fun State.communityEnvelope(v: UserRec, id: Long) = CommunityEnvelope(communityView(v, visibleCommunity(v, id)), null)

private fun State.checkSettings(description: String, category: String, joinMode: String, postVisibility: String) {
    if (description.length > 300) bad("The description can have at most 300 characters.")
    if (categories.none { it.key == category }) bad("Please choose a category.", "invalid_category")
    if (joinMode !in listOf("open", "request")) bad("Please choose who can join: open or by request.", "invalid_join_mode")
    if (postVisibility !in listOf("public", "members")) bad("Please choose who can see the posts: everyone or members.", "invalid_visibility")
}

private fun businessProblem(name: String, contact: String, phone: String, address: String, city: String): String? = when {
    name.trim().length < 3 -> "Please enter the shop or business name."
    contact.trim().length < 2 -> "Please enter the name of the person we can contact."
    phone.count { it.isDigit() } < 8 -> "Please enter a phone number we can call."
    address.trim().length < 8 -> "Please enter the full shop address."
    city.trim().length < 2 -> "Please enter the city."
    else -> null
}

private fun State.businessCommunities(u: UserRec) =
    communities.values.count { it.ownerId == u.id && it.ownerType == "business" && it.status != "rejected" && it.status != "closed" }

/**
 * A business community needs a ready Business (registered or verified, under its community limit), or the
 * business fields, which create the Business in the same step. Its shop joins the store directory.
 */
fun State.createCommunity(v: UserRec, f: Form, logo: ByteArray?): CommunityEnvelope {
    val name = f.str("name").trim()
    val ownerType = f.str("owner_type")
    val description = f.opt("description")?.trim() ?: ""
    val category = f.opt("category") ?: "other"
    val joinMode = f.opt("join_mode") ?: "open"
    val visibility = f.opt("post_visibility") ?: "public"
    if (name.length < 3 || name.length > 40) bad("Please enter a community name of 3 to 40 characters.", "invalid_name")
    if (communities.values.any { it.name.equals(name, true) && it.status != "rejected" }) {
        conflict("A community with this name already exists. Please choose another name.", "name_taken")
    }
    if (ownerType !in listOf("individual", "business")) bad("Please choose who runs the community.", "invalid_owner_type")
    checkSettings(description, category, joinMode, visibility)
    var storeId: Long? = null
    if (ownerType == "business") {
        val b = v.business
        if (b == null) {
            val bn = f.opt("business_name") ?: ""
            val problem = businessProblem(bn, f.opt("business_contact_name") ?: "", f.opt("business_phone") ?: "",
                f.opt("business_address") ?: "", f.opt("business_city") ?: "")
            if (problem != null) bad(problem, "business_required")
            v.business = BusinessRec(nextId("business"), bn.trim(), f.str("business_contact_name").trim(),
                f.str("business_phone").trim(), f.str("business_address").trim(), f.str("business_city").trim(), category,
                f.opt("business_gstin")?.trim() ?: "", f.opt("business_website")?.trim() ?: "", now())
        } else if (b.status !in listOf("registered", "verified") || businessCommunities(v) >= MAX_BUSINESS_COMMUNITIES) {
            forbidden("Your business details are not ready or the limit is reached. Please check the business screen.", "business_not_ready")
        }
        val biz = v.business!!
        storeId = stores.firstOrNull { it.name.equals(biz.name, true) && it.city.equals(biz.city, true) }?.id
            ?: Store(nextId("store"), biz.name, biz.city, null).also { stores += it }.id
    }
    val c = CommunityRec(nextId("community"), name, v.id, ownerType, description, category, joinMode, visibility, storeId, now())
    logo?.let { c.logo = storeImage(it).key }
    communities[c.id] = c
    members += MemberRec(c.id, v.id, "owner", "active", now())
    if (autoApprove) decideCommunity(c.id, true, null)
    val message = if (c.status == "approved") "Your community ${c.name} is ready. Find it under Communities > Managed."
    else "Your community was sent to our team for approval. Find it under Communities > Managed."
    return CommunityEnvelope(communityView(v, c), message)
}

/** The team's decision on a new community; the owner is told. */
fun State.decideCommunity(id: Long, approve: Boolean, reason: String?) {
    val c = community(id)
    c.status = if (approve) "approved" else "rejected"
    c.rejectReason = if (approve) null else reason
    if (approve) notify(c.ownerId, "community_approved", "${c.name} is approved", "Invite people to join it.", "community", c.id)
    else notify(c.ownerId, "community_rejected", "${c.name} needs changes", reason, "community", c.id)
}

fun State.updateCommunity(v: UserRec, id: Long, f: Form): CommunityEnvelope {
    val c = community(id)
    requireAdmin(c, v)
    val description = f.opt("description")?.trim() ?: c.description
    val category = f.opt("category") ?: c.category
    val joinMode = f.opt("join_mode") ?: c.joinMode
    val visibility = f.opt("post_visibility") ?: c.postVisibility
    checkSettings(description, category, joinMode, visibility)
    c.description = description; c.category = category; c.joinMode = joinMode; c.postVisibility = visibility
    return CommunityEnvelope(communityView(v, c), "Saved.")
}

fun State.communityLogo(v: UserRec, id: Long, logo: ByteArray?): CommunityEnvelope {
    val c = community(id)
    requireAdmin(c, v)
    if (logo == null) bad("Please choose a picture.", "logo_required")
    c.logo?.let { media.remove(it) }
    c.logo = storeImage(logo).key
    return CommunityEnvelope(communityView(v, c), "Logo changed.")
}

/** Records a join through a promotion once per person; it counts for the promotion's promoter. */
fun State.attributeJoin(c: CommunityRec, userId: Long, promotionId: Long?) {
    val p = promotionId?.let { promotions[it] } ?: return
    if (p.ownerId == userId || !live(p)) return
    if (targetCommunity(p) != c.id) return
    if (attributions.none { it.kind == "join" && it.promotionId == p.id && it.userId == userId }) {
        attributions += AttributionRec("join", p.id, p.ownerId, c.id, null, userId, now())
    }
}

/**
 * open: active at once; request: pending until an admin approves, and the admins are told.
 * Returns the message to show, or stops with one when joining is not possible.
 */
fun State.joinCommunity(v: UserRec, c: CommunityRec, promotionId: Long?): String {
    if (c.status != "approved") forbidden("${c.name} is not open for members yet.", "not_approved")
    val m = member(c.id, v.id)
    when (m?.status) {
        "banned" -> forbidden("You cannot join ${c.name}.", "banned")
        "active" -> return "You are already a member of ${c.name}."
        "pending" -> return "Your request to join ${c.name} is waiting for an admin."
    }
    if (c.joinMode == "open") {
        members += MemberRec(c.id, v.id, "member", "active", now(), promotionId)
        attributeJoin(c, v.id, promotionId)
        return "Welcome to ${c.name}!"
    }
    members += MemberRec(c.id, v.id, "member", "pending", now(), promotionId)
    members.filter { it.communityId == c.id && it.status == "active" && it.role != "member" }.forEach {
        notify(it.userId, "join_request", "${v.displayName} asked to join ${c.name}", "Open Join requests to answer.", "community", c.id)
    }
    return "Your request to join ${c.name} was sent to its admins."
}

fun State.join(v: UserRec, id: Long, promotionId: Long?): CommunityEnvelope {
    val c = visibleCommunity(v, id)
    val message = joinCommunity(v, c, promotionId)
    return CommunityEnvelope(communityView(v, c), message)
}

/** Leaving also cancels a pending request; the owner cannot leave, and a ban stays. */
fun State.leave(v: UserRec, id: Long): CommunityEnvelope {
    val c = community(id)
    val m = member(c.id, v.id)
    if (m?.role == "owner") forbidden("The owner cannot leave the community.", "owner_cannot_leave")
    if (m != null && m.status != "banned") members.remove(m)
    return CommunityEnvelope(communityView(v, c), "You left ${c.name}.")
}

fun State.mute(v: UserRec, id: Long, muted: Boolean): MuteResult {
    val c = community(id)
    val m = member(c.id, v.id)?.takeIf { it.status == "active" } ?: forbidden("Join ${c.name} first.", "not_member")
    m.muted = muted
    return MuteResult(m.muted)
}

/** active members are public; pending and banned ones only for admins. Owner first, then admins, then by join time. */
fun State.memberPage(v: UserRec, id: Long, status: String, page: Int): MemberPage {
    val c = visibleCommunity(v, id)
    if (status !in listOf("active", "pending", "banned")) bad("Unknown member list \"$status\".", "invalid_status")
    if (status != "active" && !isAdmin(c.id, v.id)) forbidden("Only the admins of ${c.name} can see this list.", "not_admin")
    val rank = mapOf("owner" to 0, "admin" to 1, "member" to 2)
    val list = members.filter { it.communityId == c.id && it.status == status && !blockedEither(v.id, it.userId) }
        .sortedWith(compareBy<MemberRec> { rank[it.role] }.thenBy { it.joinedAt })
    val (items, more) = paged(list, page)
    return MemberPage(items.mapNotNull { m -> users[m.userId]?.let { Member(owner(it), m.role, m.status, m.joinedAt.toString()) } },
        page, more)
}

/** Admins approve, reject, remove, ban and unban; only the owner makes or removes admins; nobody acts on the owner. */
fun State.memberAction(v: UserRec, id: Long, userId: Long, action: String): OkResponse {
    val c = community(id)
    requireAdmin(c, v)
    val m = member(c.id, userId) ?: notFound("This person is not in ${c.name}.", "no_member")
    if (m.role == "owner") forbidden("Nobody can change the owner of the community.", "owner")
    if (m.userId == v.id) bad("You cannot do this to yourself.", "self")
    val ownerOnly = action in listOf("make_admin", "remove_admin") || m.role == "admin"
    if (ownerOnly && c.ownerId != v.id) forbidden("Only the owner of ${c.name} can do this.", "not_owner")
    val fits = when (action) {
        "approve", "reject" -> m.status == "pending"
        "unban" -> m.status == "banned"
        "remove", "make_admin" -> m.status == "active"
        "ban" -> m.status != "banned"
        "remove_admin" -> m.status == "active" && m.role == "admin"
        else -> bad("Unknown action \"$action\".", "invalid_action")
    }
    if (!fits) conflict("This action does not fit this member any more. Please refresh.", "wrong_status")
    when (action) {
        "approve" -> {
            m.status = "active"; m.joinedAt = now()
            attributeJoin(c, m.userId, m.viaPromotionId)
            notify(m.userId, "join_approved", "You are now a member of ${c.name}", null, "community", c.id)
        }
        "reject", "remove", "unban" -> members.remove(m)
        "ban" -> { m.status = "banned"; m.role = "member" }
        "make_admin" -> m.role = "admin"
        "remove_admin" -> m.role = "member"
    }
    return OkResponse(true)
}

// ---- community promoters ----

/** The community's promoters: those its admins added, and those whose promotions point at it. */
fun State.communityPromoterIds(communityId: Long): List<Long> =
    (communityPromoters.filter { it.communityId == communityId }.map { it.userId } +
        promotions.values.filter { it.status != "rejected" && targetCommunity(it) == communityId }
            .map { it.ownerId }).distinct().filter { it in users }

fun State.communityPromoterList(v: UserRec, id: Long): CommunityPromoters {
    val c = community(id)
    requireAdmin(c, v)
    val items = communityPromoterIds(c.id).map { uid ->
        CommunityPromoter(owner(users.getValue(uid)),
            if (communityPromoters.any { it.communityId == c.id && it.userId == uid }) "added" else "promotion",
            attributions.count { it.kind == "join" && it.promoterId == uid && it.communityId == c.id },
            attributions.count { it.kind == "participant" && it.promoterId == uid && it.communityId == c.id })
    }
    return CommunityPromoters(items, PromotersTotals(items.size, items.sumOf { it.joins }, items.sumOf { it.participants }))
}

fun State.addCommunityPromoter(v: UserRec, id: Long, username: String): OkResponse {
    val c = community(id)
    requireAdmin(c, v)
    val u = users.values.firstOrNull { it.username.equals(username.trim().removePrefix("@"), true) }
        ?: notFound("No user with that name.", "no_user")
    if (communityPromoters.any { it.communityId == c.id && it.userId == u.id }) {
        conflict("${u.displayName} is already a promoter of ${c.name}.", "exists")
    }
    communityPromoters += CommunityPromoterRec(c.id, u.id, now())
    notify(u.id, "promoter_added", "You are now a promoter of ${c.name}", "Contests for its promoters are open to you.", "community", c.id)
    return OkResponse(true)
}

fun State.removeCommunityPromoter(v: UserRec, id: Long, userId: Long): OkResponse {
    val c = community(id)
    requireAdmin(c, v)
    if (!communityPromoters.removeIf { it.communityId == c.id && it.userId == userId }) {
        notFound("This person is not a promoter of ${c.name}.", "no_promoter")
    }
    return OkResponse(true)
}

// ---- frames ----

private val framePalette = listOf("#D0123A", "#1565C0", "#2E7D32", "#6A1B9A", "#E65100", "#00838F")

/** A lighter shade of a #RRGGBB colour, for the frame's second colour. */
private fun lighter(hex: String): String {
    val rgb = hex.removePrefix("#").toInt(16)
    return "#" + listOf(16, 8, 0).joinToString("") { s -> "%02X".format((rgb shr s and 0xFF).let { it + (255 - it) * 45 / 100 }) }
}

fun State.createFrame(v: UserRec, id: Long, label: String, emoji: String, color: String): FrameEnvelope {
    val c = community(id)
    requireAdmin(c, v)
    val text = label.trim()
    if (text.length < 5 || text.length > 80) {
        bad("Please write a sentence of 5 to 80 characters. You can use {community} for the community name.", "invalid_label")
    }
    val e = emoji.trim()
    if (e.codePointCount(0, e.length) > 4) bad("Use at most one or two emoji.", "invalid_emoji")
    val col = color.trim().ifEmpty { framePalette[(c.id % framePalette.size).toInt()] }.uppercase()
    if (!Regex("#[0-9A-F]{6}").matches(col)) bad("Please choose a colour like #1565C0.", "invalid_color")
    val f = FrameRec(nextId("frame"), c.id, text, e.ifEmpty { null }, col, lighter(col), "classic", "any")
    frames += f
    return FrameEnvelope(Frame(f.id, f.text, f.emoji, f.color, f.color2, f.style, f.communityId))
}

fun State.deleteFrame(v: UserRec, id: Long, frameId: Long): OkResponse {
    val c = community(id)
    requireAdmin(c, v)
    if (!frames.removeIf { it.id == frameId && it.communityId == c.id }) notFound("This frame is not there any more.", "no_frame")
    return OkResponse(true)
}

// ---- community feed and chat ----

/** Members-only posts stay hidden (an empty page) from people who are not active members. */
fun State.communityFeed(v: UserRec, id: Long, page: Int): FeedPage {
    val c = visibleCommunity(v, id)
    val open = c.status == "approved" && (c.postVisibility == "public" || isActive(c.id, v.id))
    val list = if (!open) emptyList() else posts.values.filter { it.communityId == c.id && it.status == "live" && canSee(v, it) }
        .sortedByDescending { it.id }
    val (items, more) = paged(list, page)
    val offers = if (page <= 1 && isActive(c.id, v.id)) offers.values.filter { it.communityId == c.id && offerState(it) == "running" }
        .sortedByDescending { it.id }.map { offerView(v, it) } else null
    return FeedPage(items.map { postView(v, it) }, page, more, null, offers)
}

private fun State.chatView(v: UserRec, m: ChatRec) =
    ChatMessage(m.id, owner(users.getValue(m.userId)), m.body, m.userId == v.id, m.userId == v.id || isAdmin(m.communityId, v.id), m.at.toString())

private fun State.requireChat(v: UserRec, id: Long): CommunityRec {
    val c = community(id)
    if (!isActive(c.id, v.id)) forbidden("Join ${c.name} to see and send messages.", "not_member")
    return c
}

/** Messages after [afterId], oldest first (the last 50 when [afterId] is 0); blocked people are left out. */
fun State.chatPage(v: UserRec, id: Long, afterId: Long): ChatPage {
    val c = requireChat(v, id)
    val all = chat.filter { it.communityId == c.id }
    val list = all.filter { it.id > afterId && it.userId in users && !blockedEither(v.id, it.userId) }.sortedBy { it.id }
    return ChatPage((if (afterId <= 0) list.takeLast(50) else list).map { chatView(v, it) }, all.maxOfOrNull { it.id } ?: afterId)
}

fun State.sendChat(v: UserRec, id: Long, body: String): ChatEnvelope {
    val c = requireChat(v, id)
    val text = body.trim()
    if (text.isEmpty()) bad("Please write a message.", "empty")
    if (text.length > chatMax) bad("A message can have at most $chatMax characters.", "too_long")
    val m = ChatRec(nextId("chat"), c.id, v.id, text, now())
    chat += m
    return ChatEnvelope(chatView(v, m))
}

fun State.deleteChat(v: UserRec, id: Long, messageId: Long): OkResponse {
    val c = community(id)
    val m = chat.firstOrNull { it.id == messageId && it.communityId == c.id } ?: notFound("This message is not there any more.", "no_message")
    if (m.userId != v.id && !isAdmin(c.id, v.id)) forbidden("You can delete only your own messages.", "not_author")
    chat.remove(m)
    return OkResponse(true)
}

// ---- offers ----

private fun isWebLink(s: String) = s.startsWith("https://") || s.startsWith("http://")

fun State.offerState(o: OfferRec) = when {
    today() < o.start -> "upcoming"
    today() > o.end -> "ended"
    else -> "running"
}

private fun rupees(d: Double): String {
    val f = NumberFormat.getNumberInstance(Locale("en", "IN")).apply { maximumFractionDigits = 2 }
    return "₹" + f.format(d)
}

fun State.canManageOffer(v: UserRec, o: OfferRec) = o.communityId != null && isAdmin(o.communityId, v.id)

fun State.offerView(v: UserRec, o: OfferRec): Offer {
    val state = offerState(o)
    val discount = if (o.price != null && o.oldPrice != null && o.oldPrice!! > o.price!!)
        Math.round((o.oldPrice!! - o.price!!) / o.oldPrice!! * 100).toInt() else null
    val days = ChronoUnit.DAYS.between(today(), if (state == "upcoming") o.start else o.end).toInt()
    val left = when (state) {
        "upcoming" -> if (days == 1) "Starts tomorrow" else "Starts in $days days"
        "running" -> if (days == 0) "Last day" else "${days + 1} days left"
        else -> "Ended"
    }
    return Offer(o.id, o.title, o.description.ifEmpty { null }, url(o.image), o.price, o.oldPrice, o.price?.let { rupees(it) },
        o.oldPrice?.let { rupees(it) }, o.priceNote.ifEmpty { null }, discount,
        discount?.let { "You save ${rupees(o.oldPrice!! - o.price!!)}" }, o.claim.ifEmpty { null }, o.linkUrl.ifEmpty { null },
        if (o.communityId == null) "main" else "community", null, o.communityId?.let { communities[it] }?.let { communityRef(it) },
        state, left, startOf(o.start).toString(), startOf(o.end.plusDays(1)).toString(), o.start.toString(), o.end.toString(),
        canManageOffer(v, o), o.createdAt.toString())
}

/** Official offers are open to everyone; a community's offers only to its members (and admins). */
fun State.canSeeOffer(v: UserRec, o: OfferRec) =
    o.communityId == null || (communities[o.communityId]?.status == "approved" && isActive(o.communityId, v.id))

fun State.feedOffers(v: UserRec) =
    offers.values.filter { canSeeOffer(v, it) && offerState(it) == "running" }.sortedByDescending { it.id }.map { offerView(v, it) }

fun State.offerList(v: UserRec, tab: String, communityId: Long, page: Int): OfferPage {
    val list = offers.values.filter { communityId <= 0 || it.communityId == communityId }.filter { o ->
        when (tab) {
            "running", "upcoming", "ended" -> canSeeOffer(v, o) && offerState(o) == tab
            "official" -> o.communityId == null && offerState(o) != "ended"
            "mine" -> canManageOffer(v, o)
            else -> bad("Unknown tab \"$tab\".", "invalid_tab")
        }
    }.sortedByDescending { it.id }
    val (items, more) = paged(list, page)
    return OfferPage(items.map { offerView(v, it) }, page, more)
}

private fun State.visibleOffer(v: UserRec, id: Long): OfferRec {
    val o = offers[id] ?: notFound("This offer is not there any more.", "no_offer")
    if (!canSeeOffer(v, o)) forbidden("Only members of this community see this offer.", "members_only")
    return o
}

fun State.offer(v: UserRec, id: Long) = OfferEnvelope(offerView(v, visibleOffer(v, id)))

private fun price(s: String?, what: String): Double? {
    val t = s?.replace(",", "")?.trim() ?: return null
    if (t.isEmpty()) return null
    return t.toDoubleOrNull()?.takeIf { it >= 0 } ?: bad("Please enter the $what as a number, for example 32999.", "invalid_price")
}

/** Checks and sets the fields that create and edit share. */
private fun OfferRec.fill(title: String, description: String, price: String?, oldPrice: String?, priceNote: String,
                          claim: String, link: String) {
    val t = title.trim()
    if (t.length < 3 || t.length > 120) bad("Please give the offer a title of 3 to 120 characters.", "invalid_title")
    if (description.length > 800) bad("The description can have at most 800 characters.")
    val p = price(price, "offer price")
    val o = price(oldPrice, "old price")
    if (o != null && p == null) bad("Please enter the offer price as well as the old price.", "invalid_price")
    if (o != null && p != null && o <= p) bad("The old price must be higher than the offer price.", "invalid_price")
    if (priceNote.length > 60) bad("The price note can have at most 60 characters.")
    if (claim.length > 200) bad("How to claim can have at most 200 characters.")
    val l = link.trim()
    if (l.isNotEmpty() && (!isWebLink(l) || l.length > 240)) bad("The link must start with https://", "invalid_link")
    this.title = t; this.description = description.trim(); this.price = p; this.oldPrice = o
    this.priceNote = priceNote.trim(); this.claim = claim.trim(); this.linkUrl = l
}

fun State.createOffer(v: UserRec, communityId: Long, f: Form, image: ByteArray?): OfferEnvelope {
    val c = community(communityId)
    requireAdmin(c, v)
    if (c.status != "approved") forbidden("${c.name} is not approved yet.", "not_approved")
    val days = f.str("days").trim().toIntOrNull()?.takeIf { it in 1..365 } ?: bad("Please say for how many days the offer runs.", "invalid_days")
    val start = f.opt("start_date")?.takeIf { it.isNotBlank() }?.let { date(it, "start date") } ?: today()
    if (start < today()) bad("The start date cannot be in the past.", "invalid_date")
    val o = OfferRec(nextId("offer"), c.id, "", "", null, null, "", "", "", start, start.plusDays(days - 1L), now())
    o.fill(f.str("title"), f.opt("description") ?: "", f.opt("price"), f.opt("old_price"), f.opt("price_note") ?: "",
        f.opt("claim") ?: "", f.opt("link_url") ?: "")
    image?.let { o.image = storeImage(it).key }
    offers[o.id] = o
    if (f.opt("notify") == "1") {
        members.filter { it.communityId == c.id && it.status == "active" && it.userId != v.id }.forEach {
            notify(it.userId, "offer", "New offer in ${c.name}", o.title, "offer", o.id)
        }
    }
    return OfferEnvelope(offerView(v, o), "Your offer is saved.")
}

private fun State.managedOffer(v: UserRec, id: Long): OfferRec {
    val o = offers[id] ?: notFound("This offer is not there any more.", "no_offer")
    if (!canManageOffer(v, o)) forbidden("Only the admins of this community can change this offer.", "not_admin")
    return o
}

/** days, when given, makes the offer run that many days from today on. */
fun State.updateOffer(v: UserRec, id: Long, f: Form): OfferEnvelope {
    val o = managedOffer(v, id)
    o.fill(f.str("title"), f.opt("description") ?: "", f.opt("price"), f.opt("old_price"), f.opt("price_note") ?: "",
        f.opt("claim") ?: "", f.opt("link_url") ?: "")
    f.long("days")?.let { d ->
        if (d !in 1..365) bad("Please say for how many days the offer runs.", "invalid_days")
        o.end = maxOf(today(), o.start).plusDays(d - 1)
    }
    return OfferEnvelope(offerView(v, o), "Saved.")
}

fun State.offerImage(v: UserRec, id: Long, image: ByteArray?): OfferEnvelope {
    val o = managedOffer(v, id)
    o.image?.let { media.remove(it) }
    o.image = image?.let { storeImage(it).key }
    return OfferEnvelope(offerView(v, o))
}

fun State.removeOffer(v: UserRec, id: Long): OkResponse {
    val o = managedOffer(v, id)
    offers.remove(o.id)
    o.image?.let { media.remove(it) }
    return OkResponse(true)
}

// ---- business ----

fun State.businessView(u: UserRec): Business? = u.business?.let { b ->
    val count = businessCommunities(u)
    Business(b.id, b.name, b.contactName, b.phone, b.address, b.city, b.category, categories.firstOrNull { it.key == b.category }?.label,
        b.gstin.ifEmpty { null }, b.website.ifEmpty { null }, b.status, b.rejectReason, count, MAX_BUSINESS_COMMUNITIES,
        b.status in listOf("registered", "verified") && count < MAX_BUSINESS_COMMUNITIES, b.createdAt.toString())
}

fun State.business(v: UserRec) = BusinessEnvelope(businessView(v), categories)

/** Create or update; a saved business is "registered" at once, and changes after "needs changes" send it back to registered. */
fun State.saveBusiness(v: UserRec, f: Form): BusinessEnvelope {
    val name = f.str("name").trim()
    val contact = f.str("contact_name").trim()
    val phone = f.str("phone").trim()
    val address = f.str("address").trim()
    val city = f.str("city").trim()
    val category = f.opt("category") ?: "other"
    val gstin = f.opt("gstin")?.trim() ?: ""
    val website = f.opt("website")?.trim() ?: ""
    businessProblem(name, contact, phone, address, city)?.let { bad(it, "invalid_business") }
    if (contact.length < 3) bad("Please enter the name of the person we can contact.", "invalid_business")
    if (categories.none { it.key == category }) bad("Please choose a category.", "invalid_category")
    if (gstin.length > 15) bad("A GSTIN has 15 characters.", "invalid_gstin")
    if (website.isNotEmpty() && !isWebLink(website)) bad("The website must start with https://", "invalid_link")
    val b = v.business
        ?: BusinessRec(nextId("business"), name, contact, phone, address, city, category, gstin, website, now()).also { v.business = it }
    b.name = name; b.contactName = contact; b.phone = phone; b.address = address; b.city = city
    b.category = category; b.gstin = gstin; b.website = website
    if (b.status == "needs_changes") { b.status = "registered"; b.rejectReason = null }
    return business(v)
}
