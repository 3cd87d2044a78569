package com.calbeto.vistaro

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.Shadows.shadowOf

/** Waits (bounded) until [text] is on screen. */
fun ComposeTestRule.waitFor(text: String, ms: Long = 30_000) =
    waitUntil(ms) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits (bounded) until [text] has left the screen. */
fun ComposeTestRule.waitGone(text: String, ms: Long = 30_000) =
    waitUntil(ms) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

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
