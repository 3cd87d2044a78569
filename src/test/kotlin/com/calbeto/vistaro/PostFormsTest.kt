/*
 * Exercises the create-post forms from the + button, plus the report dialog, and checks what
 * reached the server. Each test seeds FreshApp, launches, opens a form and fills it with tapInForm
 * and tapInRow. Both helpers scroll to the node before tapping, because the forms are taller than
 * the screen. A photo is "picked" by answering the activity's pending result request with a file
 * Uri, so pickPhoto needs the scenario that launch stores. Tests that expect a refusal check the
 * exact message and that the number of posts has not changed.
 */
package com.calbeto.vistaro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.calbeto.vistaro.stubs.join
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Clock
import java.time.Duration

/**
 * The forms: the + chooser, photo and text posts, and the report dialog (jobs 14, 18 to 20). A tall screen
 * of the default width: with a width qualifier Robolectric never idles a dialog that holds a text field
 * (robolectric/robolectric#8460), as the store picker and the report dialog do. Native graphics, so the
 * picked photo is really compressed to a JPEG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class PostFormsTest {
    /**
     * Order 0 puts the server state in place before the compose rule starts, as in the other
     * screen tests.
     */
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = emptyAppComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private fun launch() = rule.launchApp().also { scenario = it }
    @After fun close() { scenario?.close() }

    /**
     * Counts every post by anyone, so refusal tests compare it against the posts seeded before
     * launch.
     */
    private fun postCount() = synchronized(app.state) { app.state.posts.size }

    /** Taps the photo box and answers the system picker with a PNG from the cache dir. */
    private fun pickPhoto() {
        // 800 by 600 pixels, so the stored post can later be checked for the same size; the file
        // is rewritten on each call.
        val file = File(app.context.cacheDir, "bill-photo.png").apply { writeBytes(pngBytes(800, 600)) }
        rule.tapInForm("Tap to choose a photo of your purchase")
        // The tap made the form start the system picker for a result. Robolectric kept that
        // intent, and receiveResult answers it with RESULT_OK and the file's Uri as the chosen
        // image.
        scenario!!.onActivity { a ->
            val picker = shadowOf(a).nextStartedActivityForResult.intent
            shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // "Change photo" only appears once the form has loaded the picked image.
        rule.waitForText("Change photo")
    }

    private fun openPhotoForm() {
        rule.onNodeWithContentDescription("Create a post").performClick()
        rule.onNodeWithText("Share a purchase photo").performClick()
        rule.waitForText("New post")
    }

    /**
     * The + chooser leads to two forms. Back from the photo form returns to the feed, the text
     * form shows its own prompt, and nothing is posted.
     */
    @Test fun plusChooserOpensThePhotoOrTheTextForm() {
        app.signedIn("9820000001")
        val s = launch()
        openPhotoForm()
        rule.onNodeWithText("Tap to choose a photo of your purchase").assertExists()
        // Back is sent through the activity's dispatcher, as the system back key would be.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Latest")
        rule.onNodeWithContentDescription("Create a post").performClick()
        rule.onNodeWithText("Write something").performClick()
        rule.waitForText("Your post")
        rule.onNodeWithText("Share your thoughts", substring = true).assertExists()
        assertEquals(0, postCount())
    }

    /**
     * A full photo post: community, frame, a store found by search, invoice and date. Every field
     * is then checked on the single stored post.
     */
    @Test fun photoPostWithFrameCommunityStoreAndInvoice() {
        val me = app.signedIn("9820000011").user
        val kiran = app.member("9820000012", "kiran", club = "Kiran Readers")
        // The club member's community is the only one, so first() finds it. Joining it before
        // launch makes it a choice in the form's community row.
        val club = synchronized(app.state) { app.state.communities.values.first().also { app.state.join(app.state.user(me.id), it.id, null) }.id }
        launch()
        openPhotoForm()
        pickPhoto()
        // Choosing a community is what makes the frame row appear.
        rule.tapInRow("Kiran Readers")
        rule.waitForText("Celebrate with a frame")
        rule.tapInRow("New in my hands")
        rule.onNodeWithText("Caption").performScrollTo().performTextInput("Finally got the e-reader")
        // The store picker searches the server's store list: typing "City" narrows it to the store
        // tapped next.
        rule.tapInForm("Choose the store")
        rule.onNodeWithText("Store name").performTextInput("City")
        rule.waitForText("City Mobile Hub")
        rule.onNodeWithText("City Mobile Hub").performClick()
        // Typed in lower case; the stored invoice is "CMH-20431", so the upper-casing happens
        // before it is saved.
        rule.onNodeWithText("Bill / invoice number").performScrollTo().performTextInput("cmh-20431")
        // OK keeps the date the dialog opens on; the assertion expects the server's today().
        rule.tapInForm("Pick purchase date (last 30 days)")
        rule.onNodeWithText("OK").performClick()
        rule.tapInForm("Post")
        rule.waitForText("Latest")
        rule.waitForText("Finally got the e-reader")
        rule.onNodeWithText("New in my hands").assertExists()
        assertEquals("Posted!", ShadowToast.getTextOfLatestToast())
        synchronized(app.state) {
            val p = app.state.posts.values.single()
            // frame?.style is the style of the frame chosen as "New in my hands"; it would be null
            // had no frame been picked.
            assertEquals(listOf(me.id, "photo", club, "City Mobile Hub", "CMH-20431", app.state.today(), "gold"),
                listOf(p.ownerId, p.type, p.communityId, p.storeName, p.invoice, p.purchaseDate, p.frame?.style))
            // The 800 by 600 PNG keeps its pixel size through the JPEG compression.
            assertEquals(800 to 600, p.width to p.height)
            assertTrue(kiran.id != me.id)
        }
    }

    /**
     * One form hits three refusals in turn: no invoice, a reused invoice, then a date too old.
     * Only the post seeded before launch remains.
     */
    @Test fun photoPostMistakesShowTheirMessageAndPostNothing() {
        app.signedIn("9820000021")
        val other = app.member("9820000022", "ravi")
        // The earlier post holds "USED-1"; the form will try the same invoice in lower case.
        app.photoPost(other, "Ravi's speaker", "USED-1")
        launch()
        openPhotoForm()
        pickPhoto()
        rule.tapInForm("Choose the store")
        // A store that is not listed is typed in by name instead of chosen.
        rule.onNodeWithText("Not listed? Type your store").performClick()
        rule.waitForText("Store: not listed")
        rule.onNodeWithText("Store name").performTextInput("Corner Shop")
        rule.tapInForm("Pick purchase date (last 30 days)")
        rule.onNodeWithText("OK").performClick()

        // The invoice field is still empty, so the form stops here with its required-field
        // message.
        rule.tapInForm("Post")
        rule.waitForText("Invoice number is required (at least 3 characters).")

        // "used-1" is refused as already used, so the invoice check ignores the case difference
        // from "USED-1".
        rule.onNodeWithText("Bill / invoice number").performScrollTo().performTextInput("used-1")
        rule.tapInForm("Post")
        rule.waitForText("This invoice number was already used. Each purchase can be posted once.")

        // The phone's date lies 40 days behind the server's.
        synchronized(app.state) { app.state.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(40)) }
        // Appending "0" makes the invoice "used-10", which is unused, so the date check is the
        // next one to fail. The server's clock is 40 days ahead, so the phone's today falls
        // outside the last 30 days.
        rule.onNodeWithText("used-1").performTextInput("0")
        rule.tapInForm("Post")
        rule.waitForText("Only purchases from the last 30 days can be posted.")
        assertEquals(1, postCount())
    }

    /**
     * Three text posts fill today's new posts before launch. The photo form shows the limit as
     * soon as it opens, and Post stays disabled even with a photo chosen.
     */
    @Test fun noSlotsLeftShowsTheLimitAndPostsNothing() {
        val me = app.signedIn("9820000031").user
        val meRec = synchronized(app.state) { app.state.user(me.id) }
        (1..3).forEach { app.textPost(meRec, "Thought $it") }
        launch()
        openPhotoForm()
        rule.waitForText("You have used today's new posts. Please come back tomorrow.")
        pickPhoto()
        // The button is scrolled into view so that its disabled state is read from the real node.
        rule.onNodeWithText("Post").performScrollTo().assertIsNotEnabled()
        assertEquals(3, postCount())
        assertEquals(0, synchronized(app.state) { app.state.slots(meRec).todayRemaining })
    }

    /**
     * A text post with a hashtag, a mention, a community and a frame. The stored tags and a
     * mention notification to the member are checked.
     */
    @Test fun textPostWithTagsCommunityAndFrame() {
        val me = app.signedIn("9820000041").user
        val kiran = app.member("9820000042", "kiran", club = "Kiran Readers")
        val club = synchronized(app.state) { app.state.communities.values.first().also { app.state.join(app.state.user(me.id), it.id, null) }.id }
        launch()
        rule.onNodeWithContentDescription("Create a post").performClick()
        rule.onNodeWithText("Write something").performClick()
        // The text field is labelled "Your post", so it is found by that text.
        rule.onNodeWithText("Your post").performTextInput("The #Diwali lamps at @kiran's stall glow")
        rule.tapInRow("Kiran Readers")
        // The frame row only shows once a community is chosen; a substring match is used because
        // the frame's label starts with an emoji.
        rule.waitForText("Thinking out loud", substring = true)
        rule.tapInRow("Thinking out loud")
        rule.tapInForm("Post")
        rule.waitForText("Latest")
        rule.waitForText("The #Diwali lamps at @kiran's stall glow")
        rule.onNodeWithText("💭 Thinking out loud").assertExists()
        synchronized(app.state) {
            val p = app.state.posts.values.single()
            assertEquals(listOf("text", club, "neon"), listOf(p.type, p.communityId, p.frame?.style))
            // "#Diwali" is stored lower case as "diwali", and "@kiran's" as "kiran", in the order
            // they appear in the text.
            assertEquals(listOf("diwali" to "hashtag", "kiran" to "mention"), p.tags.map { it.tag to it.kind })
            // The mention must also notify the named member, with refId pointing to the new post.
            assertTrue(app.state.notificationsOf(kiran.id).any { it.kind == "mention" && it.refId == p.id })
        }
    }

    /**
     * The More menu on someone else's post offers Report but no Delete. The dialog sends a reason
     * and a note, which are stored against the post and me.
     */
    @Test fun reportSendsReasonAndNote() {
        val me = app.signedIn("9810000031").user
        val asha = app.member("9810000032", "asha")
        val post = app.textPost(asha, "Buy followers cheap")
        launch()
        rule.waitForText("Buy followers cheap")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Delete").assertDoesNotExist()
        rule.onNodeWithText("Report").performClick()
        rule.waitForText("Report this post")
        rule.onNodeWithText("Scam").performClick()
        rule.onNodeWithText("Details (optional)").performTextInput("Asks for money first")
        // The dialog's submit button reads "Report"; the menu item of the same name has closed by
        // now, so only one node matches.
        rule.onNodeWithText("Report").performClick()
        rule.waitForText("Thanks. We will review this report.")
        val r = synchronized(app.state) { app.state.reports.single() }
        // The report records its type, the post's id, the chosen reason, the note and the
        // reporter.
        assertEquals(listOf("post", post, "Scam", "Asks for money first", me.id), listOf(r.type, r.targetId, r.reason, r.note, r.reporterId))
    }

}
