package com.calbeto.vistaro.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.calbeto.vistaro.MainActivity
import com.calbeto.vistaro.R
import com.calbeto.vistaro.data.model.NotificationPoll
import java.util.concurrent.TimeUnit

object PhoneNotifier {
    private const val CHANNEL = "vistaro_updates"
    // New-posts notifications are grouped in their own channel so the user can
    // mute posts without silencing approvals, join requests and contests —
    // and vice versa.
    private const val CHANNEL_POSTS = "vistaro_posts"
    private const val NOTIFY_ID = 4101
    private const val PREFS = "vistaro_notify"
    private const val WORK_NAME = "vistaro_notification_check"
    const val EXTRA_ROUTE = "vistaro_route"

    /** True while the app is on screen. The user then already sees the in-app
     *  unread badge, so a background worker must not also pop a phone
     *  notification. Keep the @Volatile for cross-thread read. */
    @Volatile var appVisible: Boolean = false

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Defaults to true, so notifications are on until the user opts out.
     */
    fun enabled(c: Context): Boolean = prefs(c).getBoolean("enabled", true)

    fun setEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("enabled", on).apply()
        // Toggling also starts or stops the periodic worker, so the preference and the schedule
        // stay in step.
        if (on) schedule(c) else cancel(c)
    }

    /** True when we still need to ask the OS for the notification permission. */
    fun needsPermission(c: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED

    fun systemAllows(c: Context): Boolean =
        NotificationManagerCompat.from(c).areNotificationsEnabled()

    // Whether we've already shown the one-time "turn this on?" prompt, so
    // we ask once instead of nagging every app open.
    fun alreadyAsked(c: Context): Boolean = prefs(c).getBoolean("asked", false)
    fun markAsked(c: Context) { prefs(c).edit().putBoolean("asked", true).apply() }

    fun schedule(c: Context) {
        if (!enabled(c)) return // honor the opt-out — never schedule the worker
        createChannel(c)
        // 15 minutes is the shortest period WorkManager allows, and runs wait for a connected
        // network.
        val work = PeriodicWorkRequestBuilder<NotifyWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            ).build()
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP, // keep an existing schedule instead of resetting it
            work
        )
    }

    fun cancel(c: Context) {
        WorkManager.getInstance(c).cancelUniqueWork(WORK_NAME)
    }

    /** -1 = never polled yet. */
    fun lastSeen(c: Context): Long = prefs(c).getLong("last_id", -1L)
    fun saveSeen(c: Context, id: Long) = prefs(c).edit().putLong("last_id", id).apply()

    /** Forget the last-seen point and wipe shown notifications, so a new user
     *  doesn't inherit the previous user's "seen" marker or their leftover
     *  notifications. The next poll re-baselines silently. */
    fun reset(c: Context) {
        // Only last_id is removed; the enabled and asked preferences survive.
        prefs(c).edit().remove("last_id").apply()
        try { NotificationManagerCompat.from(c).cancelAll() } catch (_: Exception) {}
    }

    /** Cancel any VISTARO notification still sitting in the tray. */
    fun clearShown(c: Context) {
        // Only cancels NOTIFY_ID; reset() clears all of the app's notifications instead.
        try { NotificationManagerCompat.from(c).cancel(NOTIFY_ID) } catch (_: Exception) {}
    }

    private fun createChannel(c: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Each channel is created only when missing, so later calls leave existing channels
            // untouched.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        "VISTARO updates",
                        NotificationManager.IMPORTANCE_DEFAULT
                    ).apply {
                        description =
                            "Approvals, join requests, contest news, offers and messages from VISTARO"
                    }
                )
            }
            if (nm.getNotificationChannel(CHANNEL_POSTS) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_POSTS,
                        "New posts",
                        NotificationManager.IMPORTANCE_DEFAULT
                    ).apply {
                        description = "New posts from people you follow and from communities you joined"
                    }
                )
            }
        }
    }

    /** Best navigation target for a notification ref. Returns a small route
     *  string MainActivity understands. Community, contest, offer and post refs
     *  with an id jump straight to that screen; everything else opens the
     *  notifications list. */
    fun routeFor(refType: String?, refId: Long): String = when {
        // A refId of 0 or below falls through to the notifications list.
        refType == "community" && refId > 0L -> "community/$refId"
        refType == "contest" && refId > 0L -> "contest/$refId"
        // A promotional offer — open the offer directly.
        refType == "offer" && refId > 0L -> "offer/$refId"
        // A post — open the post details (deep link).
        refType == "post" && refId > 0L -> "post/$refId"
        // Promotion-related — show the user's promoter card.
        refType == "promoter" || refType == "promotion" -> "promoter"
        else -> "notifications"
    }

    /** Show the phone notification for a poll that has new items. */
    fun show(c: Context, poll: NotificationPoll) {
        if (poll.items.isEmpty()) return
        // Returning here still lets the worker save the seen marker, so these items are never
        // shown later once the permission is granted.
        if (!systemAllows(c) || needsPermission(c)) return
        createChannel(c)
        val top = poll.items.first()
        // A newCount of 0 or 1 counts as single and uses the top item's own title and body.
        val single = poll.newCount <= 1
        // A null newPosts counts as 0. For example, newCount 3 and newPosts 3 means all posts and
        // the posts channel; newPosts 2 means the general channel.
        val allPosts = poll.newCount > 0 && (poll.newPosts ?: 0) == poll.newCount

        val title = when {
            single -> top.title
            allPosts -> "New posts on VISTARO"
            else -> "VISTARO"
        }
        val body = when {
            // A null body shows as empty text.
            single -> top.body ?: ""
            allPosts -> "${poll.newCount} new posts from people and communities you follow"
            else -> "${poll.newCount} new notifications"
        }

        // Single notification → deep-link straight to its target.
        // Multiple → open the notifications list.
        val route = if (single) routeFor(top.refType, top.refId) else "notifications"

        val intent = Intent(c, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking another
            // copy. NEW_TASK is needed because this is started from outside an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_ROUTE, route)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each show replaces
        // the route extra. FLAG_IMMUTABLE is required on Android 12 and later.
        val pending = PendingIntent.getActivity(
            c, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // "Posts" (new-content) notifications go to their own channel so
        // they can be muted without affecting action alerts.
        val notification = NotificationCompat.Builder(c, if (allPosts) CHANNEL_POSTS else CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_vistaro) // monochrome glyph; tinted below
            .setColor(0xFF7A0A16.toInt())             // notification accent colour
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .apply {
                if (single) setStyle(NotificationCompat.BigTextStyle().bigText(body))
                else {
                    val inbox = NotificationCompat.InboxStyle()
                    // One line per item in poll.items, which can differ from newCount.
                    poll.items.forEach { inbox.addLine(it.title) }
                    inbox.setSummaryText(body)
                    setStyle(inbox)
                }
            }
            .build()
        try {
            // Always using NOTIFY_ID means a new notification replaces the previous one instead of
            // adding another.
            NotificationManagerCompat.from(c).notify(NOTIFY_ID, notification)
        } catch (_: SecurityException) { /* permission revoked; harmless */ }
    }
}
