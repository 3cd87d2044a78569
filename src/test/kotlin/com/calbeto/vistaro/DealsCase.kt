package com.calbeto.vistaro

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.calbeto.vistaro.stubs.CommunityRec
import com.calbeto.vistaro.stubs.ContestRec
import com.calbeto.vistaro.stubs.Form
import com.calbeto.vistaro.stubs.OfferRec
import com.calbeto.vistaro.stubs.State
import com.calbeto.vistaro.stubs.UserRec
import com.calbeto.vistaro.stubs.createCommunity
import com.calbeto.vistaro.stubs.createContest
import com.calbeto.vistaro.stubs.createOffer
import com.calbeto.vistaro.stubs.join
import com.calbeto.vistaro.stubs.participate
import com.google.gson.Gson
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import javax.imageio.ImageIO

/**
 * What the offers, contests and promoter tests share: a fresh install, people and data made through the
 * server's own rules, and the steps of a user on screen (wait, tap, type).
 */
@RunWith(RobolectricTestRunner::class)
abstract class DealsCase {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = emptyAppComposeRule()
    val state: State get() = app.state
    private var scenario: ActivityScenario<MainActivity>? = null

    fun <T> server(block: State.() -> T): T = synchronized(state) { state.block() }

    /** A registered person named [name] (their e-mail's name); [signedIn] leaves their token on the phone. */
    fun person(mobile: String, name: String, signedIn: Boolean = false): UserRec {
        val auth = if (signedIn) app.signedIn(mobile, "$name@example.com") else app.register(mobile, "$name@example.com")
        return server { users.getValue(auth.user.id) }
    }

    /** Starts the app, from the launcher or from an app link such as https://shop.example/vistaro/k/3. */
    fun launch(link: String? = null) {
        // Alerts already allowed, so the first-run question does not cover the screen.
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val intent = Intent(app.context, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        scenario = ActivityScenario.launch(intent)
    }

    /** An activity left open keeps working on the main thread and stalls the next test's app. */
    @After fun closeTheApp() { scenario?.close() }

    fun activity(): Activity {
        var a: Activity? = null
        scenario!!.onActivity { a = it }
        return a!!
    }

    // ---- server data, through the server's rules ----

    fun form(vararg fields: Pair<String, Any?>): Form = Form(Gson().toJsonTree(mapOf(*fields)).asJsonObject)

    fun State.community(owner: UserRec, name: String, joinMode: String = "open"): CommunityRec =
        communities.getValue(createCommunity(owner, form("name" to name, "owner_type" to "individual", "join_mode" to joinMode), null).community.id)

    fun State.joins(u: UserRec, c: CommunityRec) = join(u, c.id, null)

    fun State.offer(admin: UserRec, c: CommunityRec, title: String, days: Int = 7, start: LocalDate? = null,
                    vararg more: Pair<String, Any?>, image: ByteArray? = null): OfferRec =
        offers.getValue(createOffer(admin, c.id, form("title" to title, "days" to "$days", "start_date" to start?.toString(), *more), image).offer.id)

    fun prizes(vararg p: Pair<String, Int>) = p.map { mapOf("prize" to it.first, "min_score" to it.second, "places" to 1) }

    fun State.contest(admin: UserRec, c: CommunityRec, title: String, start: LocalDate = today(), end: LocalDate = today().plusDays(7),
                      vararg more: Pair<String, Any?>): ContestRec =
        contests.getValue(createContest(admin, c.id, form("title" to title, "audience" to "members", "metric" to "stars",
            "start_date" to start.toString(), "end_date" to end.toString(), "prizes" to prizes("Gift card" to 0), *more)).contest.id)

    fun State.takesPart(u: UserRec, c: ContestRec, promotionId: Long? = null) = participate(u, c.id, promotionId, null, true)

    /** Runs [block] with the server's clock [offset] away from now (negative: in the past). */
    fun <T> State.at(offset: Duration, block: State.() -> T): T {
        clock = Clock.offset(Clock.systemUTC(), offset)
        try { return block() } finally { clock = Clock.systemUTC() }
    }

    fun <T> State.daysAway(days: Long, block: State.() -> T): T = at(Duration.ofDays(days), block)

    /** A small real PNG, as a phone's picture. */
    fun png(w: Int = 64, h: Int = 40): ByteArray = ByteArrayOutputStream().also { out ->
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, (x * 4 shl 16) or (y * 6 shl 8) or 0x40)
        ImageIO.write(img, "png", out)
    }.toByteArray()

    /** Answers the system photo picker the last tap opened with a PNG from the cache. */
    fun pickPicture() {
        rule.waitForIdle()
        val shadow = shadowOf(activity())
        val asked = shadow.nextStartedActivityForResult ?: error("No picker was opened")
        val file = File(app.context.cacheDir, "picked-${System.nanoTime()}.png").apply { writeBytes(png(320, 200)) }
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    // ---- the screen ----

    fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false, millis: Long = 15_000) {
        try {
            rule.waitUntil(millis) { shown(text, substring) }
        } catch (e: Throwable) {
            throw AssertionError("\"$text\" never showed. On screen: ${textsNow()}", e)
        }
    }

    fun waitGone(text: String, substring: Boolean = false) = rule.waitUntil(15_000) { !shown(text, substring) }

    /** Waits until the server's data passes [check], running the app's main thread meanwhile. */
    fun waitForServer(check: State.() -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); server(check) }

    private fun node(text: String, index: Int): SemanticsNodeInteraction {
        waitFor(text)
        return rule.onAllNodesWithText(text)[index].also { n -> try { n.performScrollTo() } catch (_: AssertionError) {} }
    }

    fun tap(text: String, index: Int = 0) {
        node(text, index).performClick()
        rule.waitForIdle()
    }

    /** The texts and descriptions on the activity's screen now, without waiting for it to settle (for failure messages). */
    fun textsNow(): List<String> {
        val all = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { all += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { all += it.map { d -> "[$d]" } }
            n.children.forEach { walk(it) }
        }
        fun views(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
        }
        views(activity().window.decorView)
        return all
    }

    /** Replaces the text of the field labelled [label]. */
    fun type(label: String, value: String, index: Int = 0) {
        node(label, index).performTextReplacement(value)
        rule.waitForIdle()
    }
}
