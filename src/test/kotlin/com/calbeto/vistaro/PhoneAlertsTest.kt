/*
 * Checks PhoneNotifier's background check, the unique WorkManager job
 * "vistaro_notification_check", together with the first-run prompt and the on/off switch. notify
 * adds an item to the server state and returns its id. runCheck forces one run through
 * WorkManager's test driver and waits until PhoneNotifier.lastSeen reaches the expected id. The
 * assertions read the shadow NotificationManager's tray and the route extra in each alert's
 * content intent. Every scenario launched is recorded and closed after the test.
 */
package com.calbeto.vistaro

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.calbeto.vistaro.notify.PhoneNotifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Phone alerts: the first-run setup, the on/off switch and the background check. */
@RunWith(RobolectricTestRunner::class)
class PhoneAlertsTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = emptyAppComposeRule()

    private val state get() = app.state
    /**
     * Every launched scenario is recorded here, so that closeApp can close them all after the
     * test.
     */
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { opened += it }
    @After fun closeApp() = opened.forEach { it.close() }
    private val ctx: Context get() = app.context
    /**
     * Fetches the shadow afresh on each read.
     */
    private val tray get() = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * get() blocks until WorkManager answers.
     */
    private fun work() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("vistaro_notification_check").get()
    private fun scheduled() = work().any { it.state == WorkInfo.State.ENQUEUED }

    private fun notify(userId: Long, kind: String, title: String, refType: String?, refId: Long) =
        synchronized(state) { state.notify(userId, kind, title, "$title.", refType, refId); state.notifications.last().id }

    /** Lets WorkManager's test driver run the periodic check now, and waits (bounded) until it is [done] and back in line. */
    private fun runCheck(done: () -> Boolean) {
        // single throws unless exactly one unfinished job exists.
        val id = work().single { !it.state.isFinished }.id
        // Marks both the constraints and the period delay as met, so the periodic job runs now.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        val end = System.currentTimeMillis() + 10_000
        // Waits until done() holds and no job is still running; check throws after 10 seconds.
        while (!done() || work().any { it.state == WorkInfo.State.RUNNING }) {
            check(System.currentTimeMillis() < end) { "the check did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One more idle runs any main-thread work the check posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun firstRunSchedulesTheCheckAndAsksOnce() {
        val me = app.signedIn("9876500031").user
        // This item exists before the first launch.
        val old = notify(me.id, "approved", "Your community is ready", "community", 3)
        val scenario = launch()
        rule.waitForText("Get alerts when the app is closed?")
        // The check is scheduled on first launch, before the prompt is answered.
        assertTrue(scheduled())
        assertEquals(old, PhoneNotifier.lastSeen(ctx)) // the baseline: older items never alert
        rule.onNodeWithText("Enable").performClick()
        scenario.onActivity {
            // Enable asks only for POST_NOTIFICATIONS.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
                shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        // After recreation, the prompt is not shown again.
        scenario.recreate()
        rule.waitForText("Followers")
        rule.waitForIdle()
        rule.onNodeWithText("Get alerts when the app is closed?").assertDoesNotExist()
    }

    @Test fun theSwitchTurnsTheScheduleOffAndOn() {
        app.allowAlerts()
        app.signedIn("9876500032")
        launch()
        rule.waitForText("Followers")
        rule.headerButton(1).performClick()
        rule.waitForText("Alerts on your phone")
        // The switch is the toggleable node next to the "Alerts on your phone" label.
        val switch = rule.onNode(isToggleable() and hasAnySibling(hasText("Alerts on your phone")))
        assertTrue(scheduled())
        switch.performClick()
        rule.waitForText("Off. New messages only show here.")
        assertFalse(scheduled())
        assertFalse(PhoneNotifier.enabled(ctx))
        switch.performClick()
        // Matched as a substring, since the "On" text continues.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("On. New messages", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(scheduled())
        assertTrue(PhoneNotifier.enabled(ctx))
    }

    @Test fun theCheckAlertsOnlyForNewItemsWhileTheAppIsHidden() {
        app.allowAlerts()
        val me = app.signedIn("9876500033").user
        val old = notify(me.id, "approved", "Your community is ready", "community", 3)
        // Scheduled by hand here, since no activity is launched at this point.
        PhoneNotifier.schedule(ctx) // as signing in does
        // The first run moves lastSeen to the newest existing item and posts nothing.
        runCheck { PhoneNotifier.lastSeen(ctx) == old }
        assertTrue(tray.allNotifications.isEmpty()) // the first run only sets the baseline

        val post = notify(me.id, "comm_post", "New post in Lens Lovers", "post", 42)
        runCheck { PhoneNotifier.lastSeen(ctx) == post }
        // One new item gives one alert with its title, on the vistaro_posts channel, routed to
        // "post/42" from its reference type and id.
        val shown = tray.allNotifications.single()
        assertEquals("New post in Lens Lovers", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("vistaro_posts", shown.channelId)
        assertEquals("post/42", shadowOf(shown.contentIntent).savedIntent.getStringExtra(PhoneNotifier.EXTRA_ROUTE))

        notify(me.id, "join_request", "Someone asks to join", "community", 3)
        val last = notify(me.id, "comm_post", "Another post", "post", 43)
        runCheck { PhoneNotifier.lastSeen(ctx) == last }
        // Two new items give a single summary alert that replaces the previous one and is routed
        // to the notifications list.
        val many = tray.allNotifications.single()
        assertEquals("2 new notifications", many.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("notifications", shadowOf(many.contentIntent).savedIntent.getStringExtra(PhoneNotifier.EXTRA_ROUTE))

        // On screen the app clears the tray and the check stays quiet.
        val scenario = launch()
        rule.waitForText("Followers")
        // Showing the app clears the tray.
        assertTrue(tray.allNotifications.isEmpty())
        val quiet = notify(me.id, "comm_post", "Quiet post", "post", 44)
        // While the app is on screen, the check still moves lastSeen forward but posts nothing.
        runCheck { PhoneNotifier.lastSeen(ctx) == quiet }
        assertTrue(tray.allNotifications.isEmpty())
        // Moving to CREATED hides the activity, so the next item alerts again, routed to
        // "contest/7".
        scenario.moveToState(Lifecycle.State.CREATED)
        val loud = notify(me.id, "contest", "New contest in Lens Lovers", "contest", 7)
        runCheck { PhoneNotifier.lastSeen(ctx) == loud }
        assertEquals("contest/7", shadowOf(tray.allNotifications.single().contentIntent).savedIntent.getStringExtra(PhoneNotifier.EXTRA_ROUTE))
    }
}
