/*
 * Robolectric UI tests that start MainActivity against a fresh app and fake server, then check
 * both the screen and the server's state. The missing e-mail prompt is tested for one save and for
 * two refusals. Logging out is tested for the saved token, the server session and the background
 * work. Server state is read and changed only inside synchronized(state).
 */
package com.calbeto.vistaro

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.SessionState
import com.calbeto.vistaro.data.local.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed-in account: the missing e-mail prompt and logging out. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Order 0 makes the FreshApp rule wrap the compose rule, so the fresh app is in place before
     * the compose rule starts.
     */
    @get:Rule(order = 0) val app = FreshApp { allowAlerts() }
    @get:Rule(order = 1) val rule = emptyAppComposeRule()

    private val state get() = app.state
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()
    /**
     * Each launched scenario is kept, so closeApp can close it after the test.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { opened += it }
    @After fun closeApp() = opened.forEach { it.close() }

    /** An older account without an e-mail address (sign-up now asks for one, so no rule makes it). */
    private fun signedInWithoutEmail(mobile: String) = app.signedIn(mobile).user.also {
        // The prompt treats a blank e-mail like a missing one, so "" is enough to show it.
        synchronized(state) { state.users.getValue(it.id).email = "" }
    }

    /**
     * Each field is cleared first because the dialog keeps its text after a refusal, and typing
     * would otherwise add to that text.
     */
    private fun saveEmail(email: String, password: String) {
        rule.onNodeWithText("E-mail").performTextClearance()
        rule.onNodeWithText("E-mail").performTextInput(email)
        rule.onNodeWithText("Password").performTextClearance()
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Save").performClick()
    }

    @Test fun missingEmailPromptSavesTheAddress() {
        val me = signedInWithoutEmail("9876500011")
        launch()
        rule.waitForText("Add e-mail address")
        saveEmail("Meera@Example.com", "secret123")
        rule.waitGone("Add e-mail address")
        // The address is typed with capitals and stored lowercased, because the dialog lowercases
        // it before sending.
        assertEquals("meera@example.com", synchronized(state) { state.users.getValue(me.id).email })
        assertEquals("meera@example.com", (Graph.session.value as SessionState.LoggedIn).me.email)
    }

    @Test fun missingEmailPromptShowsTheServersRefusals() {
        app.register("9876500012", "taken@example.com")
        val me = signedInWithoutEmail("9876500013")
        launch()
        rule.waitForText("Add e-mail address")
        saveEmail("new@example.com", "wrong-password")
        // The refusal texts come from the server's error body through userMessage, and the dialog
        // stays open between the two attempts.
        rule.waitForText("The password is not right.")
        saveEmail("taken@example.com", "secret123")
        rule.waitForText("This e-mail address already has an account.")
        assertEquals("", synchronized(state) { state.users.getValue(me.id).email })
        rule.onNodeWithText("Cancel").performClick()
        rule.waitGone("Add e-mail address")
    }

    @Test fun logOutFromOwnProfile() {
        val auth = app.signedIn("9876500014")
        launch()
        rule.waitForText("Followers")
        rule.headerButton(0).performClick()
        rule.waitForText("Log out")
        rule.onNodeWithText("Log out").performScrollTo().performClick()
        rule.waitForText("Log in")
        // Logging out clears the saved token, and the server no longer holds the session.
        assertNull(TokenStore(app.context).get())
        assertFalse(synchronized(state) { auth.token in state.sessions })
        // Signing out also stops the phone alerts' background check.
        val work = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("vistaro_notification_check").get()
        assertEquals(listOf(WorkInfo.State.CANCELLED), work.map { it.state })
    }
}
