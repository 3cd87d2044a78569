/*
 * Exercises the Followers tab, the notifications list and the new-post alert switches through the
 * composed app, using helpers from the people package. The FreshApp block registers three users
 * with profiles, makes me the owner of "Pune Gadgets" with Ravi as a member, and sets up the
 * follows Ravi→me, Meena→me and me→Meena. The tests tap through the screens, then read app.state
 * under its lock to check what the server holds.
 */
package com.calbeto.vistaro

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.people.asked
import com.calbeto.vistaro.people.hasButton
import com.calbeto.vistaro.people.profile
import com.calbeto.vistaro.people.scrollTo
import com.calbeto.vistaro.people.seen
import com.calbeto.vistaro.people.tapClickable
import com.calbeto.vistaro.people.tapFeedIcon
import com.calbeto.vistaro.people.user
import com.calbeto.vistaro.people.waitFor
import com.calbeto.vistaro.stubs.Form
import com.calbeto.vistaro.stubs.createCommunity
import com.calbeto.vistaro.stubs.join
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 23, 66 and 67: the Followers tab, notifications and new-post alert preferences. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    /**
     * User and community ids, set in the FreshApp block before each test.
     */
    private var me = 0L
    private var ravi = 0L
    private var meena = 0L
    private var club = 0L

    @get:Rule(order = 0) val app = FreshApp {
        asked()
        me = signedIn("9811111111").user.id
        ravi = register("9822222222", "ravi@example.com").user.id
        meena = register("9833333333", "meena@example.com").user.id
        profile(me, """{"display_name":"Asha Rao","username":"asha"}""")
        profile(ravi, """{"display_name":"Ravi Kumar","username":"ravi"}""")
        profile(meena, """{"display_name":"Meena Shah","username":"meena"}""")
        // Seeding holds the state's lock, like every other access to state here.
        synchronized(state) {
            club = state.createCommunity(user(me), Form(JsonParser.parseString(
                """{"name":"Pune Gadgets","owner_type":"individual"}""").asJsonObject), null).community.id
            state.join(user(ravi), club, null)
            state.follow(user(ravi), me, true)
            state.follow(user(meena), me, true)
            state.follow(user(me), meena, true)
        }
    }
    @get:Rule(order = 1) val rule = appComposeRule()

    @Test fun followersTabFollowBackAndCommunityMembers() {
        rule.tapClickable("Followers")
        rule.waitFor("people follow you")
        rule.waitFor("2")
        rule.waitFor("Meena Shah")
        assertTrue(rule.hasButton("Following"))
        rule.tapClickable("Follow back")
        rule.waitUntil(10_000) { !rule.hasButton("Follow back") }
        // Following back adds the pair (me, Ravi) to the server's follows.
        rule.waitTill { synchronized(app.state) { (me to ravi) in app.state.follows } }

        rule.tapClickable("Pune Gadgets")
        rule.waitFor("people follow Pune Gadgets")
        rule.waitFor("Asha Rao (you)")
        // The member list shows me as Owner and Ravi, but not Meena, who follows me without having
        // joined.
        assertTrue(rule.seen("Owner") && rule.seen("Ravi Kumar"))
        assertFalse(rule.seen("Meena Shah"))
        rule.tapClickable("Ravi Kumar")
        rule.waitFor("@ravi")
    }

    @Test fun aFirstPageThatFitsTheScreenLoadsOnToTheLastFollower() {
        // With a page size of one, each follower is a page of its own, and both must load without
        // scrolling.
        synchronized(app.state) { app.state.pageSize = 1 }
        rule.tapClickable("Followers")
        rule.waitFor("Ravi Kumar")
        rule.waitFor("Meena Shah")
    }

    @Test fun notificationsPageMarkReadAndOpen() {
        val post = synchronized(app.state) { app.state.createTextPost(app.user(ravi), "Ravi loves #gadgets", null, null).post.id }
        synchronized(app.state) {
            app.state.notifications.clear()
            // Twenty-five star notifications; number 25 is the newest.
            for (i in 1..25) app.state.notify(me, "star", "Ravi gave you star $i", null, "post", post)
        }
        rule.tapFeedIcon(0)
        rule.waitFor("Ravi gave you star 25")
        // Opening the list marks everything read on the server and clears the bell.
        rule.waitUntil(10_000) { synchronized(app.state) { app.state.notificationsOf(me).none { it.unread } } }
        rule.waitUntil(10_000) { Graph.unread.value == 0 }
        // Star 5 is not on the first page.
        assertFalse(rule.seen("Ravi gave you star 5"))
        rule.scrollTo("Load more")
        rule.tapClickable("Load more")
        rule.scrollTo("Ravi gave you star 1")
        // Opening an old notification goes to its post.
        rule.tapClickable("Ravi gave you star 1", substring = true)
        rule.waitFor("Post")
        rule.waitFor("Ravi loves #gadgets")
    }

    @Test fun newPostAlertPreferences() {
        rule.tapFeedIcon(0)
        rule.waitFor("Alerts for new posts")
        val switches = { rule.onAllNodes(isToggleable()) }
        // The first switch starts out on.
        switches()[0].assertIsOn()
        // Each reply replaces the whole shown state, so the second change is held back a second on the server:
        // the first reply, sent just after the server has the change, lands before it, as when tapped at a person's pace.
        var puts = 0
        // puts counts alert changes inside the lambda; only the second PUT is delayed, by 1000 ms.
        synchronized(app.state) { app.state.slow = { if (it.startsWith("PUT me/alerts") && ++puts == 2) 1000L else 0L } }
        switches()[0].performScrollTo().performClick()
        rule.waitUntil(10_000) { synchronized(app.state) { !app.user(me).alertFollow } }
        switches()[1].performScrollTo().performClick()
        rule.waitUntil(10_000) { synchronized(app.state) { !app.user(me).alertCommunity } }
        // Retries both assertions until the two switches read off, within 10 seconds.
        rule.waitUntil(10_000) { runCatching { switches()[0].assertIsOff(); switches()[1].assertIsOff() }.isSuccess }
        synchronized(app.state) {
            app.state.join(app.user(meena), club, null)
            app.state.createTextPost(app.user(meena), "Meena posts in the club", club, null)
            // With both alerts off, Meena's post in the club makes neither a new_post nor a
            // comm_post notification for me.
            assertTrue(app.state.notificationsOf(me).none { it.kind == "new_post" || it.kind == "comm_post" })
        }
        // Turns only the first switch back on.
        switches()[0].performClick()
        rule.waitUntil(10_000) { synchronized(app.state) { app.user(me).alertFollow } }
        synchronized(app.state) {
            app.state.createTextPost(app.user(meena), "Meena posts again", null, null)
            // Filtering on names ending in "post" keeps new_post and comm_post; exactly one
            // new_post appears, for the post made outside the club.
            assertEquals(listOf("new_post"), app.state.notificationsOf(me).map { it.kind }.filter { it.endsWith("post") })
        }
    }
}
