/*
 * Checks profile screens: my own, another member's, a deleted one, plus following, blocking and
 * reporting from a profile. The FreshApp rule's setup block signs me in, registers a second
 * member, and writes both profiles and one post each. It runs before the compose rule, so every
 * test finds the feed already on screen and never calls launch. The setup block stores both ids in
 * the fields me and ravi, which the tests then use to look things up in app.state under its lock.
 * After each action, a test waits for the screen's text and then checks the follows, blocks,
 * reports or notifications on the server.
 */
package com.calbeto.vistaro

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calbeto.vistaro.people.asked
import com.calbeto.vistaro.people.hasButton
import com.calbeto.vistaro.people.profile
import com.calbeto.vistaro.people.scrollTo
import com.calbeto.vistaro.people.seen
import com.calbeto.vistaro.people.tap
import com.calbeto.vistaro.people.tapClickable
import com.calbeto.vistaro.people.tapFeedIcon
import com.calbeto.vistaro.people.tapLast
import com.calbeto.vistaro.people.user
import com.calbeto.vistaro.people.waitFor
import com.calbeto.vistaro.people.waitGone
import com.calbeto.vistaro.stubs.Form
import com.calbeto.vistaro.stubs.createCommunity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 25, 22 and 27: view a profile, follow and unfollow, block, unblock and report. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Both stay 0 until the rule's setup block assigns them, so they may only be read inside
     * tests.
     */
    private var me = 0L
    private var ravi = 0L

    /**
     * This block runs as the outer rule, so profiles and posts exist before the app first loads
     * the feed.
     */
    @get:Rule(order = 0) val app = FreshApp {
        asked()
        me = signedIn("9811111111").user.id
        ravi = register("9822222222", "ravi@example.com").user.id
        // Only the city is switched to visible for others, which is why the birthday must not show
        // on this profile.
        profile(me, """{"display_name":"Asha Rao","username":"asha"}""")
        profile(ravi, """{"display_name":"Ravi Kumar","username":"ravi","city":"Pune","birthday":"1990-01-02",
            "visibility":{"city":true}}""")
        synchronized(state) {
            state.createTextPost(state.users.getValue(me), "My first #haul", null, null)
            state.createTextPost(state.users.getValue(ravi), "Ravi loves #gadgets", null, null)
        }
    }
    /**
     * No test calls a launch helper, so this rule must leave the app on screen before each test
     * body runs.
     */
    @get:Rule(order = 1) val rule = appComposeRule()

    /**
     * Tapping the name on the feed opens that profile; the username line confirms it loaded.
     */
    private fun openRavi() {
        rule.tapClickable("Ravi Kumar")
        rule.waitFor("@ravi")
    }

    @Test fun viewMyProfileAndSomeoneElses() {
        // tapFeedIcon(1) opens my own profile, confirmed by waiting for my own username.
        rule.tapFeedIcon(1)
        rule.waitFor("@asha")
        // "1 of 10 posts used" counts my one seeded post; this line only shows on my own profile.
        listOf("Asha Rao", "1 of 10 posts used", "Edit profile").forEach { rule.scrollTo(it) }
        rule.scrollTo("My first #haul")
        assertEquals(1, synchronized(app.state) { app.state.slots(app.user(me)).used })
        // The list has scrolled down to my post, so it scrolls back to the Back button before
        // tapping it.
        rule.scrollTo("Back")
        rule.tap("Back")
        openRavi()
        // Only the city is switched on: the birthday stays hidden from others.
        listOf("Ravi Kumar", "Follow", "City: Pune", "Posts").forEach { rule.scrollTo(it) }
        rule.scrollTo("Ravi loves #gadgets")
        assertFalse(rule.seen("Birthday: 1990-01-02"))
        assertFalse(rule.seen("posts used", substring = true))
    }

    /**
     * Owning a community replaces the post counter with "Unlimited posts". The community is
     * created on the server after the rule has already shown the feed.
     */
    @Test fun communityOwnerHasNoPostLimit() {
        synchronized(app.state) {
            app.state.createCommunity(app.user(me), Form(JsonParser.parseString(
                """{"name":"Pune Gadgets","owner_type":"individual"}""").asJsonObject), null)
        }
        rule.tapFeedIcon(1)
        rule.scrollTo("Unlimited posts (you own a community)")
        assertFalse(rule.seen("posts used", substring = true))
    }

    /**
     * The account is deleted on the server after the feed has shown the name. Tapping it then must
     * give the unavailable message with a retry button, not an empty profile.
     */
    @Test fun goneProfileIsNotAvailable() {
        rule.waitFor("Ravi Kumar")
        synchronized(app.state) { app.state.deleteAccount(app.user(ravi), "secret123") }
        rule.tapClickable("Ravi Kumar")
        rule.waitFor("This profile is not available.")
        assertTrue(rule.hasButton("Try again"))
    }

    /**
     * Follow adds the pair to follows, raises the other member's follower count to 1 and sends a
     * follow notification whose refId is my id. Tapping the button again removes the pair.
     */
    @Test fun followAndUnfollow() {
        openRavi()
        rule.tapClickable("Follow")
        rule.waitUntil(10_000) { rule.hasButton("Following") }
        synchronized(app.state) {
            assertTrue((me to ravi) in app.state.follows)
            assertEquals(1, app.state.counts(app.user(ravi)).followers)
            assertTrue(app.state.notificationsOf(ravi).any { it.kind == "follow" && it.refId == me })
        }
        rule.tapClickable("Following")
        rule.waitUntil(10_000) { rule.hasButton("Follow") }
        assertFalse(synchronized(app.state) { (me to ravi) in app.state.follows })
    }

    @Test fun blockUnblockAndReport() {
        // A follow in both directions is seeded so the block can be seen to remove each one.
        synchronized(app.state) { app.state.follows += me to ravi; app.state.follows += ravi to me }
        openRavi()
        rule.tapClickable("Report")
        rule.waitFor("Report this person")
        rule.tap("Scam")
        // More than one node can carry this label, so the first one is taken as the text field.
        rule.onAllNodesWithText("Details (optional)").onFirst().performTextInput("Asks for money")
        // tapLast picks the dialog's Report button over the profile's Report button with the same
        // text.
        rule.tapLast("Report")
        rule.waitFor("Thanks. We will review this report.")
        // The test waits for the thanks message to go before tapping Block.
        rule.waitGone("Thanks. We will review this report.")
        val r = synchronized(app.state) { app.state.reports.single() }
        assertEquals(listOf("user", ravi, "Scam", "Asks for money"), listOf(r.type, r.targetId, r.reason, r.note))
        rule.tapClickable("Block")
        rule.waitFor("You blocked this person.")
        synchronized(app.state) {
            assertTrue((me to ravi) in app.state.blocks)
            // Blocking ends the follow both ways.
            assertFalse((me to ravi) in app.state.follows || (ravi to me) in app.state.follows)
        }
        // While blocked, the profile shows no posts; after the unblock, the member's post is
        // listed again.
        rule.scrollTo("No posts yet.")
        rule.tapClickable("Unblock")
        rule.waitUntil(10_000) { rule.hasButton("Follow") }
        assertFalse(synchronized(app.state) { (me to ravi) in app.state.blocks })
        rule.scrollTo("Ravi loves #gadgets")
    }
}
