/*
 * Exercises the community screens under Robolectric, checking each UI action against the
 * in-process server's state. The FreshApp rule's block seeds the server before the compose rule
 * starts the app, so every test begins with a signed-in user, a second user bob, and one open
 * community owned by bob. Tests add more data through app.community, app.joins and app.server,
 * then drive the screens with the CommunityTestKit helpers. Each test ends by reading the server's
 * state inside its lock to confirm what the UI actually sent.
 */
package com.calbeto.vistaro

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.calbeto.vistaro.stubs.Form
import com.calbeto.vistaro.stubs.UserRec
import com.calbeto.vistaro.stubs.createContest
import com.calbeto.vistaro.stubs.createOffer
import com.calbeto.vistaro.stubs.join
import com.calbeto.vistaro.stubs.member
import com.calbeto.vistaro.stubs.memberAction
import com.calbeto.vistaro.stubs.sendChat
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The communities list, a community page with its panes, joining, muting, sharing, chat and posting into it.
 * No size qualifier here: with one, Robolectric freezes on a dialog holding a text field (the report dialog).
 */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    /**
     * Assigned inside the FreshApp block, so it is ready before any test body runs; lateinit
     * because the assignment happens in that lambda.
     */
    private lateinit var me: UserRec
    private lateinit var bob: UserRec
    /**
     * Id of the seeded "Pune Phone Fans" community; stays 0 until the rule's set-up block fills
     * it.
     */
    private var phones = 0L

    /**
     * Order 0 makes this the outer rule, so its set-up block has seeded the server before the
     * order-1 compose rule starts the app.
     */
    @get:Rule(order = 0) val app = FreshApp {
        me = me("9811111111")
        bob = user("9822222222", "bob")
        phones = community(bob, "Pune Phone Fans")
    }
    @get:Rule(order = 1) val rule = appComposeRule()

    /**
     * onNode needs exactly one node with a scroll-to-index action on screen and throws otherwise,
     * so this only works where the page has a single such list.
     */
    private fun atTop(index: Int) = rule.onNode(hasScrollToIndexAction()).performScrollToIndex(index)

    /**
     * Waiting for the Discover label keeps later taps from running before the tab has rendered.
     */
    private fun openCommunityTab() { rule.tap("Community"); rule.waitForText("Discover") }

    /**
     * The substring match on "follower" accepts both "1 follower" and "2 followers", and that text
     * only appears once the community page has loaded.
     */
    private fun openPhones() {
        openCommunityTab()
        rule.tap("Pune Phone Fans")
        rule.waitForText("follower", substring = true)
    }

    /**
     * Adds 22 clubs by bob and one community owned by me, so 24 approved communities exist
     * alongside the seeded one.
     */
    @Test fun discoverSearchJoinedManagedAndNextPage() {
        (1..22).forEach { app.community(bob, "Club %02d".format(it)) }
        val mine = app.community(me, "My Corner")
        app.joins(me, phones)
        val asked = mutableListOf<String>()
        // The hook appends each request string to asked and returns 0L; the final assertion reads
        // this log.
        app.server { slow = { asked += it; 0L } }
        openCommunityTab()
        rule.waitForText("Pune Phone Fans")
        // Page 1 holds 20 of the 24 approved communities; scrolling to its end loads page 2.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        // scrollTo keeps retrying for up to 10 seconds, which gives page 2 time to arrive before
        // Club 01 is searched for.
        rule.scrollTo("Club 01").assertExists()
        // The lowercase query "phone" must still keep "Pune Phone Fans" while dropping Club 01.
        rule.onNodeWithText("Search in communals").performTextInput("phone")
        rule.waitGone("Club 01")
        rule.onNodeWithText("Pune Phone Fans").assertExists()
        // Joined lists both the community me joined and the one me owns.
        rule.tap("Joined")
        rule.waitForText("Pune Phone Fans")
        assertTrue(rule.onAllNodesWithText("My Corner").fetchSemanticsNodes().isNotEmpty())
        rule.tap("I manage")
        rule.waitGone("Pune Phone Fans")
        rule.waitForText("My Corner")
        rule.onNodeWithText("Owner").assertExists()
        assertEquals("owner", app.server { member(mine, me.id)!!.role })
        // The search field shows on Discover only, so its text filters no other tab.
        assertTrue(app.server { asked.filter { it.startsWith("GET communities?tab=m") }.all { "q=&" in it } })
    }

    /**
     * A 2000dp-tall screen with a page size of 2 leaves the first page shorter than the viewport,
     * so nothing scrolls; the list must keep loading pages on its own until all five communities
     * show.
     */
    @Config(qualifiers = "w400dp-h2000dp")
    @Test fun aFirstPageThatFitsTheScreenLoadsOnToTheLastCommunity() {
        (1..4).forEach { app.community(bob, "Club %02d".format(it)) }
        // With 5 communities and 2 per page, three pages are needed.
        app.server { pageSize = 2 }
        openCommunityTab()
        (1..4).forEach { rule.waitForText("Club %02d".format(it)) }
        rule.waitForText("Pune Phone Fans")
    }

    /**
     * Pune Phone Fans joins at once, while Style Circle uses the "request" join mode.
     */
    @Test fun openJoinsAtOnceRequestWaitsAndLeave() {
        val club = app.community(bob, "Style Circle", join = "request")
        openPhones()
        rule.tap("Join this community")
        rule.waitForText("Leave community")
        assertEquals("active", app.server { member(phones, me.id)!!.status })
        // Two followers means bob, the owner, plus me after joining.
        rule.onNodeWithText("2 followers", substring = true).assertExists()
        rule.tap("Leave community")
        rule.waitForText("Join this community")
        // Leaving removes the membership row entirely, so member returns null rather than a
        // changed status.
        assertNull(app.server { member(phones, me.id) })

        rule.onNodeWithContentDescription("Back").performClick()
        rule.tap("Style Circle")
        rule.tap("Ask to join")
        rule.waitForText("Your request was sent", substring = true)
        // In request mode the membership is created as pending, not active.
        assertEquals("pending", app.server { member(club, me.id)!!.status })
        // Until an admin answers, the chat stays closed.
        rule.tap("Chat")
        rule.waitForText("Join this community to chat with its members.")
    }

    @Test fun infoCardPostsOffersAndPostActions() {
        app.joins(me, phones)
        // Created first, so my post is the oldest and sits last in the feed.
        val mine = app.server { createTextPost(me, "My first words here", phones, null).post.id }
        val bobs = app.server {
            createOffer(bob, phones, Form(null, mapOf("title" to "Diwali phone deal", "days" to "5")), null)
            createTextPost(bob, "Best prices in town #pune", phones, null).post.id
        }
        openPhones()
        // Finding the offer proves the feed has loaded before any indexed scrolling.
        rule.scrollTo("Diwali phone deal")
        // The list: info card, the offer, Bob's post (the newest), mine.
        atTop(2)
        rule.waitForText("Best prices in town #pune")
        rule.onAllNodesWithContentDescription("Give a star")[0].click()
        // The UI swaps the description to "Take back your star" before the server confirms, which
        // the next wait checks separately.
        rule.waitTill { rule.onAllNodesWithContentDescription("Take back your star").fetchSemanticsNodes().isNotEmpty() }
        // The star shows at once; the server has it once the request lands.
        rule.waitTill { app.server { stars.any { it.postId == bobs && it.giverId == me.id } } }
        // Share it: the server counts it and the share sheet opens with its link.
        rule.onAllNodes(hasContentDescription("Share") and hasAnyAncestor(hasScrollToIndexAction()))[0].click()
        val phone = shadowOf(app.context as Application)
        // Peeking does not consume the started intent, so nextStartedActivity below still returns
        // the chooser.
        rule.waitTill { phone.peekNextStartedActivity() != null }
        assertEquals(1, app.server { posts.getValue(bobs).shares })
        val shared = phone.nextStartedActivity
        // The chooser's EXTRA_INTENT carries the actual send intent, whose text must contain the
        // post path /p/<id>.
        assertTrue(shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/p/$bobs"))
        // Report it.
        rule.onAllNodesWithContentDescription("More")[0].click()
        // The first "Report" is the menu item, "Scam" picks the reason and the second confirms;
        // tap waits for a single matching node, so the confirm tap waits until the menu has
        // closed.
        rule.tap("Report")
        rule.tap("Scam")
        rule.tap("Report")
        rule.waitTill { app.server { reports.any { it.targetId == bobs && it.type == "post" && it.reason == "Scam" } } }
        // Delete my own post (the last one).
        atTop(3)
        // The last "More" button on screen belongs to my post, which sits at the end of the list.
        rule.onAllNodesWithContentDescription("More").let { it[it.fetchSemanticsNodes().size - 1] }.click()
        rule.tap("Delete")
        // The confirm button is labelled "DELETE", distinct from the "Delete" menu item.
        rule.tap("DELETE")
        rule.waitGone("My first words here")
        // Deleting removes the post from the server's posts map.
        assertNull(app.server { posts[mine] })
        // Block Bob: his post goes.
        atTop(2)
        rule.onAllNodesWithContentDescription("More")[0].click()
        rule.tap("Block author")
        rule.tap("BLOCK")
        rule.waitGone("Best prices in town #pune")
        // blocks holds (blocker, blocked) pairs.
        assertTrue(app.server { (me.id to bob.id) in blocks })
    }

    @Test fun muteAndShareTheCommunity() {
        app.joins(me, phones)
        openPhones()
        // The button's description flips between Mute and Unmute, so each click finds the opposite
        // label.
        rule.onNodeWithContentDescription("Mute").performClick()
        rule.waitForText("Alerts for new posts here are off.")
        assertTrue(app.server { member(phones, me.id)!!.muted })
        rule.onNodeWithContentDescription("Unmute").performClick()
        rule.waitForText("You will get an alert when someone posts here.")
        assertTrue(!app.server { member(phones, me.id)!!.muted })

        rule.onNodeWithContentDescription("Share").performClick()
        // Read at once with no wait, since performClick waits for the UI to become idle.
        val chooser = shadowOf(app.context as Application).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text itself is passed as the failure message so a mismatch shows what was shared.
        assertTrue(text, text.contains("Pune Phone Fans") && text.contains("/vistaro/c/$phones"))
    }

    @Test fun plusButtonPostsATextIntoTheCommunity() {
        app.joins(me, phones)
        openPhones()
        rule.onNodeWithContentDescription("New post").performClick()
        rule.tap("Text post")
        // The post goes where the form's community chip points, which it picks once the user's communities arrive.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Pune Phone Fans") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Your post").performTextInput("Hello phone fans")
        rule.tap("Post")
        // The "Your post" field disappearing means the form has closed after posting.
        rule.waitGone("Your post")
        rule.waitForText("Hello phone fans")
        // single fails if me has zero or several posts, so exactly one post must exist.
        assertEquals(phones, app.server { posts.values.single { it.ownerId == me.id }.communityId })
    }

    @Test fun membersListAndContestsPane() {
        app.joins(me, phones)
        app.server {
            // The contest runs from today to ten days ahead and is open to members only.
            createContest(bob, phones, Form(JsonParser.parseString("""{"title": "Star of the month", "audience": "members",
                "metric": "stars", "start_date": "${today()}", "end_date": "${today().plusDays(10)}",
                "prizes": [{"prize": "Headphones"}]}""").asJsonObject))
        }
        openPhones()
        // Tapping the follower count opens the members list.
        rule.tap("2 followers", substring = true)
        // An exact match on "bob" keeps other texts that contain the name from matching.
        rule.waitForText("bob", substring = false)
        rule.onNodeWithText("Owner").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.tap("Contests")
        rule.waitForText("Star of the month")
    }

    @Test fun chatPollsSendsDeletesReportsAndBlocks() {
        app.joins(me, phones)
        app.server { sendChat(bob, phones, "Hi all") }
        openPhones()
        rule.tap("Chat")
        rule.waitForText("Hi all")
        // Bob writes while the chat is open: it arrives with the next poll.
        app.server { sendChat(bob, phones, "Any deals today?") }
        // The 30-second default timeout of waitForText leaves room for at least one poll.
        rule.waitForText("Any deals today?")
        rule.onNodeWithText("Message").performTextInput("Yes, at the mall")
        rule.onNodeWithContentDescription("Send").performClick()
        // waitTill calls waitForIdle on each check, so the main thread can handle the send reply
        // meanwhile.
        rule.waitTill { app.server { chat.any { it.userId == me.id && it.body == "Yes, at the mall" } } }
        rule.waitForText("Message")
        // Tapping a message opens its action menu; the substring match covers extra text around
        // the body.
        rule.tap("Yes, at the mall", substring = true)
        rule.tap("Delete")
        rule.waitGone("Yes, at the mall", substring = true)
        assertTrue(app.server { chat.none { it.userId == me.id } })
        rule.tap("Hi all", substring = true)
        // Menu item first, then the dialog's confirm button with the same label.
        rule.tap("Report")
        rule.tap("Report")
        rule.waitTill { app.server { reports.any { it.type == "message" && it.reporterId == me.id } } }
        rule.tap("Any deals today?", substring = true)
        // Blocking hides every message by bob, so "Hi all" goes as well.
        rule.tap("Block bob")
        rule.waitGone("Hi all", substring = true)
        assertTrue(app.server { (me.id to bob.id) in blocks })
    }

    @Test fun membersOnlyPostsShowAfterJoiningAndABanKeepsMeOut() {
        val secret = app.community(bob, "Secret Deals", visibility = "members")
        val closed = app.community(bob, "Closed Club")
        app.server {
            createTextPost(bob, "Members see this deal", secret, null)
            // me joins and is then banned by bob, so a membership row stays with the banned
            // status.
            join(me, closed, null); memberAction(bob, closed, me.id, "ban")
        }
        openCommunityTab()
        rule.tap("Secret Deals")
        rule.waitForText("Members only")
        // Before joining, the members-only post must not be rendered at all.
        assertTrue(rule.onAllNodesWithText("Members see this deal").fetchSemanticsNodes().isEmpty())
        rule.tap("Join this community")
        rule.waitForText("Members see this deal")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.tap("Closed Club")
        rule.waitForText("You cannot join this community.")
        assertEquals("banned", app.server { member(closed, me.id)!!.status })
    }

    @Test fun aMessageThatCannotBeSentStaysInTheField() {
        app.joins(me, phones)
        openPhones()
        rule.tap("Chat")
        rule.waitForText("No messages yet. Say hello!")
        // Removed only after the chat is open, so the screen still offers the message field.
        app.server { memberAction(bob, phones, me.id, "remove") }
        rule.onNodeWithText("Message").performTextInput("Anyone there?")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForText("Join Pune Phone Fans to see and send messages.")
        // A failed send leaves the typed text in the field.
        rule.onNodeWithText("Anyone there?").assertExists()
        assertTrue(app.server { chat.isEmpty() })
    }
}
