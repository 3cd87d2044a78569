/*
 * Checks that links reach the right screen of MainActivity in three ways: ACTION_VIEW app links
 * that start the activity, the "vistaro_route" extra delivered to a running activity through
 * onNewIntent, and malformed links, which must leave the current screen as it is. Both tests first
 * call othersContent, which stores the created ids in fields that the URLs are then built from.
 * waitForScreen counts a screen as reached only once its text is shown and the shell's "Create a
 * post" button is gone.
 */
package com.calbeto.vistaro

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.calbeto.vistaro.data.model.PrizeInput
import com.calbeto.vistaro.stubs.Form
import com.calbeto.vistaro.stubs.applyPromoter
import com.calbeto.vistaro.stubs.createCommunity
import com.calbeto.vistaro.stubs.createOfficialContest
import com.calbeto.vistaro.stubs.createPromotion
import com.calbeto.vistaro.util.Links
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Links into the app: app links, the notification tap's route extra, and the app's own share links. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the signed-in user and allowAlerts are set
     * up before any activity starts.
     */
    @get:Rule(order = 0) val app = FreshApp { allowAlerts(); signedIn("9876500021") }
    /**
     * Each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule(order = 1) val rule = emptyAppComposeRule()

    private val state get() = app.state
    /**
     * Stays 0 until othersContent runs, so every test calls it before building a URL.
     */
    private var postId = 0L
    private var communityId = 0L
    private var contestId = 0L
    private var promotionId = 0L

    /** Someone else's text post, community, promotion of it, and an official contest. */
    private fun othersContent() = synchronized(state) {
        // The owner is a second registered user, so all the content belongs to someone other than
        // the signed-in account; getValue throws if the new id is not in users.
        val owner = state.users.getValue(app.register("9876500022", "owner@example.com").user.id)
        postId = state.createTextPost(owner, "Sunday market haul", null, null).post.id
        communityId = state.createCommunity(owner, Form(JsonObject().apply {
            addProperty("name", "Lens Lovers"); addProperty("owner_type", "individual")
        }), null).community.id
        contestId = state.createOfficialContest("Festive Star Hunt", listOf(PrizeInput("Gift card", 1, 1)),
            state.today(), state.today().plusDays(7)).id
        // The owner applies as a promoter before promoting, and the promotion points at the
        // community made above.
        state.applyPromoter(owner, "I share offers with my college friends.", "")
        promotionId = state.createPromotion(owner, "community", communityId, "Come and join the lens crowd", "", 7).promotion.id
    }

    /** [text] is on screen, and the screen is not a tab of the shell (they all carry the + button). */
    private fun waitForScreen(text: String) = rule.waitUntil(10_000) {
        // Both conditions must hold within 10 seconds, or waitUntil throws.
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() &&
            rule.onAllNodesWithContentDescription("Create a post").fetchSemanticsNodes().isEmpty()
    }

    /**
     * setClass makes the intent explicit, unlike the implicit one used below to query the
     * manifest's filters.
     */
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app.context, MainActivity::class.java)

    @Test fun appLinksOpenTheirScreens() {
        othersContent()
        // Each pair is a URL and a text its screen shows; the post URL is written out in full,
        // while the others come from Links.
        listOf(
            "https://shop.example/vistaro/p/$postId" to "Sunday market haul",
            Links.community(communityId) to "Lens Lovers",
            Links.contest(contestId) to "Festive Star Hunt",
            Links.promotion(promotionId) to "Come and join the lens crowd",
        ).forEach { (url, text) ->
            // The manifest's app-link filter hands the link to MainActivity ...
            val found = app.context.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE), 0)
            // The URL doubles as the failure message; exactly one activity may match, and it must
            // be MainActivity.
            assertEquals(url, listOf(MainActivity::class.java.name), found.map { it.activityInfo.name })
            // ... which opens its screen.
            ActivityScenario.launch<MainActivity>(view(url)).use { waitForScreen(text) }
        }
    }

    @Test fun notificationRouteOpensItsScreenAndBadLinksLeaveIt() {
        othersContent()
        // Kept so the finally block can give the activity back its starting intent.
        val start = Intent(app.context, MainActivity::class.java)
        val scenario = ActivityScenario.launch<MainActivity>(start)
        try {
            routes(scenario)
        } finally {
            // The scenario knows its activity by the intent it started, which onNewIntent replaced.
            scenario.onActivity { it.intent = start }
            scenario.close()
        }
    }

    /**
     * Runs against the already-launched activity, in this order: a route tap, then two bad links,
     * then one good link.
     */
    private fun routes(scenario: ActivityScenario<MainActivity>) {
        // "Followers" marks the start screen, so intents are delivered only once the app is up.
        rule.waitForText("Followers")
        // The app is running: the intent arrives through onNewIntent, as a tap on its notification does.
        fun deliver(intent: Intent) = scenario.onActivity { getInstrumentation().callActivityOnNewIntent(it, intent) }
        // The route has the form "post/<id>", the same format the phone alerts carry.
        val tap = Intent().putExtra("vistaro_route", "post/$postId")
        deliver(tap)
        waitForScreen("Sunday market haul")
        // The route extra is used up: the app removes it from the delivered intent once it has
        // handled it.
        assertNull(tap.getStringExtra("vistaro_route"))
        // A community link whose id is not a number, then an unknown path segment with a real id;
        // neither may navigate.
        deliver(view("https://shop.example/vistaro/c/lens"))
        deliver(view("https://shop.example/vistaro/x/$communityId"))
        waitForScreen("Sunday market haul")
        // The post screen is still shown, and the community was never opened.
        rule.onNodeWithText("Lens Lovers").assertDoesNotExist()
        // A valid link delivered the same way still navigates after the bad ones.
        deliver(view(Links.community(communityId)))
        waitForScreen("Lens Lovers")
    }
}
