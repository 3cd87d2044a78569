/*
 * Tests the promoter space on a very tall screen, using the helpers of DealsCase: person, server,
 * launch, tap, type, waitFor and waitForServer. Each test seeds people, communities, contests and
 * promotions inside server blocks. It then reaches the promoter screens from my profile, or opens
 * a promotion's link directly through launch. Afterwards it checks the server's promoter record,
 * promotions and attributions. autoApprove decides whether an application is approved at once;
 * tests that need a pending or rejected state switch it off first. The landing tests check that
 * each click, join and entry is credited to the promotion and its promoter.
 */
package com.calbeto.vistaro

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import com.calbeto.vistaro.data.model.PrizeInput
import com.calbeto.vistaro.stubs.UserRec
import com.calbeto.vistaro.stubs.applyPromoter
import com.calbeto.vistaro.stubs.createOfficialContest
import com.calbeto.vistaro.stubs.createPromotion
import com.calbeto.vistaro.stubs.decidePromoter
import com.calbeto.vistaro.stubs.endPromotion
import com.calbeto.vistaro.stubs.entry
import com.calbeto.vistaro.stubs.isActive
import com.calbeto.vistaro.stubs.join
import com.calbeto.vistaro.stubs.member
import com.calbeto.vistaro.stubs.promotion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The promoter space: applying, the dashboard, making, sharing and ending promotions, and the promo landing (jobs 61 to 65). */
@Config(qualifiers = "w411dp-h2400dp")
class PromoterTest : DealsCase() {

    /** An approved promoter (the team approves at once by default). */
    private fun approvedPromoter(u: UserRec) = server { applyPromoter(u, "I share deals with my 5k followers", "") }

    /** Feed → the person icon at the top right → my profile → the promoter button. */
    private fun openPromoterSpace(button: String) {
        // Launches and waits for "Followers" so that the profile icon exists before clickable
        // nodes are gathered.
        launch()
        waitFor("Followers")
        // The person icon has no text to match, so it is found by position: among clickable nodes
        // whose top is within 100px of the root's top, the one that reaches furthest right.
        val clickable = rule.onAllNodes(hasClickAction())
        val nodes = clickable.fetchSemanticsNodes()
        // maxBy throws when no clickable node lies that high, so the test fails here rather than
        // tapping the wrong thing.
        val icon = nodes.filter { it.boundsInRoot.top < 100f }.maxBy { it.boundsInRoot.right }
        // The chosen node is turned back into an interaction through its index in the same node
        // list.
        clickable[nodes.indexOfFirst { it.id == icon.id }].performClick()
        tap(button)
        waitFor("Promoter")
    }

    /**
     * With autoApprove off, an application stays pending. A note of "deals" is under 10 characters
     * and is refused before the longer note and the link go through.
     */
    @Test fun applyWithANoteAndALinkThenSeeTheStatus() {
        val me = person("9800000001", "asha", signedIn = true)
        server { autoApprove = false }
        openPromoterSpace("Apply to become a promoter")
        waitFor("Become a promoter")
        type("Tell our team how you will help (optional)", "deals")
        tap("Apply")
        waitFor("Please tell us in a few words how you will promote (at least 10 characters).")
        type("Tell our team how you will help (optional)", "I run a deals channel with 5k members")
        type("Your channel or page link (optional)", "https://t.me/ashadeals")
        tap("Apply")
        waitFor("Waiting for approval")
        waitFor("Your note: I run a deals channel with 5k members")
        server {
            val p = me.promoter!!
            assertEquals("pending", p.status)
            assertEquals("https://t.me/ashadeals", p.link)
        }
    }

    /**
     * A rejection is recorded before launch and then autoApprove is switched back on. The form
     * must show the reason, and the new try is approved at once.
     */
    @Test fun afterARejectionTheFormShowsTheReasonAndAcceptsANewTry() {
        val me = person("9800000001", "asha", signedIn = true)
        server {
            autoApprove = false
            applyPromoter(me, "Please let me promote", "")
            decidePromoter(me.id, "rejected", "Please add a link to your page")
            autoApprove = true
        }
        openPromoterSpace("Apply to become a promoter")
        // The reason sits between the fixed lead-in text and "You can apply again." in one line.
        waitFor("Your last application was not approved: Please add a link to your page You can apply again.")
        type("Tell our team how you will help (optional)", "My page has 5k followers")
        type("Your channel or page link (optional)", "https://t.me/ashadeals")
        tap("Apply")
        waitFor("Approved promoter")
        server { assertEquals("approved", me.promoter!!.status) }
    }

    /**
     * One live and one ended promotion, one join made through the live one, and a contest shown
     * only to promoters. The dashboard must list all of them, and the server must credit exactly
     * one join to me.
     */
    @Test fun theDashboardShowsTotalsPromotionsAndContestsForPromoters() {
        val me = person("9800000001", "asha", signedIn = true)
        val ravi = person("9800000002", "ravi")
        val meena = person("9800000003", "meena")
        server {
            approvedPromoter(me)
            val c = community(ravi, "Ravi Shop")
            val live = createPromotion(me, "community", c.id, "Join Ravi Shop", "Best deals in town", 7).promotion.id
            endPromotion(me, createPromotion(me, "community", c.id, "Old promotion", "", 3).promotion.id)
            // The visit is recorded and the join carries the live promotion's id, which is what
            // credits the join to me.
            promotion(meena, live)
            join(meena, c.id, live)
            // The contest runs from today for 9 more days, counts joins and is only meant for
            // promoters.
            createOfficialContest("Promoter cup", listOf(PrizeInput("Trip", 0, 1)), today(), today().plusDays(9),
                audience = "promoters", metric = "joins")
        }
        openPromoterSpace("Promoter dashboard")
        listOf("Approved promoter", "Promotions", "Clicks", "Joined", "Took part", "My promotions", "Join Ravi Shop",
            "Live on the main feed", "Old promotion", "Ended", "Community: Ravi Shop", "Contests for promoters").forEach { waitFor(it) }
        tap("Promoter cup")
        waitFor("For promoters")
        waitFor("Participate")
        server { assertEquals(1, attributions.count { it.kind == "join" && it.promoterId == me.id }) }
    }

    /**
     * A send with no target chosen is refused. Picking a community fills in its title, the search
     * narrows the list, and "14 days" sets the length. A contest promotion without a chosen length
     * is stored with 7 days.
     */
    @Test fun makeAPromotionForACommunityAndForAContest() {
        val me = person("9800000001", "asha", signedIn = true)
        val ravi = person("9800000002", "ravi")
        server {
            approvedPromoter(me)
            val c = community(ravi, "Ravi Shop")
            contest(ravi, c, "Star week")
            community(ravi, "Meena Mart")
        }
        openPromoterSpace("Promoter dashboard")
        tap("Promote a contest or community")
        waitFor("New promotion")
        tap("Send for approval")
        waitFor("Please choose what you want to promote.")
        tap("Meena Mart")
        // Choosing a community fills the title in as "Join" plus its name; choosing another one
        // replaces it.
        waitFor("Join Meena Mart")
        // Searching "Ravi" must hide the community that does not match.
        type("Search community", "Ravi")
        waitGone("Meena Mart")
        tap("Ravi Shop")
        waitFor("Join Ravi Shop")
        tap("14 days")
        tap("Send for approval")
        waitFor("My promotions")
        waitFor("Join Ravi Shop")
        // autoApprove is on by default, so the promotion goes live at once and the toast says so.
        assertEquals("Your promotion is live.", ShadowToast.getTextOfLatestToast())

        tap("Promote a contest or community")
        tap("Contest")
        tap("Star week")
        waitFor("Join the contest: Star week")
        type("Short message (optional)", "Win a phone")
        tap("Send for approval")
        // The second promotion is only counted once the server has stored it, so the test polls
        // instead of reading straight away.
        waitForServer { promotions.size == 2 }
        server {
            // Destructuring in this order relies on promotions keeping the order in which they
            // were created.
            val (a, b) = promotions.values.toList()
            assertEquals(listOf("community", "Join Ravi Shop", 14), listOf(a.targetType, a.title, a.days))
            // A contest promotion's title is filled in from the contest's name and keeps the typed
            // message.
            assertEquals(listOf("contest", "Join the contest: Star week", "Win a phone", 7), listOf(b.targetType, b.title, b.message, b.days))
            assertTrue(a.status == "approved" && b.status == "approved")
        }
    }

    /**
     * Share sends the promotion's title, a newline and its promo link. Taking it down ends it on
     * the server and removes the Share button.
     */
    @Test fun shareAPromotionThenTakeItDown() {
        val me = person("9800000001", "asha", signedIn = true)
        val ravi = person("9800000002", "ravi")
        val id = server {
            approvedPromoter(me)
            createPromotion(me, "community", community(ravi, "Ravi Shop").id, "Join Ravi Shop", "", 7).promotion.id
        }
        openPromoterSpace("Promoter dashboard")
        tap("Share")
        // The chooser was started from the activity, so it is read from the activity's shadow and
        // removed from the queue.
        val chooser = shadowOf(activity()).nextStartedActivity
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Join Ravi Shop\nhttps://shop.example/vistaro/promo/$id"))
        tap("Take it down")
        waitFor("The promotion has ended.")
        waitFor("Ended")
        assertFalse(shown("Share"))
        server { assertEquals("ended", promotions.getValue(id).status) }
    }

    /**
     * Opening the promo link, then joining, makes me a member through that promotion. The server
     * must log a click and then a join for me, in that order.
     */
    @Test fun theLandingJoinsItsCommunityAndCountsForThePromoter() {
        val ravi = person("9800000002", "ravi")
        val promoter = person("9800000003", "meena")
        val me = person("9800000001", "asha", signedIn = true)
        val (c, id) = server {
            approvedPromoter(promoter)
            val c = community(ravi, "Ravi Shop")
            c to createPromotion(promoter, "community", c.id, "Join Ravi Shop", "Best deals in town", 7).promotion.id
        }
        // launch with a link opens the app on that promotion's landing instead of the feed.
        launch("https://shop.example/vistaro/promo/$id")
        waitFor("Best deals in town")
        tap("Join")
        waitFor("Leave community")
        waitForServer { isActive(c.id, me.id) }
        server {
            // The membership record keeps the promotion's id, which is how the join is credited.
            assertEquals(id, member(c.id, me.id)!!.viaPromotionId)
            assertEquals(listOf("click", "join"), attributions.filter { it.promotionId == id && it.userId == me.id }.map { it.kind })
        }
    }

    /**
     * A contest promotion's landing leads to the contest. Taking part also joins the contest's
     * community, and the click, the join and the entry are all credited to the one promoter.
     */
    @Test fun theLandingOpensItsContestAndTakingPartJoinsTheCommunity() {
        val ravi = person("9800000002", "ravi")
        val promoter = person("9800000003", "meena")
        val me = person("9800000001", "asha", signedIn = true)
        val (k, id) = server {
            approvedPromoter(promoter)
            val k = contest(ravi, community(ravi, "Ravi Shop"), "Star week")
            k to createPromotion(promoter, "contest", k.id, "Win in Star week", "", 7).promotion.id
        }
        launch("https://shop.example/vistaro/promo/$id")
        tap("See the contest and take part")
        waitFor("You will also join Ravi Shop.")
        tap("Participate")
        waitFor("You are taking part.")
        server {
            assertTrue(isActive(k.communityId!!, me.id))
            assertEquals(id, entry(k, me.id)!!.promotionId)
            assertEquals(listOf("click", "join", "participant"), attributions.filter { it.promotionId == id && it.userId == me.id }.map { it.kind })
            // Every attribution stored in this test carries the same promoter id, so all three are
            // credited to the promoter who made the promotion.
            assertEquals(setOf(promoter.id), attributions.map { it.promoterId }.toSet())
        }
    }

    /**
     * Three running promotions are created before launch. A fourth is refused with the limit
     * message, and the server still holds 3.
     */
    @Test fun aFourthRunningPromotionIsRefused() {
        val me = person("9800000001", "asha", signedIn = true)
        val ravi = person("9800000002", "ravi")
        server {
            approvedPromoter(me)
            val c = community(ravi, "Ravi Shop")
            repeat(3) { createPromotion(me, "community", c.id, "Promotion $it", "", 7) }
        }
        openPromoterSpace("Promoter dashboard")
        tap("Promote a contest or community")
        tap("Ravi Shop")
        tap("Send for approval")
        waitFor("You can run at most 3 promotions at a time. End one first.")
        assertEquals(3, server { promotions.size })
    }
}
