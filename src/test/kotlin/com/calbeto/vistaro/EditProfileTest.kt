/*
 * Exercises editing one's own profile, photo, e-mail and password, and deleting the account, by
 * driving the real screens and then reading the replacement server's records. The FreshApp rule
 * runs first: it resets the server, signs in one account (its token saved on the phone), registers
 * a second, and gives both a display name and username. Each test opens the profile through the
 * feed icon, acts with the people helpers, and reads server records while holding app.state's
 * monitor, the same lock FreshApp takes around its own server calls. Several steps rely on
 * "secret123", the password register gives by default.
 */
package com.calbeto.vistaro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.calbeto.vistaro.data.local.TokenStore
import com.calbeto.vistaro.people.asked
import com.calbeto.vistaro.people.png
import com.calbeto.vistaro.people.profile
import com.calbeto.vistaro.people.scrollTo
import com.calbeto.vistaro.people.tapClickable
import com.calbeto.vistaro.people.tapFeedIcon
import com.calbeto.vistaro.people.tapLast
import com.calbeto.vistaro.people.type
import com.calbeto.vistaro.people.user
import com.calbeto.vistaro.people.waitFor
import com.calbeto.vistaro.people.waitGone
import com.calbeto.vistaro.stubs.ApiError
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Jobs 28 to 32: edit my profile, my photo, my e-mail, my password, and delete my account. */
@RunWith(RobolectricTestRunner::class)
class EditProfileTest {
    /**
     * Account ids filled in by the FreshApp setUp block; they stay 0 until that rule's before()
     * has run.
     */
    private var me = 0L
    private var ravi = 0L

    /**
     * Order 0 makes the reset and seeding happen before the compose rule; only me is signed in, so
     * ravi exists purely as a second account whose username and e-mail can clash with mine.
     */
    @get:Rule(order = 0) val app = FreshApp {
        asked()
        me = signedIn("9811111111").user.id
        ravi = register("9822222222", "ravi@example.com").user.id
        profile(me, """{"display_name":"Asha Rao","username":"asha"}""")
        profile(ravi, """{"display_name":"Ravi Kumar","username":"ravi"}""")
    }
    @get:Rule(order = 1) val rule = appComposeRule()

    /**
     * Waiting for "About you" makes sure the edit form is on screen before any field is typed
     * into.
     */
    private fun openEdit() {
        rule.tapFeedIcon(1)
        rule.tapClickable("Edit profile")
        rule.waitFor("About you")
    }

    @Test fun editMyProfileAndWhatOthersSee() {
        openEdit()
        rule.type("Username", "Ravi")
        rule.tapClickable("Save")
        rule.waitFor("That username is taken. Please try another.")
        rule.waitGone("That username is taken. Please try another.")
        assertEquals("asha", app.user(me).username)

        rule.type("Display name", "Asha R")
        rule.type("Username", "asha_r")
        rule.type("City", "Nagpur")
        // Flips the first toggleable control on the form; the check that ravi sees my city relies
        // on this being the city switch.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.type("Birthday (like 1995-08-23)", "1992-03-04")
        rule.tapClickable("Save")
        rule.waitFor("@asha_r")
        rule.scrollTo("City: Nagpur")
        rule.scrollTo("Birthday: 1992-03-04")
        synchronized(app.state) {
            val u = app.user(me)
            assertEquals(listOf("Asha R", "asha_r", "Nagpur", "1992-03-04"), listOf(u.displayName, u.username, u.city, u.birthday))
            // Ravi sees the city, switched on, and not the birthday.
            val seen = app.state.publicUser(app.user(ravi), me).user
            assertEquals("Nagpur", seen.city)
            assertNull(seen.birthday)
        }
    }

    /**
     * Native graphics mode gives real bitmap decoding and scaling, which the pixel-width check
     * below needs.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun changeAndRemoveMyPhoto() {
        openEdit()
        rule.tapClickable("Change photo")
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // A 900 by 600 picture: with its long side brought to 512 the stored width is 512 and the
        // height about 341.
        val file = File(rule.activity.cacheDir, "picked.png").apply { writeBytes(png(900, 600)) }
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitFor("Remove photo")
        // Key of the uploaded photo in the server's media store; kept so its deletion can be
        // checked after removal.
        val key = synchronized(app.state) { app.user(me).photo }
        assertNotNull(key)
        // The app sends the photo scaled down to 512 pixels on its long side.
        assertEquals(512, synchronized(app.state) { app.state.media.getValue(key!!).width })
        rule.tapClickable("Remove photo")
        rule.waitGone("Remove photo")
        synchronized(app.state) {
            assertNull(app.user(me).photo)
            assertTrue(key !in app.state.media)
        }
    }

    @Test fun changeMyEmail() {
        openEdit()
        rule.tapClickable("Change")
        rule.waitFor("Change e-mail address")
        rule.type("E-mail", " Asha.New@Example.com ")
        rule.type("Password", "wrong-password")
        // tapLast targets the last node with that text, as more than one "Save" may be present.
        rule.tapLast("Save")
        rule.waitFor("The password is not right.")
        // The password is right this time, so only the e-mail clash with ravi's account can fail.
        rule.type("E-mail", "ravi@example.com")
        rule.type("Password", "secret123")
        rule.tapLast("Save")
        rule.waitFor("This e-mail address already has an account.")
        // The password field still holds "secret123", so this attempt should succeed.
        rule.type("E-mail", " Asha.New@Example.com ")
        rule.tapLast("Save")
        rule.waitGone("Change e-mail address")
        rule.waitFor("asha.new@example.com")
        assertEquals("asha.new@example.com", app.user(me).email)
    }

    @Test fun changeMyPassword() {
        openEdit()
        rule.tapClickable("Change password")
        rule.type("Current password", "not-my-password")
        rule.type("New password", "newsecret9")
        rule.tapLast("Change")
        rule.waitFor("Your current password is not right.")
        rule.type("Current password", "secret123")
        // "short" has 5 characters, under the 8 asked for.
        rule.type("New password", "short")
        rule.tapLast("Change")
        rule.waitFor("Choose a password with at least 8 characters.")
        rule.type("New password", "newsecret9")
        rule.tapLast("Change")
        rule.waitGone("Current password")
        assertEquals("Password changed.", ShadowToast.getTextOfLatestToast())
        // A server login with the new password; the test only passes if this call returns without
        // throwing.
        synchronized(app.state) { app.state.login("9811111111", "newsecret9", "other", "Other phone") }
    }

    @Test fun deleteMyAccount() {
        synchronized(app.state) {
            // Gives me a post carrying invoice number "inv-77", so deletion has data to remove.
            app.state.createPhotoPost(app.user(me), png(), 1, null, "inv-77", app.state.today().toString(), "", null, null)
        }
        rule.tapFeedIcon(1)
        rule.tapClickable("Delete account")
        rule.type("Password", "wrong-password")
        rule.tapLast("Delete")
        rule.waitFor("The password is not right.")
        assertTrue(synchronized(app.state) { me in app.state.users })
        rule.type("Password", "secret123")
        rule.tapLast("Delete")
        rule.waitFor("Log in")
        // Deletion must also clear the token stored on the phone.
        assertNull(TokenStore(app.context).get())
        synchronized(app.state) {
            assertTrue(me !in app.state.users && app.state.posts.isEmpty())
            // The invoice number stays used: nobody can post it again.
            val again = runCatching {
                // "INV-77" differs from "inv-77" only in case and still conflicts, after the
                // post's owner is gone.
                app.state.createPhotoPost(app.user(ravi), png(), 1, null, "INV-77", app.state.today().toString(), "", null, null)
            }.exceptionOrNull() as ApiError
            assertEquals(409, again.status)
        }
    }
}
