/*
 * Robolectric tests of what MainActivity shows at launch, depending on the stored token and
 * whether the server answers. These tests use an empty compose rule and launch the activity
 * themselves through ActivityScenario. That lets each test first store a token, sign in a user or
 * stop the server. close() shuts the scenario after each test.
 */
package com.calbeto.vistaro

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.local.TokenStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start job: MainActivity restores the session from the stored token through the server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = emptyAppComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    @After fun close() { scenario?.close() }

    private fun waitFor(text: String) = rule.waitForText(text, timeout = 10_000)

    @Test fun freshInstallShowsSignIn() {
        launch()
        waitFor("Log in")
        rule.onNodeWithText("New here? Create an account").assertExists()
    }

    @Test fun storedTokenOpensTheFeedShell() {
        val me = app.signedIn("9811111111").user
        launch()
        waitFor("Followers")
        listOf("Feed", "Community", "Offers", "Stars", "Contest", "Followers").forEach {
            rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty().let { shown -> assert(shown) { it } }
        }
        assertEquals(me.id, Graph.myId())
    }

    @Test fun rejectedTokenSignsOut() {
        // The server has no session for this token, and after launch it must be gone from the
        // store.
        TokenStore(app.context).save("revoked-token")
        launch()
        waitFor("Log in")
        assertNull(TokenStore(app.context).get())
    }

    @Test fun serverDownShowsTryAgainUntilItAnswers() {
        app.signedIn("9822222222")
        // The port is saved so the server can come back at the same address the app already uses.
        val port = TestServer.server.port
        TestServer.server.stop()
        try {
            launch()
            waitFor("Try again")
        } finally {
            TestServer.server.start(port)
        }
        // Once the server is back, tapping Try again retries the restore and reaches the feed.
        rule.onNodeWithText("Try again").performClick()
        waitFor("Followers")
    }
}
