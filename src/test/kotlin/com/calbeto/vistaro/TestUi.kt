package com.calbeto.vistaro

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf

/*
 * The app's effects (LaunchedEffect, rememberCoroutineScope) run on a queued test dispatcher. With the
 * default unconfined one, a call that resumes on OkHttp's thread (Graph.restore at start) would go on to
 * compose the screen on that thread; queued, it waits for the main thread, as on a phone: whenever the main
 * looper runs dry, the effects that are due run there.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createAndroidComposeRule<MainActivity>(effectsOnTheMainThread())

@OptIn(ExperimentalTestApi::class)
fun emptyAppComposeRule() = createEmptyComposeRule(effectsOnTheMainThread())

private fun effectsOnTheMainThread() = StandardTestDispatcher().also { effects ->
    Looper.getMainLooper().queue.addIdleHandler { effects.scheduler.runCurrent(); true }
}

/**
 * The round icon buttons at the right of the feed's header, which carry no label: 0 is the profile,
 * 1 the notifications bell.
 */
fun ComposeTestRule.headerButton(fromRight: Int): SemanticsNodeInteraction {
    val nodes = onAllNodes(hasClickAction()).fetchSemanticsNodes()
    val top = nodes.minOf { it.boundsInRoot.top }
    val row = nodes.filter { it.boundsInRoot.top < top + 40 }.sortedByDescending { it.boundsInRoot.right }
    val id = row[fromRight].id
    return onNode(SemanticsMatcher("header button $fromRight") { it.id == id })
}

/** The user has allowed phone alerts in the system settings. */
fun FreshApp.allowAlerts() = shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
