/*
 * Exercises the contest screens through DealsCase helpers such as person, server, launch, tap,
 * type, waitFor and shown. Each test seeds users, communities, contests, entries and stars inside
 * server, opens the app (often straight to a contest link), checks the texts shown, and then reads
 * the server state to confirm entries, dates, prizes, shares and notifications. Set-up wrapped in
 * daysAway or at uses shifted times, which lets contests end and stars land before someone joins.
 * The class-wide tall screen qualifier lets long contest pages lay out more of their content.
 */
package com.calbeto.vistaro

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.calbeto.vistaro.data.model.PrizeInput
import com.calbeto.vistaro.stubs.addCommunityPromoter
import com.calbeto.vistaro.stubs.createOfficialContest
import com.calbeto.vistaro.stubs.entry
import com.calbeto.vistaro.stubs.member
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Contests: the tabs, one contest with its ways, prizes, progress and results, taking part, sharing, cancelling, making one (jobs 52 to 59). */
@Config(qualifiers = "w411dp-h2400dp")
class ContestsTest : DealsCase() {

    /**
     * Deep link to a contest page; launching with it skips the tab navigation.
     */
    private fun link(id: Long) = "https://shop.example/vistaro/k/$id"

    @Test fun tabsSortTheContests() {
        val ravi = person("9800000002", "ravi")
        val me = person("9800000001", "asha", signedIn = true)
        server {
            val c = community(ravi, "Ravi Club")
            joins(me, c)
            contest(ravi, c, "Star week")
            // Starting in three days puts this contest only under "Coming soon".
            contest(ravi, c, "Next month cup", today().plusDays(3), today().plusDays(10))
            takesPart(me, contest(ravi, c, "Joined cup"))
            // Created under daysAway(-20) with a five-day span, so it is already over and belongs
            // to "Ended".
            daysAway(-20) { contest(ravi, c, "Old cup", today(), today().plusDays(5)) }
        }
        launch()
        tap("Contest")
        waitFor("Star week")
        waitFor("Joined cup")
        assertFalse(shown("Next month cup") || shown("Old cup"))
        tap("Coming soon")
        waitFor("Next month cup")
        assertFalse(shown("Star week"))
        tap("I joined")
        waitFor("Joined cup")
        // The "Joined" badge marks the entered contest's card.
        waitFor("Joined")
        assertFalse(shown("Star week") || shown("Next month cup"))
        tap("Ended")
        waitFor("Old cup")
        assertFalse(shown("Joined cup"))
    }

    @Test fun aContestShowsItsWaysPrizesProgressLeaderboardAndResultsFromRealStars() {
        val me = person("9800000001", "asha", signedIn = true)
        val ravi = person("9800000002", "ravi")
        val meena = person("9800000003", "meena")
        // Star trace: meena's star on my old post lands before anyone takes part and is not
        // counted; counted are ravi→mine(old), meena→mine(new) and meena→ravi's post. That gives
        // collect totals me 2, ravi 1, meena 0, and give totals meena 2, ravi 1, me 0.
        val k = server {
            val c = community(me, "Asha Club")
            joins(ravi, c); joins(meena, c)
            val old = createTextPost(me, "My old post", c.id, null).post.id
            // "give" turns on the giving side; each prizes pair is a prize name and the stars it
            // needs.
            val k = contest(me, c, "Star race", today(), today().plusDays(7), "give" to true,
                "prizes" to prizes("Phone" to 3, "Headphones" to 1), "give_prizes" to prizes("Voucher" to 2))
            // A star given before pressing Participate does not count.
            at(Duration.ofSeconds(-2)) { giveStar(meena, old) }
            listOf(me, ravi, meena).forEach { takesPart(it, k) }
            val mine = createTextPost(me, "My new post", c.id, null).post.id
            val his = createTextPost(ravi, "Ravi's post", c.id, null).post.id
            giveStar(ravi, old); giveStar(meena, mine); giveStar(meena, his)
            k
        }
        launch(link(k.id))
        waitFor("Star race")
        // With 2 counted stars against Phone's 3, the page shows "2 of 3 stars" and one more
        // needed.
        listOf("Prizes for collecting stars", "Phone", "1st · needs 3 stars", "Headphones", "2nd · needs 1 stars",
            "Your progress", "You are #1 of 3. Keep it up!", "Stars not counted (1)", "• 1 star came before you pressed Participate.",
            "2 of 3 stars", "1 more stars needed, and a place from 1st to 1st.", "You are placed above this prize.",
            "Leaderboard · collecting stars", "asha (you)", "ravi", "meena",
            "Results for you (the organiser)", "People who pressed Participate", "Total · Collect stars", "Total · Give stars",
            "Stars collected and stars given").forEach { waitFor(it) }

        // Switches the page to the giving leaderboard and its prizes.
        tap("🎁 Give stars")
        listOf("Prizes for giving stars", "Voucher", "Leaderboard · giving stars").forEach { waitFor(it) }
        // me has given 0 stars and ravi 1, so me is #3 and needs 2 more to pass ravi for #2.
        waitFor("You are #3 of 3 – 2 more stars given to reach #2.")
        server {
            assertEquals(3, entries.count { it.contestId == k.id })
            // Four stars exist in total and one came before the entries, so size - 1 is 3.
            assertEquals(3, stars.size - 1)
        }
    }

    @Test fun takePart() {
        val ravi = person("9800000002", "ravi")
        val me = person("9800000001", "asha", signedIn = true)
        val k = server { community(ravi, "Ravi Club").let { joins(me, it); contest(ravi, it, "Star week") } }
        launch()
        tap("Contest")
        tap("Star week")
        // Before entering, the page explains the counting rule.
        waitFor("Only the stars you receive after pressing Participate count in this contest.")
        tap("Participate")
        waitFor("You are taking part.")
        waitFor("You are in. Good luck!")
        // A participant who is not the organiser sees neither the cancel button nor organiser
        // results.
        assertFalse(shown("Cancel this contest") || shown("Results for you (the organiser)"))
        server { assertTrue(entry(k, me.id) != null) }
    }

    @Test fun shareTheContestLink() {
        val me = person("9800000001", "asha", signedIn = true)
        val k = server { contest(me, community(me, "Asha Club"), "Star week") }
        launch(link(k.id))
        waitFor("Star week")
        rule.onAllNodes(hasContentDescription("Share"))[0].performClick()
        // The chooser is read from the activity's shadow right after the click.
        val chooser = shadowOf(activity()).nextStartedActivity
        // getParcelableExtra(String) is deprecated, hence the suppression.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Star week on VISTARO: https://shop.example/vistaro/k/${k.id}"))
    }

    @Test fun theOrganiserCancelsTheContest() {
        val me = person("9800000001", "asha", signedIn = true)
        val ravi = person("9800000002", "ravi")
        val k = server { community(me, "Asha Club").let { joins(ravi, it); contest(me, it, "Star week").also { k -> takesPart(ravi, k) } } }
        launch(link(k.id))
        // The first tap opens the confirmation and the second confirms it.
        tap("Cancel this contest")
        tap("Cancel contest")
        // "Followers" showing means the app has left the contest page after cancelling.
        waitFor("Followers")
        server {
            assertTrue(k.cancelled)
            assertTrue(notificationsOf(ravi.id).any { it.title == "Star week was cancelled" })
        }
    }

    @Test fun shareAndUnshareWithTheCommunitysPromoters() {
        val me = person("9800000001", "asha", signedIn = true)
        val ravi = person("9800000002", "ravi")
        val (k, c) = server {
            val c = community(me, "Asha Club")
            addCommunityPromoter(me, c.id, "ravi")
            // An official contest for promoters, marked shareable so a community owner can send it
            // to their promoters.
            createOfficialContest("Promoter cup", listOf(PrizeInput("Trip", 0, 1)), today(), today().plusDays(9),
                audience = "promoters", metric = "joins", shareable = true) to c
        }
        launch(link(k.id))
        waitFor("Share with your community promoters")
        waitFor("Asha Club")
        // Sending adds the community id to sharedWith, and the button changes to "Take back".
        tap("Send")
        waitFor("Take back")
        server {
            assertEquals(setOf(c.id), k.sharedWith)
            assertTrue(notificationsOf(ravi.id).any { it.title == "A contest for the promoters of Asha Club" })
        }
        tap("Take back")
        waitFor("Send")
        server { assertTrue(k.sharedWith.isEmpty()) }
    }

    @Test fun makeAContestWithPrizeTiersAndDates() {
        val me = person("9800000001", "asha", signedIn = true)
        val ravi = person("9800000002", "ravi")
        val c = server { community(me, "Asha Club").also { joins(ravi, it) } }
        // Opens the community page through its /vistaro/c/ link.
        launch("https://shop.example/vistaro/c/${c.id}")
        tap("Contests")
        tap("New contest")
        // Submitting the empty form shows the title error first; the prize error appears only
        // after the title is filled.
        tap("Start the contest")
        waitFor("Please give the contest a title (at least 3 characters).")
        type("Title", "Big star week")
        tap("Start the contest")
        waitFor("Please write the 1st prize.")
        type("Prize", "Phone")
        type("Needs at least (stars)", "5")
        tap("Add a prize")
        // Index 1 addresses the second prize row's fields.
        type("Prize", "Cap", 1)
        type("Needs at least (stars)", "10", 1)
        // Phone needs 5 but the lower place Cap needs 10, which breaks the tier rule.
        tap("Start the contest")
        waitFor("For collecting stars: a lower place cannot need more than a better place. The 1st prize needs the most.")
        // Lowering Cap to 2 makes the tiers 5 then 2, which passes.
        type("Needs at least (stars)", "2", 1)
        // The second toggleable node reveals a third prize row, for giving stars.
        rule.onAllNodes(isToggleable())[1].performClick()
        waitFor("Prizes for giving stars")
        type("Prize", "Voucher", 2)
        // The expected dates come from the UTC calendar day.
        val today = LocalDate.now(ZoneOffset.UTC)
        pickDate("Starts:", today.plusDays(1))
        pickDate("Ends:", today.plusDays(10))
        tap("Start the contest")

        waitFor("Coming soon")
        waitFor("Big star week")
        server {
            val k = contests.values.single()
            assertEquals(today.plusDays(1), k.start)
            assertEquals(today.plusDays(10), k.end)
            // Prize rows are stored as (name, stars needed, 1); the voucher gets 0 because no
            // threshold was typed.
            assertEquals(listOf(PrizeInput("Phone", 5, 1), PrizeInput("Cap", 2, 1)), k.collectPrizes)
            assertEquals(listOf(PrizeInput("Voucher", 0, 1)), k.givePrizes)
            assertTrue(notificationsOf(ravi.id).any { it.kind == "contest" && it.refId == k.id })
        }
    }

    /** Opens the date button that starts with [button] and types [day] into the picker's text input. */
    private fun pickDate(button: String, day: LocalDate) {
        // The substring match finds the button whose label continues after "Starts:" or "Ends:".
        rule.onAllNodesWithText(button, substring = true)[0].performClick()
        rule.onAllNodes(hasContentDescription("Switch to text input mode"))[0].performClick()
        // The text field takes eight digits: month, day, then year.
        type("Date", day.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        tap("OK")
    }

    /**
     * Under daysAway(-10) the contest ran days 0 to 3, so it has ended. me has 2 stars (ravi,
     * meena) and ravi has 1 (meena); Phone needs 2, so me wins it, and ravi's 1 falls short of
     * Cap's 2, leaving exactly one winner.
     */
    @Test fun afterTheLastDayOnlyPlacesThatReachTheirTargetWin() {
        val me = person("9800000001", "asha", signedIn = true)
        val ravi = person("9800000002", "ravi")
        val meena = person("9800000003", "meena")
        val k = server {
            daysAway(-10) {
                val c = community(me, "Asha Club")
                joins(ravi, c); joins(meena, c)
                val k = contest(me, c, "Past race", today(), today().plusDays(3), "prizes" to prizes("Phone" to 2, "Cap" to 2))
                takesPart(me, k); takesPart(ravi, k)
                val mine = createTextPost(me, "My cup post", c.id, null).post.id
                giveStar(ravi, mine); giveStar(meena, mine)
                giveStar(meena, createTextPost(ravi, "Ravi's cup post", c.id, null).post.id)
                k
            }
        }
        launch(link(k.id))
        listOf("Final ranking", "Your result", "You finished #1 of 2 with 2 stars.", "🎁 Phone",
            "You are a winner! The organiser will contact you.").forEach { waitFor(it) }
        // Only one "Winner" label may appear, because ravi's place missed its target.
        assertEquals(1, rule.onAllNodesWithText("Winner").fetchSemanticsNodes().size)
        assertFalse(shown("Cancel this contest") || shown("🎁 Cap"))
    }

    @Test fun takingPartInACommunityThatAsksToJoinWaitsForItsAdmin() {
        val ravi = person("9800000002", "ravi")
        val me = person("9800000001", "asha", signedIn = true)
        // The community's request join mode means participating first needs an admin to accept.
        val k = server { contest(ravi, community(ravi, "Ravi Club", joinMode = "request"), "Star week") }
        launch(link(k.id))
        waitFor("You will also join Ravi Club.")
        tap("Participate")
        waitFor("Your request to join Ravi Club was sent to its admins. You can take part once you are a member.")
        // "Participate" stays visible because no entry was made.
        waitFor("Participate")
        server {
            assertEquals("pending", member(k.communityId!!, me.id)?.status)
            // No entry is created while the membership is still pending.
            assertNull(entry(k, me.id))
            assertTrue(notificationsOf(ravi.id).any { it.kind == "join_request" })
        }
    }
}
