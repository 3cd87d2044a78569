/*
 * Exercises the home feed against the replacement server: tabs, pull-to-refresh, paging, the
 * unread count on the bell, banners that open a promotion, community, contest or web link, an
 * official offer, and the row of joined communities. Each test seeds accounts and data through
 * FreshApp helpers and direct State calls under app.state's lock, then starts the activity itself
 * and closes it afterwards. The fixed w411dp-h891dp screen keeps layout positions, which one test
 * compares, the same on each run.
 */
package com.calbeto.vistaro

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.calbeto.vistaro.data.model.PrizeInput
import com.calbeto.vistaro.stubs.addBanner
import com.calbeto.vistaro.stubs.addOfficialOffer
import com.calbeto.vistaro.stubs.applyPromoter
import com.calbeto.vistaro.stubs.createOfficialContest
import com.calbeto.vistaro.stubs.createPromotion
import com.calbeto.vistaro.stubs.isActive
import com.calbeto.vistaro.stubs.join
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home feed: tabs, refresh, paging, the bell, banners, offers and the stories row (jobs 8 to 11). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FeedTest {
    /**
     * Order 0 resets the server before the compose rule; that rule starts no app, so each test
     * seeds first and launches after.
     */
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = emptyAppComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * The scenario is kept so close() can end the activity; one left open keeps working on the
     * main thread into the next test.
     */
    private fun launch() = rule.launchApp().also { scenario = it }
    @After fun close() { scenario?.close() }
    /**
     * Goes back through the dispatcher, returning from a detail screen to the feed.
     */
    private fun back(s: ActivityScenario<MainActivity>) = s.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun tabsRefreshNextPageAndBell() {
        val me = app.signedIn("9800000001").user
        val asha = app.member("9800000002", "asha", club = "Asha Club")
        val ravi = app.member("9800000003", "ravi")
        // Notes are numbered 1 to 24 in creation order, so "Asha note 24" is asha's newest.
        val notes = (1..24).map { app.textPost(asha, "Asha note $it") }
        app.textPost(ravi, "Ravi likes this")
        // Asha and ravi both follow me, giving me the two unread notifications the bell should
        // show; ravi's star lands on asha's note, not on me.
        synchronized(app.state) {
            val v = app.state.user(me.id)
            app.state.follow(v, ravi.id, true)
            // notes[2] is "Asha note 3", the one starred post, which Trending should put first.
            app.state.giveStar(ravi, notes[2])
            app.state.follow(asha, me.id, true)
            app.state.follow(ravi, me.id, true)
        }
        launch()
        rule.waitForText("Ravi likes this")
        // The bell shows the server's unread count.
        rule.waitForText("2")
        assertEquals(2, synchronized(app.state) { app.state.notificationsOf(me.id).count { it.unread } })

        // The first page ends with note 6; reaching it loads the next page.
        rule.scrollListTo("Asha note 6")
        // Note 1 is asha's oldest, so it only appears after the next page has loaded; the scroll
        // is retried for up to 30 seconds.
        rule.waitTill(30_000) { runCatching { rule.scrollListTo("Asha note 1") }.isSuccess }

        // Pull to refresh brings a post made meanwhile.
        app.textPost(ravi, "Fresh from Ravi")
        // Back to the top first, since a pull-down only refreshes from there.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        rule.waitForText("Fresh from Ravi")

        rule.onNodeWithText("Following").performClick()
        rule.waitGone("Asha note 24")
        rule.waitForText("Fresh from Ravi")

        rule.onNodeWithText("Trending").performClick()
        rule.waitForText("Asha note 3")
        val starred = rule.onNodeWithText("Asha note 3").fetchSemanticsNode().boundsInRoot.top
        val fresh = rule.onNodeWithText("Fresh from Ravi").fetchSemanticsNode().boundsInRoot.top
        // A smaller top value means higher on the screen.
        assertTrue("the starred post leads Trending", starred < fresh)
    }

    @Test fun featuredBannersOpenTheirTargets() {
        val me = app.signedIn("9800000011").user
        val neha = app.member("9800000012", "neha", club = "Neha Makers")
        val promoId = synchronized(app.state) {
            val s = app.state
            // The first community stored, expected later to open as "Neha Makers".
            val club = s.communities.values.first().id
            val contest = s.createOfficialContest("Star Sprint", listOf(PrizeInput("Headphones", 1, 1)), s.today(), s.today().plusDays(5)).id
            // Neha applies as a promoter before creating the promotion, which is needed for the
            // promotion to exist.
            s.applyPromoter(neha, "I share deals in my college groups", "")
            val promo = s.createPromotion(neha, "community", club, "Join the makers", "", 7).promotion.id
            s.addBanner("Visit the makers", null, targetType = "community", targetId = club)
            s.addBanner("Sprint for stars", null, targetType = "contest", targetId = contest)
            s.addBanner("Read the rules", null, url = "https://rules.example.org/stars")
            promo
        }
        val s = launch()
        rule.waitForText("Join the makers")

        rule.scrollListTo("Join the makers").performClick()
        // Tapping the promotion must record a click for me on the server; this waits up to 30
        // seconds for it.
        rule.waitTill(30_000) { synchronized(app.state) { app.state.attributions.any { it.kind == "click" && it.promotionId == promoId && it.userId == me.id } } }
        back(s)

        // Banner buttons end with two spaces and a single right-pointing angle quotation mark,
        // matched exactly.
        rule.waitForText("See community  \u203A")
        rule.scrollListTo("See community  \u203A").performClick()
        rule.waitForText("Neha Makers")
        back(s)

        rule.waitForText("Take part  \u203A")
        rule.scrollListTo("Take part  \u203A").performClick()
        rule.waitForText("Star Sprint")
        back(s)

        rule.waitForText("Open  \u203A")
        rule.scrollListTo("Open  \u203A").performClick()
        // The web-link banner hands its URL to another app through an ACTION_VIEW intent, read
        // back from the application's shadow.
        val opened = shadowOf(app.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://rules.example.org/stars", opened.dataString)
    }

    @Test fun offerInTheFeedOpensTheOffer() {
        app.signedIn("9800000021")
        synchronized(app.state) { app.state.addOfficialOffer("Festival phone deal", 9999.0, 12999.0, 5) }
        launch()
        rule.waitForText("Festival phone deal")
        // 12999 minus 9999 is 3000, shown with a rupee sign and a thousands separator.
        rule.onNodeWithText("You save ₹3,000").assertExists()
        rule.onNodeWithText("Festival phone deal").performClick()
        rule.waitForText("An official VISTARO offer, open to everyone.")
        rule.onNodeWithText("Festival phone deal").assertExists()
    }

    @Test fun storiesShowMyCommunitiesAndOpenOne() {
        val me = app.signedIn("9800000031").user
        app.member("9800000032", "kiran", club = "Kiran Readers")
        app.member("9800000033", "meera", club = "Meera Cooks")
        val readers = synchronized(app.state) {
            val s = app.state
            val c = s.communities.values.first { it.name == "Kiran Readers" }
            s.join(s.user(me.id), c.id, null)
            c.id
        }
        launch()
        rule.waitForText("Kiran Readers")
        assertFalse("only communities I joined", rule.shows("Meera Cooks"))
        rule.onNodeWithText("Kiran Readers").performClick()
        // "Your post" disappearing shows the feed was left for the community screen.
        rule.waitGone("Your post")
        rule.waitForText("Kiran Readers")
        // The tap must leave my membership of that community active on the server.
        assertTrue(synchronized(app.state) { app.state.isActive(readers, me.id) })
    }
}
