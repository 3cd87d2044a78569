/*
 * Robolectric UI tests for the search screen, run on a fresh app whose server state is seeded
 * before launch with a signed-in user, a second user Ravi with a profile, a community, a
 * hashtagged post and an official contest. Each test opens search from the feed pill and types
 * queries through search(), which moves the paused main looper past the 400 ms pause. open() taps
 * a result, waits for its screen, presses back and waits for the search field to return, so opens
 * and searches can be chained one after another.
 */
package com.calbeto.vistaro

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.calbeto.vistaro.data.model.PrizeInput
import com.calbeto.vistaro.people.asked
import com.calbeto.vistaro.people.profile
import com.calbeto.vistaro.people.seen
import com.calbeto.vistaro.people.tap
import com.calbeto.vistaro.people.tapClickable
import com.calbeto.vistaro.people.user
import com.calbeto.vistaro.people.waitFor
import com.calbeto.vistaro.people.waitGone
import com.calbeto.vistaro.stubs.Form
import com.calbeto.vistaro.stubs.createCommunity
import com.calbeto.vistaro.stubs.createOfficialContest
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 69: search people (by name or numeric ID), communities, contests and #tags; each result opens its screen. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Ravi's user ID, set inside the FreshApp setup block and later typed as a numeric query; it
     * stays 0 until that block runs.
     */
    private var ravi = 0L

    /**
     * Order 0 makes the seed data exist before the order-1 compose rule launches MainActivity.
     */
    @get:Rule(order = 0) val app = FreshApp {
        asked()
        signedIn("9811111111")
        ravi = register("9822222222", "ravi@example.com").user.id
        profile(ravi, """{"display_name":"Ravi Kumar","username":"ravi"}""")
        // Seeding changes the shared server state directly, under the same lock the helpers take
        // whenever they read or change it.
        synchronized(state) {
            state.createCommunity(user(ravi), Form(JsonParser.parseString(
                """{"name":"Pune Gadgets","owner_type":"individual"}""").asJsonObject), null)
            // This post carries the tag that later shows as the "#gadgets" result with "1 post".
            state.createTextPost(user(ravi), "Ravi loves #gadgets", null, null)
            state.createOfficialContest("Diwali Star Hunt", listOf(PrizeInput("Gift card", 1, 1)), state.today(), state.today().plusDays(7))
        }
    }
    @get:Rule(order = 1) val rule = appComposeRule()

    /** Types [q]; the app searches once typing has paused for 400 ms of the phone's time. */
    private fun search(q: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(q)
        // Robolectric's main looper does not run by itself: idleFor moves its clock 400 ms and
        // runs whatever came due, so the delayed search fires without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** Taps a result and waits for the search screen to give way to [title]'s screen, then comes back. */
    private fun open(result: String, title: String) {
        rule.tapClickable(result)
        // Arrival needs both the search field gone and the title seen, because a title can also be
        // a result: "Pune Gadgets" is both a row in the results and the community screen's title.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() && rule.seen(title) }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // The next search() needs the text field back before it can type into it.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun searchEachKindAndOpenIt() {
        rule.tap("  Search people, communities, contests or an ID")
        search("@Ravi")
        rule.waitFor("People")
        open("Ravi Kumar", "@ravi")
        search("gadgets")
        rule.waitFor("Communities")
        open("Pune Gadgets", "Pune Gadgets")
        rule.waitFor("#gadgets")
        assertTrue(rule.seen("1 post"))
        open("#gadgets", "#gadgets")
        search("diwali")
        rule.waitFor("Contests")
        open("Diwali Star Hunt", "Contest")
    }

    @Test fun searchByIdTypeAndLength() {
        rule.tap("  Search people, communities, contests or an ID")
        // A lone digit is searched: it is a user ID.
        search("$ravi")
        rule.waitFor("@ravi  ·  ID $ravi")
        // A single letter is under the two-character minimum, so the hint shows instead of
        // results.
        search("r")
        rule.waitFor("Type at least 2 characters to search")
        // With a type chosen, only that kind comes back.
        search("gadgets")
        rule.waitFor("Pune Gadgets")
        rule.tapClickable("#Tags")
        // After the type filter is chosen, the community row drops out and only the hashtag result
        // stays.
        rule.waitGone("Pune Gadgets")
        assertTrue(rule.seen("#gadgets") && rule.seen("Hashtags"))
        search("nothing here")
        rule.waitFor("No results for “nothing here”")
        // With no matches, the section heading goes as well.
        assertFalse(rule.seen("Hashtags"))
    }
}
