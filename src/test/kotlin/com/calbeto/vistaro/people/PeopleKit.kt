package com.calbeto.vistaro.people

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.calbeto.vistaro.FreshApp
import com.calbeto.vistaro.notify.PhoneNotifier
import com.calbeto.vistaro.stubs.Form
import com.calbeto.vistaro.stubs.UserRec
import com.google.gson.JsonParser

/** Screen steps shared by the profile, people, notification and search tests. */
fun ComposeTestRule.seen(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) = try { waitUntil(10_000) { seen(text, substring) } } catch (e: Throwable) { dump("waiting for $text"); throw e }

fun ComposeTestRule.waitGone(text: String) = waitUntil(10_000) { !seen(text) }

fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    waitFor(text, substring)
    onAllNodesWithText(text, substring = substring).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}

/** Replaces the text of the field labelled [label] (the last one: a dialog's field before the screen's). */
fun ComposeTestRule.type(label: String, text: String) {
    val m = hasSetTextAction() and hasText(label)
    waitUntil(10_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(m).let { it[it.fetchSemanticsNodes().size - 1] }.apply { runCatching { performScrollTo() } }.performTextReplacement(text)
}

/** Taps the last button showing [text]: a dialog's button rather than the screen's under it. */
fun ComposeTestRule.tapLast(text: String) {
    val m = hasClickAction() and hasText(text)
    waitUntil(10_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(m).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
}

/** A small real PNG, as a phone's gallery would hand over. */
fun png(w: Int = 40, h: Int = 30): ByteArray = java.io.ByteArrayOutputStream().also {
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()

/** A button or row showing [text] is on screen. */
fun ComposeTestRule.hasButton(text: String) = onAllNodes(hasClickAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** Scrolls the screen's list or grid until [text] is composed. */
fun ComposeTestRule.scrollTo(text: String) {
    try {
        waitUntil(10_000) { runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess }
    } catch (e: Throwable) { dump("scrolling to $text"); throw e }
    waitFor(text)
}

/** The two round icons at the top of the feed, left of the search pill: 0 = bell, 1 = my profile. */
fun ComposeTestRule.tapFeedIcon(index: Int) {
    waitFor("Search people, communities, contests or an ID", substring = true)
    val pillTop = onAllNodesWithText("Search people", substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().first().boundsInRoot.top
    val icons = onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.boundsInRoot.width > 0 && it.boundsInRoot.bottom <= pillTop }.sortedBy { it.boundsInRoot.left }
    val id = icons[index].id
    onNode(SemanticsMatcher("node $id") { it.id == id }).performClick()
}

/** Taps the first button or row that shows [text], once it is there. */
fun ComposeTestRule.tapClickable(text: String, substring: Boolean = false) {
    val m = hasClickAction() and hasText(text, substring)
    try { waitUntil(10_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { dump("tapping $text"); throw e }
    onAllNodes(m).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}

/** Sets profile fields through the server's own rule, as the user would in the app. */
fun FreshApp.profile(userId: Long, json: String): UserRec = synchronized(state) {
    state.users.getValue(userId).also { state.updateMe(it, Form(JsonParser.parseString(json).asJsonObject)) }
}

/** A phone that was already asked about alerts: the first-run question stays away. */
fun FreshApp.asked() = PhoneNotifier.markAsked(context)

fun FreshApp.user(id: Long): UserRec = synchronized(state) { state.users.getValue(id) }

/** Prints the texts and buttons on screen, to see why a wait failed. */
fun ComposeTestRule.dump(tag: String) {
    println("---- $tag")
    onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach {
        val t = it.config.getOrNull(SemanticsProperties.Text)?.joinToString { a -> a.text }
        val c = it.config.getOrNull(SemanticsActions.OnClick) != null
        if (t != null || c) println("  ${it.boundsInRoot} click=$c $t")
    }
}
