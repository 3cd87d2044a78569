package com.calbeto.vistaro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.calbeto.vistaro.stubs.Form
import com.calbeto.vistaro.stubs.UserRec
import com.calbeto.vistaro.stubs.createCommunity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

fun ComposeTestRule.waitForDescription(text: String, ms: Long = 30_000) =
    waitUntil(ms) { onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

/** Launches the app and answers its first-run question about phone alerts with "Not now". */
fun ComposeTestRule.launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also {
        waitForText("Not now")
        onNodeWithText("Not now").performClick()
    }

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** The screen's lazy list scrolled until [text] shows; returns that node. */
fun ComposeTestRule.scrollListTo(text: String): SemanticsNodeInteraction {
    onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    return onNodeWithText(text)
}

fun ComposeTestRule.scrollListToDescription(text: String): SemanticsNodeInteraction {
    onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription(text))
    return onNodeWithContentDescription(text)
}

/** A small real PNG, as a phone's gallery would hold. */
fun pngBytes(w: Int = 64, h: Int = 48): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, (x * 4 shl 16) or (y * 5 shl 8) or 0x80)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

/** Another member, registered on the server; with [club] they own an approved community (no post limit). */
fun FreshApp.member(mobile: String, name: String, club: String? = null): UserRec {
    val id = register(mobile, "$name@example.com").user.id
    return synchronized(state) {
        val u = state.user(id)
        if (club != null) state.createCommunity(u, Form(null, mapOf("name" to club, "owner_type" to "individual")), null)
        u
    }
}

fun FreshApp.textPost(u: UserRec, body: String, communityId: Long? = null, frameId: Long? = null): Long =
    synchronized(state) { state.createTextPost(u, body, communityId, frameId).post.id }

fun FreshApp.photoPost(u: UserRec, caption: String, invoice: String, storeId: Long = 1, frameId: Long? = null): Long =
    synchronized(state) {
        state.createPhotoPost(u, pngBytes(), storeId, null, invoice, state.today().toString(), caption, null, frameId).post.id
    }

/** Taps the chip or tile holding [text] in a sideways row of a scrolling form, scrolling both ways first. */
fun ComposeTestRule.tapInRow(text: String) {
    waitForText(text, substring = true)
    onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange) and
        hasAnyDescendant(hasText(text, substring = true))).performScrollTo()
    onNode(hasText(text, substring = true) and hasClickAction()).performScrollTo().performClick()
}

/** Scrolls the form to the node showing [text] and taps it. */
fun ComposeTestRule.tapInForm(text: String) = onNodeWithText(text).performScrollTo().performClick()
