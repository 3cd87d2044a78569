/*
 * The stand-in for the app's REST server (https://shop.example/wp-json/vistaro/v1/, which can't be had):
 * every endpoint of data/api/VistaroApi.kt, with its rules, on the JDK's HTTP server and in memory.
 * Point the app at it with the JVM property vistaro.api=http://127.0.0.1:PORT/wp-json/vistaro/v1/.
 * Run it alone: java -cp <classes and libraries> com.calbeto.vistaro.stubs.StubServerKt [port, default 8080]
 */
package com.calbeto.vistaro.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves the app's REST API from memory on the JDK HTTP server, bound to the loopback address,
 * with every route registered in the constructor as a method plus a slash pattern whose {name}
 * segments match only whole numbers and reach the handler as Longs. A request under API is matched
 * to the first fitting route, then waits for the delay that State.slow returns. Its body is then
 * read as a JSON object or as multipart text parts and files, and the token is taken from
 * X-Vistaro-Token or else a Bearer Authorization header. Under a lock on state, non-public routes
 * resolve the viewer from that token, the handler runs against State, and Gson turns its result
 * into the 200 reply. Any ApiError becomes a JSON code and message with its own status, while any
 * other exception gives 500. The same server also answers /media/ files, a password reset form at
 * /reset, and /terms and /privacy pages that carry no real text.
 */
const val API = "/wp-json/vistaro/v1/"

/** The fields of a request: a JSON object, or the text parts and files of a multipart upload. */
class Form(private val json: JsonObject?, private val texts: Map<String, String> = emptyMap(),
           private val files: Map<String, ByteArray> = emptyMap()) {
    fun opt(name: String): String? = texts[name] ?: json?.get(name)?.takeIf { it.isJsonPrimitive }?.asString
    fun str(name: String): String = opt(name) ?: bad("Some information is missing: $name.", "missing_field")
    fun long(name: String): Long? = opt(name)?.trim()?.ifEmpty { null }?.let {
        it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() ?: bad("The value of $name must be a number.", "invalid_number")
    }
    fun bool(name: String): Boolean? = json?.get(name)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
        ?.let { if (it.isBoolean) it.asBoolean else it.asString in listOf("1", "true") }
        ?: texts[name]?.let { it in listOf("1", "true") }
    fun obj(name: String): Form? = json?.get(name)?.takeIf { it.isJsonObject }?.let { Form(it.asJsonObject) }
    fun list(name: String): List<Form>? =
        json?.get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { Form(it.asJsonObject) }
    fun file(name: String): ByteArray? = files[name]?.takeIf { it.isNotEmpty() }
}

/** One request as a handler sees it: [v] is the signed-in viewer. */
class Call(private val viewer: UserRec?, val token: String?, private val params: Map<String, Long>,
           private val query: Map<String, String>, val f: Form) {
    val v: UserRec get() = viewer!!
    fun id(name: String = "id"): Long = params.getValue(name)
    fun q(name: String): String? = query[name]
    fun qLong(name: String): Long = query[name]?.toLongOrNull() ?: 0
    val page: Int get() = query["page"]?.toIntOrNull() ?: 1
}

private class Route(val method: String, val pattern: List<String>, val public: Boolean, val handler: Call.() -> Any)

/**
 * The HTTP side: routing, tokens, JSON and uploads. Start it with [start]; [state] holds everything it
 * knows, for tests to read and to act as the team (approvals, banners, official offers and contests).
 */
class StubServer(val state: State = State()) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val routes = mutableListOf<Route>()
    /** Prints one line per request. */
    var log = false

    val port: Int get() = server?.address?.port ?: 0
    val baseUrl: String get() = "http://127.0.0.1:$port$API"

    /** Starts on 127.0.0.1 ([port] 0 picks a free one) and returns the base URL for vistaro.api. */
    fun start(port: Int = 0): String {
        check(server == null) { "already started" }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "vistaro-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            this.executor = pool
            start()
        }
        executor = pool
        synchronized(state) { state.host = "http://127.0.0.1:${this.port}" }
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun route(method: String, path: String, public: Boolean = false, handler: Call.() -> Any) {
        routes += Route(method, path.split('/'), public, handler)
    }

    init {
        with(state) {
            // ---- auth and config (public) ----
            route("POST", "auth/login", true) { login(f.str("login"), f.str("password"), f.opt("device_id") ?: "", f.opt("device_name") ?: "") }
            route("POST", "auth/register", true) {
                register(f.str("mobile"), f.str("email"), f.str("password"), f.bool("accept_terms") == true,
                    f.bool("confirm_18") == true, f.opt("device_id") ?: "", f.opt("device_name") ?: "")
            }
            route("POST", "auth/forgot", true) { forgot(f.str("login")) }
            route("GET", "config", true) { config() }
            route("POST", "auth/logout") { logout(token!!) }

            // ---- account ----
            route("GET", "me") { me(v) }
            route("PUT", "me") { updateMe(v, f) }
            route("POST", "me/photo") { setPhoto(v, f.file("photo") ?: bad("Please choose a photo.", "photo_required")) }
            route("DELETE", "me/photo") { setPhoto(v, null) }
            route("POST", "me/email") { changeEmail(v, f.str("email"), f.str("password")) }
            route("POST", "me/password") { changePassword(v, f.str("current_password"), f.str("new_password")) }
            route("POST", "me/delete") { deleteAccount(v, f.str("password")) }
            route("GET", "me/alerts") { alerts(v) }
            route("PUT", "me/alerts") { updateAlerts(v, f.bool("follow"), f.bool("community")) }
            route("GET", "me/blocks") { blockedList(v) }

            // ---- posts and stars ----
            route("GET", "feed") { feed(v, q("tab") ?: "latest", page, q("tag")) }
            route("POST", "posts") {
                createPhotoPost(v, f.file("photo"), f.long("store_id"), f.opt("store_other"), f.opt("invoice_no") ?: "",
                    f.opt("purchase_date") ?: "", f.opt("caption") ?: "", f.long("community_id"), f.long("frame_id"))
            }
            route("POST", "posts/text") { createTextPost(v, f.str("body"), f.long("community_id"), f.long("frame_id")) }
            route("GET", "posts/{id}") { post(v, id()) }
            route("DELETE", "posts/{id}") { deletePost(v, id()) }
            route("POST", "posts/{id}/share") { share(v, id()) }
            route("POST", "posts/{id}/star") { giveStar(v, id()) }
            route("DELETE", "posts/{id}/star") { removeStar(v, id()) }
            route("GET", "me/stars") { myStars(v) }
            route("GET", "me/stars/history") { starHistory(v, q("type") ?: "received", page) }
            route("GET", "me/post-slots") { slots(v) }

            // ---- people ----
            route("GET", "users/{id}") { publicUser(v, id()) }
            route("GET", "users/{id}/posts") { userPosts(v, id(), page) }
            route("POST", "users/{id}/follow") { follow(v, id(), true) }
            route("DELETE", "users/{id}/follow") { follow(v, id(), false) }
            route("GET", "users/{id}/followers") { followers(v, id(), page) }
            route("POST", "users/{id}/block") { block(v, id(), true) }
            route("DELETE", "users/{id}/block") { block(v, id(), false) }
            route("POST", "reports") { report(v, f.str("type"), f.long("id") ?: 0, f.opt("reason") ?: "", f.opt("note") ?: "") }
            route("GET", "search") { search(v, q("q") ?: "", q("type")) }
            route("GET", "stores") { stores(q("q") ?: "") }

            // ---- communities ----
            route("GET", "communities") { communityList(v, q("tab") ?: "discover", q("q") ?: "", page) }
            route("POST", "communities") { createCommunity(v, f, f.file("logo")) }
            route("GET", "communities/{id}") { communityEnvelope(v, id()) }
            route("PUT", "communities/{id}") { updateCommunity(v, id(), f) }
            route("POST", "communities/{id}/logo") { communityLogo(v, id(), f.file("logo")) }
            route("GET", "communities/{id}/feed") { communityFeed(v, id(), page) }
            route("POST", "communities/{id}/join") { join(v, id(), f.long("promotion_id")) }
            route("DELETE", "communities/{id}/join") { leave(v, id()) }
            route("POST", "communities/{id}/mute") { mute(v, id(), f.bool("muted") ?: bad("Say muted true or false.")) }
            route("GET", "communities/{id}/members") { memberPage(v, id(), q("status") ?: "active", page) }
            route("POST", "communities/{id}/members/{uid}") { memberAction(v, id(), id("uid"), f.str("action")) }
            route("GET", "communities/{id}/promoters") { communityPromoterList(v, id()) }
            route("POST", "communities/{id}/promoters") { addCommunityPromoter(v, id(), f.str("username")) }
            route("DELETE", "communities/{id}/promoters/{uid}") { removeCommunityPromoter(v, id(), id("uid")) }
            route("GET", "frames") { frames(qLong("community_id"), q("kind")?.ifEmpty { null }) }
            route("POST", "communities/{id}/frames") { createFrame(v, id(), f.str("label"), f.opt("emoji") ?: "", f.opt("color") ?: "") }
            route("DELETE", "communities/{id}/frames/{fid}") { deleteFrame(v, id(), id("fid")) }
            route("GET", "communities/{id}/chat") { chatPage(v, id(), qLong("after_id")) }
            route("POST", "communities/{id}/chat") { sendChat(v, id(), f.str("body")) }
            route("DELETE", "communities/{id}/chat/{mid}") { deleteChat(v, id(), id("mid")) }
            route("GET", "business") { business(v) }
            route("POST", "business") { saveBusiness(v, f) }

            // ---- offers ----
            route("GET", "offers") { offerList(v, q("tab") ?: "running", qLong("community_id"), page) }
            route("POST", "communities/{id}/offers") { createOffer(v, id(), f, f.file("image")) }
            route("GET", "offers/{id}") { offer(v, id()) }
            route("PUT", "offers/{id}") { updateOffer(v, id(), f) }
            route("DELETE", "offers/{id}") { removeOffer(v, id()) }
            route("POST", "offers/{id}/image") { offerImage(v, id(), f.file("image") ?: bad("Please choose a picture.", "image_required")) }
            route("DELETE", "offers/{id}/image") { offerImage(v, id(), null) }

            // ---- contests ----
            route("GET", "contests") { contestList(v, q("tab") ?: "", qLong("community_id"), page) }
            route("POST", "communities/{id}/contests") { createContest(v, id(), f) }
            route("GET", "contests/{id}") { contestEnvelope(v, id()) }
            route("POST", "contests/{id}/participate") {
                participate(v, id(), f.long("promotion_id")?.takeIf { it > 0 }, f.long("via_community_id"), f.bool("auto_join"))
            }
            route("GET", "contests/{id}/leaderboard") { leaderboard(v, id(), page) }
            route("POST", "contests/{id}/share") { shareContest(v, id(), f.long("community_id") ?: bad("Please choose a community.")) }
            route("DELETE", "contests/{id}/share") { unshareContest(v, id(), qLong("community_id")) }
            route("POST", "contests/{id}/cancel") { cancelContest(v, id()) }

            // ---- promoters and promotions ----
            route("GET", "promoter") { promoterState(v) }
            route("POST", "promoter/apply") { applyPromoter(v, f.str("note"), f.opt("link") ?: "") }
            route("GET", "promoter/promotions") { myPromotions(v, page) }
            route("POST", "promotions") {
                createPromotion(v, f.str("target_type"), f.long("target_id") ?: 0, f.str("title"), f.opt("message") ?: "",
                    f.long("days")?.toInt() ?: 7)
            }
            route("GET", "promotions/{id}") { promotion(v, id()) }
            route("DELETE", "promotions/{id}") { endPromotion(v, id()) }

            // ---- notifications ----
            route("GET", "notifications") { notificationPage(v, page) }
            route("POST", "notifications/read") { markRead(v) }
            route("GET", "notifications/poll") { poll(v, qLong("after")) }
        }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            when {
                path.startsWith(API) -> api(ex, path.removePrefix(API).trim('/'))
                path.startsWith("/media/") -> media(ex, path.removePrefix("/media/"))
                path == "/reset" -> resetPage(ex)
                path == "/terms" || path == "/privacy" -> send(ex, 200, ("<!doctype html><title>Vistaro</title><h3>" +
                    (if (path == "/terms") "Terms" else "Privacy Policy") + "</h3><p>The stand-in server keeps no real terms.</p>").toByteArray(),
                    "text/html; charset=UTF-8")
                else -> throw ApiError(404, "rest_no_route", "No route was found matching the URL and request method.")
            }
        } catch (e: ApiError) {
            send(ex, e.status, mapOf("code" to e.code, "message" to e.message))
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, mapOf("code" to "server_error", "message" to "The server had a problem. Please try again."))
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        val segments = path.split('/')
        var params: Map<String, Long> = emptyMap()
        val route = routes.firstOrNull { r ->
            r.method == ex.requestMethod && r.pattern.size == segments.size &&
                r.pattern.indices.all { i -> r.pattern[i] == segments[i] || (r.pattern[i].startsWith("{") && segments[i].toLongOrNull() != null) }
        }?.also { r ->
            params = r.pattern.indices.filter { r.pattern[it].startsWith("{") }.associate { r.pattern[it].trim('{', '}') to segments[it].toLong() }
        } ?: throw ApiError(404, "rest_no_route", "No route was found matching the URL and request method.")
        Thread.sleep(synchronized(state) { state.slow("${ex.requestMethod} $path?${ex.requestURI.rawQuery.orEmpty()}") })
        val form = readForm(ex)
        val token = ex.requestHeaders.getFirst("X-Vistaro-Token")?.trim()?.ifEmpty { null }
            ?: ex.requestHeaders.getFirst("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()?.ifEmpty { null }
        val json = synchronized(state) {
            ex.requestHeaders.getFirst("Host")?.let { state.host = "http://$it" }
            val viewer = if (route.public) null else {
                if (token == null) throw ApiError(403, "rest_not_logged_in", "Please log in first.")
                state.userByToken(token) ?: throw ApiError(401, "invalid_token", "Your session has ended. Please log in again.")
            }
            gson.toJson(route.handler(Call(viewer, token, params, query(ex), form)))
        }
        if (log) println("${ex.requestMethod} /$path -> 200")
        send(ex, 200, json.toByteArray(), "application/json; charset=UTF-8")
    }

    private fun query(ex: HttpExchange) = decodeFields(ex.requestURI.rawQuery.orEmpty())

    /** a=1&b=2, as in a query string or a posted HTML form. */
    private fun decodeFields(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private fun readForm(ex: HttpExchange): Form {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val bytes = ex.requestBody.readBytes()
        if (type.startsWith("multipart/", true)) {
            val boundary = type.toMediaTypeOrNull()?.parameter("boundary") ?: bad("The upload cannot be read.", "invalid_upload")
            val texts = mutableMapOf<String, String>()
            val files = mutableMapOf<String, ByteArray>()
            MultipartReader(Buffer().write(bytes), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"] ?: continue
                    val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    val body = part.body.readByteArray()
                    if ("filename=" in disposition) files[name] = body else texts[name] = body.toString(Charsets.UTF_8)
                }
            }
            return Form(null, texts, files)
        }
        if (bytes.isEmpty()) return Form(null)
        val element = try { JsonParser.parseString(bytes.toString(Charsets.UTF_8)) } catch (e: JsonParseException) { null }
        return Form(element?.takeIf { it.isJsonObject }?.asJsonObject ?: bad("The request is not valid JSON.", "invalid_json"))
    }

    private fun media(ex: HttpExchange, key: String) {
        val m = synchronized(state) { state.media[key] } ?: throw ApiError(404, "no_media", "This picture is not there any more.")
        ex.responseHeaders.set("Cache-Control", "max-age=86400")
        send(ex, 200, m.bytes, m.contentType)
    }

    /** The page a reset link opens: a form for the new password. */
    private fun resetPage(ex: HttpExchange) {
        val token: String
        var message = ""
        if (ex.requestMethod == "POST") {
            val fields = decodeFields(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            token = fields["token"].orEmpty()
            message = synchronized(state) { state.resetPassword(token, fields["password"].orEmpty()) }
        } else {
            token = query(ex)["token"].orEmpty()
        }
        val safe = token.filter { it.isLetterOrDigit() }
        val html = "<!doctype html><meta name=viewport content='width=device-width'><title>Vistaro password</title>" +
            "<h3>Choose a new password</h3><p>$message</p><form method=post><input type=hidden name=token value='$safe'>" +
            "<input type=password name=password placeholder='New password'> <button>Save</button></form>"
        send(ex, 200, html.toByteArray(), "text/html; charset=UTF-8")
    }

    private fun send(ex: HttpExchange, status: Int, body: Any) =
        send(ex, status, gson.toJson(body).toByteArray(), "application/json; charset=UTF-8").also {
            if (log) println("${ex.requestMethod} ${ex.requestURI.rawPath} -> $status $body")
        }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Runs the stand-in alone on the given port (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val server = StubServer().apply { log = true }
    val url = server.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Vistaro stand-in server running: $url")
    Thread.currentThread().join()
}
