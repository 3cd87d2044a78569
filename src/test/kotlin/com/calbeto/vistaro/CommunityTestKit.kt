package com.calbeto.vistaro

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.calbeto.vistaro.notify.PhoneNotifier
import com.calbeto.vistaro.stubs.Form
import com.calbeto.vistaro.stubs.State
import com.calbeto.vistaro.stubs.UserRec
import com.calbeto.vistaro.stubs.createCommunity
import com.calbeto.vistaro.stubs.join

/** Server-side set-up for the community tests: what other people do, through the server's own rules. */
fun FreshApp.user(mobile: String, name: String): UserRec = register(mobile, "$name@example.com").user.id.let { synchronized(state) { state.users.getValue(it) } }

/** Signed in on a phone where the first-run question about phone alerts was already answered. */
fun FreshApp.me(mobile: String): UserRec {
    PhoneNotifier.markAsked(context)
    return signedIn(mobile).user.id.let { synchronized(state) { state.users.getValue(it) } }
}

fun FreshApp.community(owner: UserRec, name: String, join: String = "open", visibility: String = "public"): Long =
    synchronized(state) {
        state.createCommunity(owner, Form(null, mapOf("name" to name, "owner_type" to "individual", "category" to "electronics",
            "join_mode" to join, "post_visibility" to visibility)), null).community.id
    }

fun FreshApp.joins(u: UserRec, communityId: Long) { synchronized(state) { state.join(u, communityId, null) } }

fun <T> FreshApp.server(block: State.() -> T): T = synchronized(state) { state.block() }

/** Waits for [condition] (e.g. on the server's state) while the app's main thread keeps handling replies. */
fun ComposeTestRule.waitTill(timeout: Long = 5_000, condition: () -> Boolean) = waitUntil(timeout) { waitForIdle(); condition() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 30_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitGone(text: String, substring: Boolean = false, timeout: Long = 30_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

/** Runs a node's click action, for a button that a snackbar or the + button may cover where a touch would land. */
fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

/** Scrolls the node into view when it sits in a scrolling container. */
fun SemanticsNodeInteraction.show(): SemanticsNodeInteraction = apply { try { performScrollTo() } catch (_: AssertionError) {} }

/** Prints every screen node, when a tap finds nothing to tap. */
fun ComposeTestRule.dump() {
    mainClock.autoAdvance = false
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { println(it.printTree()) }
}

private fun SemanticsNode.printTree(indent: String = ""): String =
    indent + config.toString().take(200) + "\n" + children.joinToString("") { it.printTree("$indent  ") }

private val vertical = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

/** Scrolls the screen's vertical list to the node with [text] and returns it. */
fun ComposeTestRule.scrollTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitUntil(10_000) {
        try { onAllNodes(vertical)[0].performScrollToNode(hasText(text, substring)); true } catch (_: AssertionError) { false }
    }
    return onNodeWithText(text, substring)
}

/**
 * Waits until exactly one node, not a text field, shows [text] (a closing menu may still hold another; a field may
 * still hold what was typed) and it is enabled, then taps it.
 */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    val target = hasText(text, substring) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)
    try { waitUntil(10_000) { onAllNodes(target).fetchSemanticsNodes().singleOrNull()?.let { isEnabled().matches(it) } == true } }
    catch (e: Throwable) { dump(); throw e }
    // A node in a vertical list is first scrolled into view there, then in its own (e.g. chip) row.
    var list = onNode(target).fetchSemanticsNode().parent
    while (list != null && SemanticsProperties.VerticalScrollAxisRange !in list.config) list = list.parent
    list?.let { l -> onAllNodes(SemanticsMatcher("list") { it.id == l.id })[0].performScrollToNode(target) }
    onNode(target).show().performClick()
}
