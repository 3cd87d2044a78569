package com.calbeto.vistaro

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.local.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign up, log in, forgot password and the terms links, from the sign-in screen of a fresh install. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The seeded account; the log-in tests sign in to it with the password secret123.
     */
    @get:Rule(order = 0) val app = FreshApp { register("9876500001", "asha@example.com") }
    @get:Rule(order = 1) val rule = appComposeRule()

    /**
     * A getter, so each read goes to the rule's state after the rule has set it up.
     */
    private val state get() = app.state
    /**
     * Number of accounts on the server; it stays 1 whenever a sign-up was refused.
     */
    private fun userCount() = synchronized(state) { state.users.size }
    /**
     * Null when no token is stored or when the server holds no session for it.
     */
    private fun sessionOf(token: String?) = synchronized(state) { state.sessions[token] }

    /**
     * Clears the field before typing, so retyping a field replaces its earlier text instead of
     * adding to it.
     */
    private fun type(label: String, text: String) =
        rule.onNodeWithText(label).performScrollTo().performTextClearance().also { rule.onNodeWithText(label).performTextInput(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * i is the index among all toggleable nodes on screen; the sign-up tests use 0 and 1, and
     * tapping one again unticks it.
     */
    private fun box(i: Int) = rule.onAllNodes(isToggleable())[i].performScrollTo().performClick()

    /**
     * Fills in the form but leaves the boxes and the Create account tap to the caller, so each
     * test can vary them.
     */
    private fun openSignUp(mobile: String, email: String, password: String, again: String) {
        rule.waitForText("Log in")
        click("New here? Create an account")
        type("Mobile number", mobile)
        type("E-mail address", email)
        type("Password", password)
        type("Type the password again", again)
    }

    @Test fun signUpLandsInTheFeed() {
        // The mobile has a space and the e-mail has capitals, and the checks expect them stored as
        // "9876500002" and in lower case.
        openSignUp("98765 00002", "Ravi@Example.com", "longsecret", "longsecret")
        box(0); box(1)
        click("Create account")
        rule.waitForText("Followers")
        val u = synchronized(state) { state.users.values.single { it.mobile == "9876500002" } }
        assertEquals("ravi@example.com", u.email)
        assertEquals(u.id, Graph.myId())
        assertEquals(u.id, sessionOf(TokenStore(app.context).get())?.userId)
    }

    @Test fun signUpFormMistakesShowTheirMessageAndSendNothing() {
        // The two passwords differ only in the case of their last letter, so the match check
        // treats case as a difference.
        openSignUp("9876500003", "meera@example.com", "longsecret", "longsecreT")
        box(0); box(1)
        click("Create account")
        rule.onNodeWithText("The two passwords do not match.").assertExists()
        type("Password", "short"); type("Type the password again", "short")
        click("Create account")
        rule.onNodeWithText("Choose a password with at least 8 characters.").assertExists()
        type("Password", "longsecret"); type("Type the password again", "longsecret")
        box(1) // terms ticked off again
        click("Create account")
        rule.onNodeWithText("Please accept the Terms and Privacy Policy.").assertExists()
        // Only the seeded account exists and no token was saved: none of the three attempts
        // created an account or signed in.
        assertEquals(1, userCount())
        assertNull(TokenStore(app.context).get())
    }

    @Test fun logInByEmail() {
        rule.waitForText("Log in")
        type("Mobile number or e-mail", "asha@example.com")
        type("Password", "secret123")
        click("Log in")
        rule.waitForText("Followers")
        val id = synchronized(state) { state.users.values.single { it.email == "asha@example.com" }.id }
        assertEquals(id, Graph.myId())
        assertEquals(id, sessionOf(TokenStore(app.context).get())?.userId)
    }

    @Test fun wrongPasswordShowsTheServersMessageThenMobileLogsIn() {
        rule.waitForText("Log in")
        // The seeded mobile number, written with +91 and a space.
        type("Mobile number or e-mail", "+91 98765 00001")
        type("Password", "secret124")
        click("Log in")
        rule.waitForText("The mobile number, e-mail or password is not right.")
        assertNull(TokenStore(app.context).get())
        type("Password", "secret123")
        click("Log in")
        rule.waitForText("Followers")
        // Goes from the stored token to its session, then from the session's user to that user's
        // mobile, to show the log-in reached the seeded account.
        assertEquals("9876500001", sessionOf(TokenStore(app.context).get())?.let { synchronized(state) { state.users[it.userId]?.mobile } })
    }

    @Test fun forgotPasswordShowsTheServersAnswer() {
        rule.waitForText("Log in")
        click("Forgot the password?")
        type("Your e-mail address", "asha@example.com")
        click("Send reset link")
        rule.waitForText("If an account matches, we have sent a link to its e-mail address.")
        // single() holds because only the seeded account exists in this test.
        val id = synchronized(state) { state.users.values.single().id }
        assertEquals(listOf(id), synchronized(state) { state.resets.map { it.userId } })
    }

    @Test fun termsAndPrivacyOpenTheConfigUrls() {
        rule.waitForText("Log in")
        click("New here? Create an account")
        // The config is read from the server's own state, so the URLs compared below are the ones
        // the server hands out.
        val config = synchronized(state) { state.config() }
        val shadow = shadowOf(app.context as Application)
        rule.waitForText("Read the Terms")
        click("Read the Terms")
        // Robolectric records the activities the app starts; the first one must be a view intent
        // for the terms URL.
        shadow.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(config.termsUrl, it.dataString)
        }
        click("Read the Privacy Policy")
        assertEquals(config.privacyUrl, shadow.nextStartedActivity.dataString)
        // The URLs point at the local test server.
        assertTrue(config.termsUrl!!.startsWith("http://127.0.0.1:"))
    }
}
