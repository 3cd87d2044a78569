/*
 * Drives the main feed through the Compose test rule and checks every reader action twice: once on
 * screen and once in the server state that FreshApp holds in-process. Each test first seeds
 * members, posts and stars straight into app.state. It then launches MainActivity through
 * launchApp, acts on the screen, and waits for the screen text and for app.state to agree before
 * it asserts. All reads and writes of app.state run inside synchronized(app.state), because the
 * running app changes the same object while the test waits. The FreshApp rule runs outside the
 * compose rule, so the state is fresh before any screen exists. close() ends whichever scenario
 * launch recorded.
 */
package com.calbeto.vistaro

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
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

/** What a reader does with a post: star, share, report, block, delete and open it (jobs 12, 13, 15 to 17), my stars history (job 21)
 *  and a tag's page (job 70). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PostActionsTest {
    /**
     * Order 0 makes this the outer rule, so the fresh server state is set up before the compose
     * rule and torn down after it.
     */
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = emptyAppComposeRule()

    /**
     * Stays null until launch runs; the ?. in close() tolerates a test that never launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun launch() = rule.launchApp().also { scenario = it }
    @After fun close() { scenario?.close() }
    /**
     * Counts this post's star records, so 0 means no star, and a count above 1 would show a star
     * stored twice.
     */
    private fun starsOn(post: Long) = synchronized(app.state) { app.state.stars.count { it.postId == post } }

    /**
     * A double tap on the photo gives a star and the star button toggles it. After each step the
     * test waits for the label, the card's count and the server's star records to agree.
     */
    @Test fun starAndUnstarByDoubleTapAndButton() {
        app.signedIn("9810000001")
        val asha = app.member("9810000002", "asha")
        val post = app.photoPost(asha, "New shoes day", "INV-9001")
        launch()
        rule.waitForDescription("New shoes day")

        // A photo card's image carries the caption as its content description, so the double tap
        // lands on the picture itself.
        rule.onNodeWithContentDescription("New shoes day").performTouchInput { doubleClick() }
        rule.waitForDescription("Take back your star")
        // The button label can change before the request finishes, so the test also polls the
        // server until exactly one star is stored.
        rule.waitTill(30_000) { starsOn(post) == 1 }
        rule.waitForText("1 star")
        // A star also raises the author's lifetime total, kept on the user record apart from the
        // star list.
        assertEquals(1, synchronized(app.state) { app.state.user(asha.id).lifetimeStars })

        rule.onNodeWithContentDescription("Take back your star").performClick()
        rule.waitForText("0 stars")
        rule.waitTill(30_000) { starsOn(post) == 0 }

        // Giving again after taking back must leave 1 star, not 2: taking back removed the record
        // instead of hiding it.
        rule.onNodeWithContentDescription("Give a star").performClick()
        rule.waitForText("1 star")
        rule.waitTill(30_000) { starsOn(post) == 1 }
    }

    /**
     * Two refusals, each of which must show the server's message and put the card back to "Give a
     * star" with "0 stars".
     */
    @Test fun refusedStarsShowTheServersMessageAndRollBack() {
        val me = app.signedIn("9810000011").user
        val asha = app.member("9810000012", "asha", club = "Asha Club")
        // Twenty posts, each starred by me below before launch, use up the daily allowance that
        // the refusal message names as 20.
        val given = (1..20).map { app.textPost(asha, "Deal number $it") }
        synchronized(app.state) { given.forEach { app.state.giveStar(app.state.user(me.id), it) } }
        val last = app.textPost(asha, "One deal too many")
        launch()
        rule.waitForText("One deal too many")
        // The 20 starred cards show "Take back your star", so the first "Give a star" belongs to
        // the unstarred post.
        rule.onAllNodesWithContentDescription("Give a star").onFirst().performClick()
        rule.waitForText("You have no stars left today. You get 20 new stars tomorrow.")
        // The button reverting and the count reading 0 show that the card undid its own optimistic
        // star.
        rule.waitForDescription("Give a star")
        rule.onNodeWithText("0 stars").assertExists()
        // The refused star must leave no record on the server either.
        assertEquals(0, starsOn(last))

        // My own post: the server refuses the star, and the card rolls back too.
        val mine = app.textPost(synchronized(app.state) { app.state.user(me.id) }, "My own words")
        // The post was made after launch, so the test switches away from Latest and back to make
        // the list load again and include it.
        rule.onNodeWithText("Latest").performClick()
        rule.onNodeWithText("Following").performClick()
        rule.onNodeWithText("Latest").performClick()
        rule.waitForText("My own words")
        // This relies on the newest post, my own, being the first card that still offers "Give a
        // star".
        rule.onAllNodesWithContentDescription("Give a star").onFirst().performClick()
        rule.waitForText("You cannot give a star to your own post.")
        assertEquals(0, starsOn(mine))
    }

    /**
     * Share opens the system chooser with the server's text. The test checks that the text opens
     * with the author's name and holds this post's link, and that the share count rose to 1.
     */
    @Test fun shareCarriesTheServersTextWithThePostLink() {
        app.signedIn("9810000021")
        val asha = app.member("9810000022", "asha")
        val post = app.textPost(asha, "Best chai in town")
        launch()
        rule.waitForText("Best chai in town")
        rule.onNodeWithContentDescription("Share").performClick()
        // Robolectric records activities started on the application; the chooser only starts after
        // the server answers, so the test polls for it.
        val started = shadowOf(app.context as Application)
        rule.waitTill(30_000) { started.peekNextStartedActivity() != null }
        // nextStartedActivity also removes the intent from Robolectric's queue, unlike the peek
        // used while waiting.
        val chooser = started.nextStartedActivity
        assertEquals(1, synchronized(app.state) { app.state.posts.getValue(post).shares })
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra overload is deprecated on newer API levels, hence the
        // suppression.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("https://shop.example/vistaro/p/$post"))
        assertTrue(text, text.startsWith("asha shared a thought on Vistaro"))
    }

    /**
     * Blocking from a card's menu must remove every post by that author, while posts by others
     * stay.
     */
    @Test fun blockingTheAuthorTakesTheirPostsOutOfMyFeed() {
        val me = app.signedIn("9810000041").user
        val ravi = app.member("9810000042", "ravi")
        val asha = app.member("9810000043", "asha")
        app.textPost(ravi, "Ravi keeps posting")
        app.textPost(asha, "Asha first post")
        app.textPost(asha, "Asha second post")
        launch()
        rule.waitForText("Asha second post")
        // The first "More" belongs to the newest card, the author's second post, so that author is
        // the one blocked.
        rule.onAllNodesWithContentDescription("More").onFirst().performClick()
        rule.onNodeWithText("Block author").performClick()
        // "BLOCK" is the confirming button of the dialog that "Block author" opens.
        rule.onNodeWithText("BLOCK").performClick()
        // Both posts must go, not only the card whose menu was used.
        rule.waitGone("Asha second post")
        rule.waitGone("Asha first post")
        rule.onNodeWithText("Ravi keeps posting").assertExists()
        assertTrue(synchronized(app.state) { (me.id to asha.id) in app.state.blocks })
        // Asks the server for page 1 of the latest feed directly, to prove the block filters the
        // server's result and not only the screen.
        val feed = synchronized(app.state) { app.state.feed(app.state.user(me.id), "latest", 1, null).items.map { it.caption } }
        assertEquals(listOf("Ravi keeps posting"), feed)
    }

    /**
     * Deleting my only photo post must free its posting slot while its invoice stays in the used
     * set, so the same purchase cannot be posted again.
     */
    @Test fun deletingMyPostFreesTheSlotButNotTheInvoice() {
        val me = app.signedIn("9810000051").user
        val meRec = synchronized(app.state) { app.state.user(me.id) }
        app.photoPost(meRec, "My new blender", "INV-7700")
        // The seeded post fills one slot before launch, so a later 0 can only come from the
        // delete.
        assertEquals(1, synchronized(app.state) { app.state.slots(meRec).used })
        launch()
        rule.waitForText("My new blender")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Delete").performClick()
        // The confirm dialog warns about the invoice; a substring match is used because that
        // sentence is only part of the dialog text.
        rule.waitForText("The invoice number stays used", substring = true)
        rule.onNodeWithText("DELETE").performClick()
        rule.waitGone("My new blender")
        synchronized(app.state) {
            assertTrue(app.state.posts.isEmpty())
            assertEquals(0, app.state.slots(meRec).used)
            assertTrue("INV-7700" in app.state.usedInvoices)
        }
    }

    /**
     * Tapping a card opens the single-post screen titled "Post". The server counts one open, and
     * the feed's "Latest" tab is no longer shown.
     */
    @Test fun openOnePost() {
        app.signedIn("9810000061")
        val asha = app.member("9810000062", "asha")
        val post = app.textPost(asha, "Tap me to read")
        launch()
        rule.waitForText("Tap me to read")
        rule.onNodeWithText("Tap me to read").performClick()
        rule.waitForText("Post")
        // The open is counted by a request that may finish after the screen appears, hence the
        // poll for exactly 1.
        rule.waitTill(30_000) { synchronized(app.state) { app.state.posts.getValue(post).opens } == 1 }
        rule.waitForText("Tap me to read")
        assertFalse(rule.shows("Latest"))
    }

    /**
     * Seeds two stars on my post and one star from me. The Stars screen must list the received
     * ones first and the given one under its own tab.
     */
    @Test fun starsHistoryReceivedAndGiven() {
        val me = app.signedIn("9810000071").user
        val asha = app.member("9810000072", "asha")
        val ravi = app.member("9810000073", "ravi")
        val meRec = synchronized(app.state) { app.state.user(me.id) }
        val mine = app.textPost(meRec, "My market haul")
        val hers = app.textPost(asha, "Asha's market haul")
        synchronized(app.state) {
            app.state.giveStar(asha, mine)
            app.state.giveStar(ravi, mine)
            app.state.giveStar(meRec, hers)
        }
        launch()
        // The Stars screen opens on received stars, so both givers show without choosing a tab.
        rule.onNodeWithText("Stars").performClick()
        rule.waitForText("ravi gave you a star")
        rule.onNodeWithText("asha gave you a star").assertExists()
        rule.onNodeWithText("Stars Given").performClick()
        rule.waitForText("You gave a star to asha")
        // Once "Stars Given" is chosen, the received entries must disappear.
        assertFalse(rule.shows("ravi gave you a star"))
        synchronized(app.state) {
            // Received entries are compared as a set, so their order is not checked; the given
            // list must be exactly the one starred post.
            assertEquals(setOf(ravi.id, asha.id), app.state.starHistory(meRec, "received", 1).items.map { it.user.id }.toSet())
            assertEquals(listOf(hers), app.state.starHistory(meRec, "given", 1).items.map { it.postId })
        }
    }

    /**
     * Tags match without regard to case: "#Diwali" and "#diwali" count as one tag with 2 posts,
     * and the untagged post stays out.
     */
    @Test fun tagPageShowsThePostsWithThatTag() {
        app.signedIn("9810000081")
        val asha = app.member("9810000082", "asha")
        val ravi = app.member("9810000083", "ravi")
        app.textPost(asha, "Lamps for #Diwali")
        app.textPost(ravi, "Sweets box for #diwali")
        app.textPost(asha, "Nothing tagged here")
        launch()
        rule.onNodeWithText("Search people, communities, contests or an ID", substring = true).performClick()
        // The search field is the only node that accepts text, so hasSetTextAction finds it
        // without a label.
        rule.onNode(hasSetTextAction()).performTextInput("#diwali")
        // "2 posts" is the tag result's count line; tapping it opens the tag's page.
        rule.waitForText("2 posts")
        rule.onNodeWithText("2 posts").performClick()
        rule.waitForText("Sweets box for #diwali")
        rule.onNodeWithText("Lamps for #Diwali").assertExists()
        assertFalse(rule.shows("Nothing tagged here"))
        // single() fails unless both spellings landed in one tag row; the query is sent without
        // the "#" that was typed.
        assertEquals(2, synchronized(app.state) { app.state.search(app.state.user(asha.id), "diwali", "tags").tags!!.single().posts })
    }
}
