package com.calbeto.vistaro.stubs

import com.calbeto.vistaro.data.model.AlertPrefs
import com.calbeto.vistaro.data.model.AuthResponse
import com.calbeto.vistaro.data.model.BlockResult
import com.calbeto.vistaro.data.model.BlockedList
import com.calbeto.vistaro.data.model.Category
import com.calbeto.vistaro.data.model.Config
import com.calbeto.vistaro.data.model.Counts
import com.calbeto.vistaro.data.model.CreatePostResponse
import com.calbeto.vistaro.data.model.DeletePostResponse
import com.calbeto.vistaro.data.model.Featured
import com.calbeto.vistaro.data.model.FeedPage
import com.calbeto.vistaro.data.model.FollowResult
import com.calbeto.vistaro.data.model.FollowerPage
import com.calbeto.vistaro.data.model.ForgotResponse
import com.calbeto.vistaro.data.model.Frame
import com.calbeto.vistaro.data.model.FrameInfo
import com.calbeto.vistaro.data.model.FrameList
import com.calbeto.vistaro.data.model.HistoryItem
import com.calbeto.vistaro.data.model.HistoryPage
import com.calbeto.vistaro.data.model.Limits
import com.calbeto.vistaro.data.model.MarkReadResponse
import com.calbeto.vistaro.data.model.Me
import com.calbeto.vistaro.data.model.MyStars
import com.calbeto.vistaro.data.model.NotificationItem
import com.calbeto.vistaro.data.model.NotificationPage
import com.calbeto.vistaro.data.model.NotificationPoll
import com.calbeto.vistaro.data.model.OkResponse
import com.calbeto.vistaro.data.model.Owner
import com.calbeto.vistaro.data.model.PollItem
import com.calbeto.vistaro.data.model.Post
import com.calbeto.vistaro.data.model.PostEnvelope
import com.calbeto.vistaro.data.model.PublicUser
import com.calbeto.vistaro.data.model.SearchResult
import com.calbeto.vistaro.data.model.SearchTag
import com.calbeto.vistaro.data.model.SearchUser
import com.calbeto.vistaro.data.model.ShareResponse
import com.calbeto.vistaro.data.model.Slots
import com.calbeto.vistaro.data.model.StarResult
import com.calbeto.vistaro.data.model.Store
import com.calbeto.vistaro.data.model.StoreList
import com.calbeto.vistaro.data.model.Tag
import com.calbeto.vistaro.data.model.UserEnvelope
import com.calbeto.vistaro.data.model.Visibility
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO

/** A rule the request broke; the server answers with [status] and the WordPress body {code, message}. */
class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)

fun bad(message: String, code: String = "invalid_param"): Nothing = throw ApiError(400, code, message)
fun forbidden(message: String, code: String = "forbidden"): Nothing = throw ApiError(403, code, message)
fun notFound(message: String, code: String = "not_found"): Nothing = throw ApiError(404, code, message)
fun conflict(message: String, code: String = "conflict"): Nothing = throw ApiError(409, code, message)

/** Where shared links point: the /vistaro/{p|c|k|promo}/{id} form that the app opens. */
const val SITE = "https://shop.example/vistaro"

class Media(val key: String, val bytes: ByteArray, val contentType: String, val width: Int, val height: Int)

class UserRec(val id: Long, var mobile: String, var email: String, var passwordHash: String,
              var username: String, var displayName: String, val createdAt: Instant) {
    var photo: String? = null
    var bio: String? = null
    var city: String? = null
    var gender: String? = null
    var birthday: String? = null
    var interests: String? = null
    var links: String? = null
    var visibility = Visibility(false, false, false, false, false)
    /** Stars received in total; a star taken back is subtracted, a deleted post keeps its stars here. */
    var lifetimeStars = 0
    var alertFollow = true
    var alertCommunity = true
    var promoter: PromoterRec? = null
    var business: BusinessRec? = null
}

class Session(val token: String, val userId: Long, val deviceId: String, val deviceName: String, val createdAt: Instant)

class PostRec(val id: Long, val ownerId: Long, val type: String, val image: String?, val width: Int, val height: Int,
              val caption: String, val communityId: Long?, val frame: FrameInfo?, val storeId: Long?,
              val storeName: String?, val invoice: String?, val purchaseDate: LocalDate?, val tags: List<Tag>,
              val createdAt: Instant) {
    var status = "live"
    var rejectReason: String? = null
    var shares = 0
    var opens = 0
}

class StarRec(val postId: Long, val giverId: Long, val at: Instant)

/** kind: "photo", "text" or "any" (community frames fit both kinds of post). */
class FrameRec(val id: Long, val communityId: Long, val text: String, val emoji: String?, val color: String?,
               val color2: String?, val style: String?, val kind: String)

class ReportRec(val id: Long, val reporterId: Long, val type: String, val targetId: Long, val reason: String,
                val note: String, val at: Instant)

class NotificationRec(val id: Long, val userId: Long, val kind: String, val title: String, val body: String?,
                      val refType: String?, val refId: Long, val at: Instant) {
    var unread = true
}

class ResetRec(val userId: Long, val token: String, val link: String, val at: Instant)

/**
 * All data of the stand-in server and the rules that apply to it, in memory. The endpoint functions
 * take the viewer first and return the app's own model classes. The communities, offers and business
 * rules are in Communities.kt, the contests, promoters and promotions rules in Contests.kt.
 * Callers hold this object's lock ([StubServer] does so for each request).
 */
class State(
    /** Stands in for the team: new communities, promoters and promotions are approved at once. */
    var autoApprove: Boolean = true,
) {
    /** Set it to move time in tests; days are UTC days. */
    var clock: Clock = Clock.systemUTC()
    /** Scheme, host and port of media URLs; the server sets it from each request's Host header. */
    var host = "http://127.0.0.1:8080"

    val limits = Limits(maxPosts = 10, maxPerDay = 3, purchaseDays = 30, captionMax = 150, tagsMax = 10, dailyStars = 20)
    val categories = listOf(
        Category("electronics", "Mobiles & electronics"), Category("fashion", "Fashion"),
        Category("grocery", "Grocery"), Category("home", "Home & kitchen"), Category("beauty", "Beauty"),
        Category("food", "Food & cafés"), Category("other", "Other"),
    )
    val minPassword = 8
    val textMax = 1500
    val chatMax = 500
    var pageSize = 20
    /** Sees each request as "METHOD path?query" under the API and gives the milliseconds to hold back its reply: a slow network. */
    var slow: (String) -> Long = { 0L }

    val users = linkedMapOf<Long, UserRec>()
    val sessions = linkedMapOf<String, Session>()
    val media = hashMapOf<String, Media>()
    val posts = linkedMapOf<Long, PostRec>()
    val stars = mutableListOf<StarRec>()
    /** Each star given, kept for the daily allowance: taking a star back gives no allowance back. */
    val starGives = mutableListOf<Pair<Long, Instant>>()
    /** Each post created (user, time), kept for today's post count even after a delete. */
    val postLog = mutableListOf<Pair<Long, Instant>>()
    /** Invoice numbers stay used after the post or the account is deleted. */
    val usedInvoices = mutableSetOf<String>()
    /** follower to followed */
    val follows = mutableSetOf<Pair<Long, Long>>()
    /** blocker to blocked */
    val blocks = mutableSetOf<Pair<Long, Long>>()
    val reports = mutableListOf<ReportRec>()
    val notifications = mutableListOf<NotificationRec>()
    val resets = mutableListOf<ResetRec>()
    val stores = mutableListOf<Store>()
    val frames = mutableListOf<FrameRec>()

    val communities = linkedMapOf<Long, CommunityRec>()
    val members = mutableListOf<MemberRec>()
    val communityPromoters = mutableListOf<CommunityPromoterRec>()
    val chat = mutableListOf<ChatRec>()
    val offers = linkedMapOf<Long, OfferRec>()

    val contests = linkedMapOf<Long, ContestRec>()
    val entries = mutableListOf<EntryRec>()
    val promotions = linkedMapOf<Long, PromotionRec>()
    val attributions = mutableListOf<AttributionRec>()
    /** Official banners (kind "official"), shown with the live promotions on the feed's first page. */
    val banners = mutableListOf<Featured>()

    private val seq = hashMapOf<String, Long>()
    private val random = SecureRandom()

    init { seed() }

    /** Back to the seeded state, for tests that share one server. */
    fun reset() {
        listOf(users, sessions, media, posts, communities, offers, contests, promotions).forEach { it.clear() }
        listOf(stars, starGives, postLog, reports, notifications, resets, stores, frames, members,
            communityPromoters, chat, entries, attributions, banners).forEach { it.clear() }
        follows.clear(); blocks.clear(); usedInvoices.clear(); seq.clear()
        autoApprove = true
        clock = Clock.systemUTC()
        pageSize = 20
        slow = { 0L }
        seed()
    }

    private fun seed() {
        listOf(
            Triple("City Mobile Hub", "Pune", "Printed at the top right of the bill, e.g. CMH-20431"),
            Triple("Green Basket Grocers", "Nagpur", "Bill no. under the shop name"),
            Triple("Style Street", "Indore", "Invoice no. at the bottom of the receipt"),
            Triple("Home Needs Mart", "Nashik", null),
            Triple("Book Nook", "Bhopal", null),
        ).forEach { (name, city, hint) -> stores += Store(nextId("store"), name, city, hint) }
        frames += FrameRec(nextId("frame"), 0, "Just bought at {store}!", "🛍️", "#D0123A", "#FF7A8A", "classic", "photo")
        frames += FrameRec(nextId("frame"), 0, "New in my hands", "✨", "#B8860B", "#FFD966", "gold", "photo")
        frames += FrameRec(nextId("frame"), 0, "Festive shopping done", "🪔", "#E65100", "#FFB74D", "festive", "photo")
        frames += FrameRec(nextId("frame"), 0, "Thinking out loud", "💭", "#1565C0", "#64B5F6", "neon", "text")
        frames += FrameRec(nextId("frame"), 0, "Party time", "🎉", "#6A1B9A", "#CE93D8", "party", "text")
    }

    fun nextId(kind: String): Long = (seq.getOrDefault(kind, 0L) + 1).also { seq[kind] = it }
    fun now(): Instant = clock.instant().truncatedTo(ChronoUnit.SECONDS)
    fun today(): LocalDate = LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC)
    fun dayOf(i: Instant): LocalDate = LocalDate.ofInstant(i, ZoneOffset.UTC)
    fun startOf(d: LocalDate): Instant = d.atStartOfDay().toInstant(ZoneOffset.UTC)
    fun url(key: String?): String? = key?.let { "$host/media/$it" }
    fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest("vistaro:$password".toByteArray()).joinToString("") { "%02x".format(it) }
    private fun token(): String = ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun <T> paged(list: List<T>, page: Int): Pair<List<T>, Boolean> {
        val p = page.coerceAtLeast(1)
        return list.drop((p - 1) * pageSize).take(pageSize) to (list.size > p * pageSize)
    }

    fun date(value: String?, what: String): LocalDate = try {
        LocalDate.parse(value?.trim() ?: "")
    } catch (e: DateTimeParseException) {
        bad("Please choose the $what.")
    }

    /** Keeps an uploaded picture; its real size is read from the image itself. */
    fun storeImage(bytes: ByteArray): Media {
        val img = try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: Exception) { null }
            ?: bad("This file is not a picture we can read. Please choose a JPEG or PNG photo.", "invalid_image")
        val png = bytes.size > 4 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()
        val key = "${nextId("media")}.${if (png) "png" else "jpg"}"
        return Media(key, bytes, if (png) "image/png" else "image/jpeg", img.width, img.height).also { media[key] = it }
    }

    // ---- look-ups ----

    fun user(id: Long): UserRec = users[id] ?: notFound("This person is not on Vistaro any more.", "no_user")
    /** By username (with or without "@"), display name, e-mail or mobile: for tests. */
    fun findUser(name: String): UserRec? {
        val n = name.trim().removePrefix("@")
        return users.values.firstOrNull { it.username.equals(n, true) }
            ?: users.values.firstOrNull { it.displayName.equals(n, true) || it.email.equals(n, true) }
            ?: normalizeMobile(n)?.let { m -> users.values.firstOrNull { it.mobile == m } }
    }
    fun userByToken(token: String): UserRec? = sessions[token]?.let { users[it.userId] }
    fun postsOf(userId: Long): List<PostRec> = posts.values.filter { it.ownerId == userId }
    fun notificationsOf(userId: Long): List<NotificationRec> = notifications.filter { it.userId == userId }
    fun blockedEither(a: Long, b: Long) = (a to b) in blocks || (b to a) in blocks
    fun owner(u: UserRec) = Owner(u.id, u.username, u.displayName, url(u.photo))

    // ---- notifications ----

    fun notify(userId: Long, kind: String, title: String, body: String?, refType: String?, refId: Long) {
        if (userId in users) notifications += NotificationRec(nextId("notification"), userId, kind, title, body, refType, refId, now())
    }
    private fun unread(userId: Long) = notifications.count { it.userId == userId && it.unread }

    fun notificationPage(v: UserRec, page: Int): NotificationPage {
        val (items, more) = paged(notificationsOf(v.id).sortedByDescending { it.id }, page)
        return NotificationPage(items.map {
            NotificationItem(it.id, it.kind, it.title, it.body, it.refType, it.refId, it.unread, it.at.toString())
        }, page, more, unread(v.id))
    }

    fun markRead(v: UserRec): MarkReadResponse {
        notificationsOf(v.id).forEach { it.unread = false }
        return MarkReadResponse(true, 0)
    }

    fun poll(v: UserRec, after: Long): NotificationPoll {
        val mine = notificationsOf(v.id)
        val fresh = mine.filter { it.id > after }.sortedByDescending { it.id }
        return NotificationPoll(mine.maxOfOrNull { it.id } ?: 0, fresh.size,
            fresh.count { it.kind == "new_post" || it.kind == "comm_post" },
            fresh.take(5).map { PollItem(it.id, it.kind, it.title, it.body, it.refType, it.refId) }, unread(v.id))
    }

    fun alerts(v: UserRec) = AlertPrefs(v.alertFollow, v.alertCommunity, true)
    fun updateAlerts(v: UserRec, follow: Boolean?, community: Boolean?): AlertPrefs {
        follow?.let { v.alertFollow = it }
        community?.let { v.alertCommunity = it }
        return alerts(v)
    }

    // ---- accounts ----

    fun config() = Config(maintenance = false, maintenanceMessage = null, minAppBuild = 0, playStoreUrl = null,
        downloadUrl = null, termsUrl = "$host/terms", privacyUrl = "$host/privacy", require18 = true, minPassword = minPassword,
        categories = categories, textMax = textMax, chatMax = chatMax, limits = limits)

    /** The last ten digits, after an optional +91 or 0; null when it is not a mobile number. */
    fun normalizeMobile(s: String): String? {
        if (s.any { it.isLetter() || it == '@' }) return null
        val d = s.filter { it.isDigit() }
        val m = when {
            d.length == 12 && d.startsWith("91") -> d.drop(2)
            d.length == 11 && d.startsWith("0") -> d.drop(1)
            else -> d
        }
        return m.takeIf { it.length == 10 }
    }
    private fun looksLikeEmail(e: String) = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)

    fun register(mobile: String, email: String, password: String, acceptTerms: Boolean, confirm18: Boolean,
                 deviceId: String, deviceName: String): AuthResponse {
        val m = normalizeMobile(mobile) ?: bad("Please type your 10-digit mobile number.", "invalid_mobile")
        val e = email.trim().lowercase()
        if (!looksLikeEmail(e)) bad("Please type a valid e-mail address.", "invalid_email")
        if (!acceptTerms) bad("Please accept the terms to continue.", "terms_required")
        if (!confirm18) bad("You must be 18 or older to join.", "age_required")
        if (password.length < minPassword) bad("Choose a password with at least $minPassword characters.", "weak_password")
        if (users.values.any { it.mobile == m }) conflict("This mobile number already has an account. Please log in.", "mobile_exists")
        if (users.values.any { it.email == e }) conflict("This e-mail address already has an account. Please log in.", "email_exists")
        // The form asks for no name, so both are made from the e-mail; the user can change them later.
        val local = e.substringBefore('@')
        var base = local.lowercase().filter { it.isLetterOrDigit() || it == '_' || it == '.' }.take(14)
        if (base.length < 3) base = "user$base"
        val username = generateSequence(0) { it + 1 }.map { if (it == 0) base else "$base$it" }
            .first { n -> users.values.none { it.username == n } }
        val u = UserRec(nextId("user"), m, e, hash(password), username, local.take(40), now())
        users[u.id] = u
        return AuthResponse(newSession(u, deviceId, deviceName), me(u))
    }

    fun login(login: String, password: String, deviceId: String, deviceName: String): AuthResponse {
        val l = login.trim()
        val u = if ('@' in l) users.values.firstOrNull { it.email == l.lowercase() }
        else normalizeMobile(l)?.let { m -> users.values.firstOrNull { it.mobile == m } }
        if (u == null || u.passwordHash != hash(password)) {
            forbidden("The mobile number, e-mail or password is not right.", "invalid_login")
        }
        return AuthResponse(newSession(u, deviceId, deviceName), me(u))
    }

    /** One token per device: logging in again on the same device replaces its old token. */
    private fun newSession(u: UserRec, deviceId: String, deviceName: String): String {
        if (deviceId.isNotBlank()) sessions.values.removeIf { it.userId == u.id && it.deviceId == deviceId }
        return token().also { sessions[it] = Session(it, u.id, deviceId, deviceName, now()) }
    }

    fun logout(token: String): OkResponse {
        sessions.remove(token)
        return OkResponse(true)
    }

    /** Always the same neutral answer; a known account gets a reset link (kept in [resets]). */
    fun forgot(login: String): ForgotResponse {
        val u = login.trim().let { l ->
            if ('@' in l) users.values.firstOrNull { it.email == l.lowercase() }
            else normalizeMobile(l)?.let { m -> users.values.firstOrNull { it.mobile == m } }
        }
        if (u != null) {
            val t = token()
            resets += ResetRec(u.id, t, "$host/reset?token=$t", now())
            // This stub sends no e-mail. It prints the reset link to standard output and keeps it
            // in resets for resetPassword. The reply below still says a link was sent to the
            // account's e-mail address.
            println("Password reset link for ${u.email}: $host/reset?token=$t")
        }
        return ForgotResponse(true, 30, "If an account matches, we have sent a link to its e-mail address.")
    }

    /** Used by the reset page; a link works once, for 30 minutes. */
    fun resetPassword(token: String, password: String): String {
        val r = resets.firstOrNull { it.token == token && it.at.plusSeconds(1800) > now() }
            ?: return "This link is not valid any more. Please ask for a new one in the app."
        if (password.length < minPassword) return "Choose a password with at least $minPassword characters."
        users[r.userId]?.passwordHash = hash(password)
        resets.remove(r)
        sessions.values.removeIf { it.userId == r.userId }
        return "Your password is changed. You can log in with it now."
    }

    fun counts(u: UserRec) = Counts(
        posts.values.count { it.ownerId == u.id && it.status == "live" },
        follows.count { it.second == u.id },
        follows.count { it.first == u.id },
    )

    fun me(u: UserRec) = Me(u.id, u.mobile, u.email, u.username, u.displayName, url(u.photo), u.bio, u.city,
        u.gender, u.birthday, u.interests, u.links, u.visibility, u.lifetimeStars, counts(u), slots(u),
        u.business?.status, u.promoter?.status,
        members.count { it.userId == u.id && it.status == "active" && it.role != "member" }, unread(u.id))

    fun updateMe(v: UserRec, f: Form): Me {
        fun text(name: String, max: Int, label: String): String? = f.opt(name)?.trim()?.also {
            if (it.length > max) bad("$label can have at most $max characters.")
        }
        text("display_name", 40, "Your name")?.let { if (it.isEmpty()) bad("Please type your name."); v.displayName = it }
        text("username", 20, "A username")?.lowercase()?.let { n ->
            if (!Regex("[a-z0-9_.]{3,20}").matches(n)) bad("A username has 3 to 20 letters, digits, dots or underscores.", "invalid_username")
            if (users.values.any { it.id != v.id && it.username == n }) conflict("That username is taken. Please try another.", "username_taken")
            v.username = n
        }
        text("bio", 160, "Your bio")?.let { v.bio = it.ifEmpty { null } }
        text("city", 60, "City")?.let { v.city = it.ifEmpty { null } }
        text("gender", 10, "Gender")?.let {
            if (it !in listOf("", "male", "female", "other")) bad("Please choose male, female or other.")
            v.gender = it.ifEmpty { null }
        }
        text("birthday", 10, "Birthday")?.let { v.birthday = it.ifEmpty { null } }
        text("interests", 120, "Interests")?.let { v.interests = it.ifEmpty { null } }
        text("links", 200, "Links")?.let { v.links = it.ifEmpty { null } }
        f.obj("visibility")?.let { o ->
            v.visibility = Visibility(o.bool("city") ?: false, o.bool("gender") ?: false, o.bool("birthday") ?: false,
                o.bool("interests") ?: false, o.bool("links") ?: false)
        }
        return me(v)
    }

    fun setPhoto(v: UserRec, bytes: ByteArray?): Me {
        v.photo?.let { media.remove(it) }
        v.photo = bytes?.let { storeImage(it).key }
        return me(v)
    }

    fun changeEmail(v: UserRec, email: String, password: String): Me {
        if (v.passwordHash != hash(password)) forbidden("The password is not right.", "wrong_password")
        val e = email.trim().lowercase()
        if (!looksLikeEmail(e)) bad("Please type a valid e-mail address.", "invalid_email")
        if (users.values.any { it.id != v.id && it.email == e }) conflict("This e-mail address already has an account.", "email_exists")
        v.email = e
        return me(v)
    }

    fun changePassword(v: UserRec, current: String, new: String): OkResponse {
        if (v.passwordHash != hash(current)) forbidden("Your current password is not right.", "wrong_password")
        if (new.length < minPassword) bad("Choose a password with at least $minPassword characters.", "weak_password")
        v.passwordHash = hash(new)
        return OkResponse(true)
    }

    /** Removes the profile, photos, posts and stars for good; the used invoice numbers stay blocked. */
    fun deleteAccount(v: UserRec, password: String): OkResponse {
        if (v.passwordHash != hash(password)) forbidden("The password is not right.", "wrong_password")
        val mine = postsOf(v.id).map { it.id }.toSet()
        mine.forEach { id -> posts.remove(id)?.image?.let { media.remove(it) } }
        stars.removeIf { it.postId in mine || it.giverId == v.id }
        v.photo?.let { media.remove(it) }
        follows.removeIf { it.first == v.id || it.second == v.id }
        blocks.removeIf { it.first == v.id || it.second == v.id }
        communities.values.filter { it.ownerId == v.id }.forEach { it.status = "closed" }
        members.removeIf { it.userId == v.id }
        communityPromoters.removeIf { it.userId == v.id }
        chat.removeIf { it.userId == v.id }
        entries.removeIf { it.userId == v.id }
        promotions.values.filter { it.ownerId == v.id }.forEach { it.status = "ended" }
        notifications.removeIf { it.userId == v.id }
        sessions.values.removeIf { it.userId == v.id }
        users.remove(v.id)
        return OkResponse(true)
    }

    // ---- people ----

    fun publicUser(v: UserRec, id: Long): UserEnvelope {
        val u = user(id)
        val self = u.id == v.id
        val vis = u.visibility
        return UserEnvelope(PublicUser(u.id, u.username, u.displayName, url(u.photo), u.bio, u.lifetimeStars, counts(u),
            self, (v.id to u.id) in follows, (v.id to u.id) in blocks,
            u.city.takeIf { self || vis.city }, u.gender.takeIf { self || vis.gender },
            u.birthday.takeIf { self || vis.birthday }, u.interests.takeIf { self || vis.interests },
            u.links.takeIf { self || vis.links }))
    }

    fun follow(v: UserRec, id: Long, on: Boolean): FollowResult {
        val u = user(id)
        if (on) {
            if (u.id == v.id) bad("You cannot follow yourself.", "self_follow")
            if (blockedEither(v.id, u.id)) forbidden("You cannot follow this person.", "blocked")
            if (follows.add(v.id to u.id)) notify(u.id, "follow", "${v.displayName} started following you", null, "user", v.id)
        } else {
            follows.remove(v.id to u.id)
        }
        return FollowResult(on, counts(u))
    }

    fun searchUser(v: UserRec, u: UserRec) =
        SearchUser(u.id, u.username, u.displayName, url(u.photo), (v.id to u.id) in follows, u.id == v.id)

    fun followers(v: UserRec, id: Long, page: Int): FollowerPage {
        val u = user(id)
        val list = follows.filter { it.second == u.id }.mapNotNull { users[it.first] }
            .filter { !blockedEither(v.id, it.id) }.sortedBy { it.displayName.lowercase() }
        val (items, more) = paged(list, page)
        return FollowerPage(items.map { searchUser(v, it) }, page, more)
    }

    /** Blocking ends the follow both ways and hides each side's posts, activity and messages from the other. */
    fun block(v: UserRec, id: Long, on: Boolean): BlockResult {
        val u = user(id)
        if (on) {
            if (u.id == v.id) bad("You cannot block yourself.", "self_block")
            blocks += v.id to u.id
            follows.remove(v.id to u.id)
            follows.remove(u.id to v.id)
        } else {
            blocks.remove(v.id to u.id)
        }
        return BlockResult(on)
    }

    fun blockedList(v: UserRec) = BlockedList(blocks.filter { it.first == v.id }.mapNotNull { users[it.second] }.map { owner(it) })

    fun report(v: UserRec, type: String, id: Long, reason: String, note: String): OkResponse {
        when (type) {
            "post" -> if (posts[id]?.let { canSee(v, it) } != true) notFound("This post is not there any more.")
            "message" -> chat.firstOrNull { it.id == id } ?: notFound("This message is not there any more.")
            "user" -> user(id)
            else -> bad("You can report a post, a message or a person.", "invalid_type")
        }
        if (reason.isBlank()) bad("Please choose a reason.", "reason_required")
        if (note.length > 500) bad("The note can have at most 500 characters.")
        reports += ReportRec(nextId("report"), v.id, type, id, reason.trim(), note.trim(), now())
        return OkResponse(true)
    }

    // ---- posts ----

    /** Unlimited for the owner of an approved community. */
    fun slots(u: UserRec): Slots {
        val unlimited = communities.values.any { it.ownerId == u.id && it.status == "approved" }
        val used = posts.values.count { it.ownerId == u.id && it.status != "rejected" }
        val today = postLog.count { it.first == u.id && dayOf(it.second) == today() }
        return Slots(used, limits.maxPosts, (limits.maxPosts - used).coerceAtLeast(0), today, limits.maxPerDay,
            (limits.maxPerDay - today).coerceAtLeast(0), unlimited)
    }

    private fun checkSlots(u: UserRec) {
        val s = slots(u)
        if (s.unlimited == true) return
        if (s.remaining <= 0) forbidden("You have reached the limit of ${s.max} posts. Delete an old post to make room.", "slots_full")
        if (s.todayRemaining <= 0) forbidden("You have used today's ${s.todayMax} new posts. Please come back tomorrow.", "slots_today")
    }

    fun canSee(v: UserRec, p: PostRec): Boolean {
        if (p.ownerId == v.id) return true
        if (p.status != "live" || blockedEither(v.id, p.ownerId)) return false
        val c = p.communityId?.let { communities[it] } ?: return true
        return c.status == "approved" && (c.postVisibility == "public" || isActive(c.id, v.id))
    }

    fun visiblePost(v: UserRec, id: Long): PostRec =
        posts[id]?.takeIf { canSee(v, it) } ?: notFound("This post is not there any more.", "no_post")

    fun postView(v: UserRec, p: PostRec): Post {
        val c = p.communityId?.let { communities[it] }
        return Post(p.id, p.type, url(p.image), url(p.image), p.width, p.height, p.caption, c?.let { communityRef(it) },
            p.frame, p.ownerId == v.id || (c != null && isAdmin(c.id, v.id)), p.tags,
            stars.count { it.postId == p.id }, stars.any { it.postId == p.id && it.giverId == v.id }, p.ownerId == v.id,
            users[p.ownerId]?.let { owner(it) }, p.storeName, "$SITE/p/${p.id}", p.createdAt.toString(), p.status,
            p.rejectReason, p.shares, p.opens)
    }

    private fun tagsOf(text: String): List<Tag> {
        val hash = Regex("#([\\p{L}\\p{N}_]{2,30})").findAll(text).map { Tag(it.groupValues[1].lowercase(), "hashtag") }
        val at = Regex("@([A-Za-z0-9_.]{3,20})").findAll(text).map { Tag(it.groupValues[1].lowercase(), "mention") }
        return (hash + at).distinct().take(limits.tagsMax).toList()
    }

    /** Where a post may go and which frame it may wear; the frame text gets {store} and {community} filled in. */
    private fun target(v: UserRec, communityId: Long?, frameId: Long?, kind: String, storeName: String?): Pair<CommunityRec?, FrameInfo?> {
        val c = communityId?.takeIf { it > 0 }?.let { community(it) }
        if (c != null && !canPost(c, v.id)) forbidden("Only members of ${c.name} can post there.", "cannot_post")
        val f = frameId?.takeIf { it > 0 }?.let { id ->
            val avoid = if (kind == "text") "photo" else "text"
            frames.firstOrNull { it.id == id && (it.communityId == 0L || it.communityId == c?.id) && it.kind != avoid }
                ?: bad("This frame cannot be used here.", "invalid_frame")
        }
        val info = f?.let {
            FrameInfo(it.text.replace("{store}", storeName?.trim()?.ifEmpty { null } ?: "your shop")
                .replace("{community}", c?.name ?: "our community"), it.emoji, it.color, it.color2, it.style)
        }
        return c to info
    }

    private fun publish(v: UserRec, p: PostRec): CreatePostResponse {
        posts[p.id] = p
        postLog += v.id to p.createdAt
        val what = p.caption.take(80).ifBlank { null }
        val told = mutableSetOf(v.id)
        for (f in follows.filter { it.second == v.id }) {
            val u = users[f.first] ?: continue
            if (u.alertFollow && canSee(u, p) && told.add(u.id)) notify(u.id, "new_post", "${v.displayName} posted something new", what, "post", p.id)
        }
        p.communityId?.let { cid ->
            val c = communities.getValue(cid)
            members.filter { it.communityId == cid && it.status == "active" && !it.muted }.forEach { m ->
                val u = users[m.userId]
                if (u != null && u.alertCommunity && !blockedEither(u.id, v.id) && told.add(u.id)) {
                    notify(u.id, "comm_post", "New post in ${c.name}", what, "post", p.id)
                }
            }
        }
        p.tags.filter { it.kind == "mention" }.forEach { t ->
            val u = users.values.firstOrNull { it.username == t.tag }
            if (u != null && u.id != v.id && canSee(u, p)) notify(u.id, "mention", "${v.displayName} mentioned you", what, "post", p.id)
        }
        return CreatePostResponse(postView(v, p), slots(v), "Posted!")
    }

    fun createPhotoPost(v: UserRec, photo: ByteArray?, storeId: Long?, storeOther: String?, invoiceNo: String,
                        purchaseDate: String, caption: String, communityId: Long?, frameId: Long?): CreatePostResponse {
        if (photo == null) bad("Please choose a photo of your purchase.", "photo_required")
        val storeName = when {
            storeId != null && storeId > 0 -> (stores.firstOrNull { it.id == storeId } ?: notFound("That store is not in our list.", "no_store")).name
            !storeOther.isNullOrBlank() -> storeOther.trim().also {
                if (it.length < 3 || it.length > 60) bad("Please type the store name (3 to 60 characters).")
            }
            else -> bad("Please choose the store where you bought this.", "store_required")
        }
        val invoice = invoiceNo.trim().uppercase()
        if (invoice.length < 3) bad("Invoice number is required (at least 3 characters).", "invoice_required")
        if (invoice.length > 30) bad("The invoice number can have at most 30 characters.")
        if (invoice in usedInvoices) conflict("This invoice number was already used. Each purchase can be posted once.", "invoice_used")
        val day = date(purchaseDate, "purchase date")
        if (day > today()) bad("The purchase date cannot be in the future.", "invalid_date")
        if (day < today().minusDays(limits.purchaseDays.toLong())) {
            bad("Only purchases from the last ${limits.purchaseDays} days can be posted.", "too_old")
        }
        val text = caption.trim()
        if (text.length > limits.captionMax) bad("The caption can have at most ${limits.captionMax} characters.")
        val (c, frame) = target(v, communityId, frameId, "photo", storeName)
        checkSlots(v)
        val img = storeImage(photo)
        usedInvoices += invoice
        return publish(v, PostRec(nextId("post"), v.id, "photo", img.key, img.width, img.height, text, c?.id, frame,
            storeId?.takeIf { it > 0 }, storeName, invoice, day, tagsOf(text), now()))
    }

    fun createTextPost(v: UserRec, body: String, communityId: Long?, frameId: Long?): CreatePostResponse {
        val text = body.trim()
        if (text.length < 2) bad("Please write something first.", "empty")
        if (text.length > textMax) bad("A post can have at most $textMax characters.")
        val (c, frame) = target(v, communityId, frameId, "text", null)
        checkSlots(v)
        return publish(v, PostRec(nextId("post"), v.id, "text", null, 0, 0, text, c?.id, frame, null, null, null, null,
            tagsOf(text), now()))
    }

    fun post(v: UserRec, id: Long): PostEnvelope {
        val p = visiblePost(v, id)
        if (p.ownerId != v.id) p.opens++
        return PostEnvelope(postView(v, p))
    }

    /** The owner or an admin of the post's community; frees the slot, not the invoice number. */
    fun deletePost(v: UserRec, id: Long): DeletePostResponse {
        val p = visiblePost(v, id)
        if (p.ownerId != v.id && !(p.communityId != null && isAdmin(p.communityId, v.id))) {
            forbidden("Only the person who posted this can delete it.", "not_owner")
        }
        posts.remove(p.id)
        p.image?.let { media.remove(it) }
        stars.removeIf { it.postId == p.id }
        return DeletePostResponse(true, if (p.ownerId == v.id) slots(v) else null)
    }

    fun share(v: UserRec, id: Long): ShareResponse {
        val p = visiblePost(v, id)
        p.shares++
        val who = users[p.ownerId]?.displayName ?: "Someone"
        val link = "$SITE/p/${p.id}"
        val what = if (p.type == "text") "$who shared a thought on Vistaro"
        else "$who shared a purchase${p.storeName?.let { " from $it" } ?: ""} on Vistaro"
        return ShareResponse(link, "$what: $link\n\nGet the app: $SITE/app")
    }

    fun feed(v: UserRec, tab: String, page: Int, tag: String?): FeedPage {
        var list = posts.values.filter { it.status == "live" && canSee(v, it) }
        val t = tag?.trim()?.removePrefix("#")?.lowercase()?.ifEmpty { null }
        if (t != null) list = list.filter { p -> p.tags.any { it.kind == "hashtag" && it.tag == t } }
        list = when (tab) {
            "latest" -> list.sortedByDescending { it.id }
            "following" -> list.filter { p ->
                p.ownerId != v.id && ((v.id to p.ownerId) in follows || (p.communityId != null && isActive(p.communityId, v.id)))
            }.sortedByDescending { it.id }
            "trending" -> {
                val since = now().minus(7, ChronoUnit.DAYS)
                val recent = stars.filter { it.at >= since }.groupingBy { it.postId }.eachCount()
                list.sortedWith(compareByDescending<PostRec> { recent[it.id] ?: 0 }.thenByDescending { it.id })
            }
            else -> bad("Unknown feed tab \"$tab\".", "invalid_tab")
        }
        val (items, more) = paged(list, page)
        val first = page <= 1 && t == null
        return FeedPage(items.map { postView(v, it) }, page, more,
            if (first) featured(v) else null, if (first) feedOffers(v) else null)
    }

    fun userPosts(v: UserRec, id: Long, page: Int): FeedPage {
        val u = user(id)
        val list = if (u.id != v.id && blockedEither(v.id, u.id)) emptyList()
        else postsOf(u.id).filter { canSee(v, it) }.sortedByDescending { it.id }
        val (items, more) = paged(list, page)
        return FeedPage(items.map { postView(v, it) }, page, more, null)
    }

    // ---- stars ----

    fun givenToday(v: UserRec) = starGives.count { it.first == v.id && dayOf(it.second) == today() }
    private fun starResult(v: UserRec, p: PostRec) = StarResult(stars.any { it.postId == p.id && it.giverId == v.id },
        stars.count { it.postId == p.id }, (limits.dailyStars - givenToday(v)).coerceAtLeast(0))

    fun giveStar(v: UserRec, id: Long): StarResult {
        val p = visiblePost(v, id)
        if (p.ownerId == v.id) forbidden("You cannot give a star to your own post.", "own_post")
        if (p.status != "live") forbidden("This post is not live yet.", "not_live")
        if (stars.none { it.postId == p.id && it.giverId == v.id }) {
            if (givenToday(v) >= limits.dailyStars) {
                forbidden("You have no stars left today. You get ${limits.dailyStars} new stars tomorrow.", "no_stars_left")
            }
            stars += StarRec(p.id, v.id, now())
            starGives += v.id to now()
            users[p.ownerId]?.let { o ->
                o.lifetimeStars++
                notify(o.id, "star", "${v.displayName} gave your post a star", p.caption.take(80).ifBlank { null }, "post", p.id)
            }
        }
        return starResult(v, p)
    }

    fun removeStar(v: UserRec, id: Long): StarResult {
        val p = visiblePost(v, id)
        if (stars.removeIf { it.postId == p.id && it.giverId == v.id }) {
            users[p.ownerId]?.let { it.lifetimeStars = (it.lifetimeStars - 1).coerceAtLeast(0) }
        }
        return starResult(v, p)
    }

    fun myStars(v: UserRec) = MyStars(v.lifetimeStars, limits.dailyStars, givenToday(v),
        (limits.dailyStars - givenToday(v)).coerceAtLeast(0))

    /** received: the counterpart is the giver; given: the post's owner. Newest first. */
    fun starHistory(v: UserRec, type: String, page: Int): HistoryPage {
        val list = when (type) {
            "received" -> stars.filter { posts[it.postId]?.ownerId == v.id }.map { it to users[it.giverId] }
            "given" -> stars.filter { it.giverId == v.id }.map { it to users[posts[it.postId]?.ownerId ?: 0] }
            else -> bad("Choose received or given.", "invalid_type")
        }.filter { it.second != null }.sortedByDescending { it.first.at }
        val (items, more) = paged(list, page)
        return HistoryPage(type, items.map { (s, u) ->
            val p = posts.getValue(s.postId)
            HistoryItem(p.id, url(p.image), p.type, s.at.toString(), owner(u!!))
        }, page, more)
    }

    // ---- search, stores, frames ----

    fun search(v: UserRec, query: String, type: String?): SearchResult {
        val q = query.trim().trimStart('@', '#').lowercase()
        val t = type?.ifBlank { null }
        if (t != null && t !in listOf("users", "communities", "contests", "tags")) bad("Unknown search type \"$t\".", "invalid_type")
        fun wants(s: String) = t == null || t == s
        val users = if (!wants("users")) null else {
            val id = q.toLongOrNull()
            this.users.values.filter { u ->
                !blockedEither(v.id, u.id) && (if (id != null) u.id == id || u.username.contains(q)
                else q.isNotEmpty() && (u.username.contains(q) || u.displayName.lowercase().contains(q)))
            }.take(pageSize).map { searchUser(v, it) }
        }
        val communities = if (!wants("communities")) null else searchCommunities(v, q).take(pageSize)
        val contests = if (!wants("contests")) null else searchContests(v, q).take(pageSize)
        val tags = if (!wants("tags")) null else posts.values.filter { it.status == "live" && canSee(v, it) }
            .flatMap { p -> p.tags.filter { it.kind == "hashtag" }.map { it.tag }.distinct() }
            .filter { q.isNotEmpty() && it.contains(q) }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.take(pageSize).map { SearchTag(it.key, it.value) }
        return SearchResult(users, communities, contests, tags)
    }

    fun stores(query: String): StoreList {
        val q = query.trim().lowercase()
        return StoreList(stores.filter { q.isEmpty() || it.name.lowercase().contains(q) || it.city?.lowercase()?.contains(q) == true }
            .sortedBy { it.name }.take(50))
    }

    /** The global frames plus those of the community; kind "text" gives the frames for text posts. */
    fun frames(communityId: Long, kind: String?): FrameList {
        if (communityId > 0) community(communityId)
        val avoid = if (kind == "text") "photo" else "text"
        return FrameList(frames.filter { (it.communityId == 0L || it.communityId == communityId) && it.kind != avoid }
            .map { Frame(it.id, it.text, it.emoji, it.color, it.color2, it.style, it.communityId) })
    }
}
