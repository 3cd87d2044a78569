package com.calbeto.vistaro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.calbeto.vistaro.data.model.PrizeInput
import com.calbeto.vistaro.stubs.Form
import com.calbeto.vistaro.stubs.UserRec
import com.calbeto.vistaro.stubs.createOfficialContest
import com.calbeto.vistaro.stubs.decideCommunity
import com.calbeto.vistaro.stubs.join
import com.calbeto.vistaro.stubs.member
import com.calbeto.vistaro.stubs.memberAction
import com.calbeto.vistaro.stubs.saveBusiness
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Creating a community, managing it (settings, logo, members, promoters, frames, shareable contests) and the business profile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class CommunityManageTest {
    private lateinit var me: UserRec
    private lateinit var ann: UserRec
    private var corner = 0L

    /**
     * This block runs in rule order 0, before the compose rule at order 1, so the users and the
     * community exist when the first screen loads.
     */
    @get:Rule(order = 0) val app = FreshApp {
        me = me("9811111111")
        ann = user("9833333333", "ann")
        corner = community(me, "My Corner")
    }
    @get:Rule(order = 1) val rule = appComposeRule()

    /** The feed header's last round button (a person icon with no label) opens my profile. */
    private fun openMyProfile() {
        rule.waitForText("VISTARO")
        val brand = rule.onNodeWithText("VISTARO").fetchSemanticsNode().boundsInRoot
        val nodes = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // Keeps the clickable nodes whose top is above the bottom of the "VISTARO" text and whose
        // left edge is past its right edge, which are the header buttons to its right. maxBy then
        // takes the rightmost one and throws if none match.
        val i = nodes.indices.filter { nodes[it].boundsInRoot.top < brand.bottom && nodes[it].boundsInRoot.left > brand.right }
            .maxBy { nodes[it].boundsInRoot.left }
        // i indexes the first fetched list, so this relies on onAllNodes returning the same nodes
        // in the same order a second time.
        rule.onAllNodes(hasClickAction())[i].performClick()
    }

    private fun openManage() {
        rule.tap("Community")
        rule.tap("I manage")
        rule.tap("My Corner")
        // The Manage icon may not be composed yet after the tap, and onNodeWithContentDescription
        // fails at once on a missing node, so the test waits for the icon first.
        rule.waitTill { rule.onAllNodes(hasContentDescription("Manage")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Manage").performClick()
        rule.waitForText("Manage community")
    }

    /** Answers the photo picker the screen started with a small PNG. */
    private fun pickPicture() {
        val file = File(app.context.cacheDir, "pick.png")
        // A small blank 64 by 48 picture, written fresh so each pick has a readable file.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file)
        val activity = shadowOf(rule.activity)
        // peek waits without consuming the started request. The next line takes it, so
        // receiveResult can answer that same intent with RESULT_OK and the file's Uri.
        rule.waitTill { activity.peekNextStartedActivityForResult() != null }
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun createACommunityThatWaitsForApproval() {
        // With auto-approval off, the new community stays pending, which the assertions and the
        // waiting banner rely on.
        app.server { autoApprove = false }
        openMyProfile()
        rule.scrollTo("New community").performClick()
        rule.waitForText("This community is for")
        rule.tap("Choose a logo (optional)")
        pickPicture()
        rule.waitForText("Choose another logo")
        rule.onNodeWithText("Community name").performTextInput("Bhiwadi TV Buyers")
        rule.tap("Mobiles & electronics")
        rule.tap("Ask to join")
        rule.tap("Members only")
        rule.tap("Send for approval")
        rule.waitGone("This community is for")
        val c = app.server { communities.values.single { it.name == "Bhiwadi TV Buyers" } }
        // These are the expected codes for the taps above: no Business tap gives individual,
        // Mobiles & electronics gives electronics, Ask to join gives request, and Members only
        // gives members.
        assertEquals(listOf("pending", "individual", "electronics", "request", "members"),
            listOf(c.status, c.ownerType, c.category, c.joinMode, c.postVisibility))
        assertNotNull(c.logo)
        rule.tap("Back")
        rule.tap("Community")
        rule.tap("I manage")
        rule.tap("Bhiwadi TV Buyers")
        rule.waitForText("This community is waiting for approval", substring = true)
        // Approval is made on the server directly. Going back and reopening the community reloads
        // it, and Chat then shows that it is open.
        app.server { decideCommunity(c.id, true, null) }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.tap("Bhiwadi TV Buyers")
        rule.waitForText("Chat")
    }

    @Test fun businessCommunityNeedsTheShopDetails() {
        openMyProfile()
        rule.scrollTo("New community").performClick()
        rule.tap("Business")
        rule.onNodeWithText("Community name").performTextInput("Sharma Electronics Club")
        rule.tap("Send for approval")
        // The first send has no shop details and is refused with this message.
        rule.waitForText("Please enter the shop or business name.")
        rule.onNodeWithText("Shop or business name").performTextInput("Sharma Electronics")
        rule.onNodeWithText("Contact person").performTextInput("Raj Sharma")
        rule.onNodeWithText("Phone number").performTextInput("9876543210")
        rule.onNodeWithText("Full shop address").performTextInput("12 Main Road, Sector 4")
        rule.onNodeWithText("City").performTextInput("Bhiwadi")
        rule.tap("Send for approval")
        rule.waitGone("This community is for")
        val c = app.server { communities.values.single { it.name == "Sharma Electronics Club" } }
        assertEquals("business", c.ownerType)
        // The shop details end up on my user record's business, as well as making the community
        // business-owned.
        assertEquals("Sharma Electronics", app.server { users.getValue(me.id).business!!.name })
    }

    @Test fun settingsAndLogo() {
        openManage()
        rule.scrollTo("About (optional)").performTextInput("Gadgets and deals")
        rule.scrollTo("Request to join").performClick()
        rule.scrollTo("Members only").performClick()
        rule.scrollTo("Save settings").performClick()
        rule.waitForText("Saved.")
        val c = app.server { communities.getValue(corner) }
        // The settings reach the server as the same codes the create form uses, request and
        // members.
        assertEquals(listOf("Gadgets and deals", "request", "members"), listOf(c.description, c.joinMode, c.postVisibility))
        rule.scrollTo("Set cover photo").performClick()
        pickPicture()
        // The cover-photo button sets the community's logo, as the check below shows.
        rule.waitForText("Logo changed.")
        assertNotNull(app.server { communities.getValue(corner).logo })
    }

    @Test fun membersRequestsAndBans() {
        val ben = app.user("9844444444", "ben")
        val cal = app.user("9855555555", "cal")
        app.server { communities.getValue(corner).joinMode = "request" }
        // ann and cal join and are approved through the server, while ben's join only waits, so
        // the screen starts with one request.
        listOf(ann, cal).forEach { u -> app.server { join(u, corner, null); memberAction(me, corner, u.id, "approve") } }
        app.server { join(ben, corner, null) }
        openManage()
        // The ⋮ menus below are picked by index in list order: index 0 is ann's row and index 1 is
        // cal's.
        rule.scrollTo("@ann").assertExists()
        // ann: make admin, then remove as admin (only the owner sees these).
        rule.onAllNodesWithText("⋮")[0].performClick()
        rule.tap("Make admin")
        rule.waitForText("@ann · Admin")
        assertEquals("admin", app.server { member(corner, ann.id)!!.role })
        rule.onAllNodesWithText("⋮")[0].performClick()
        rule.tap("Remove as admin")
        rule.waitGone("@ann · Admin")
        // cal: ban, then unban from the Banned list.
        rule.onAllNodesWithText("⋮")[1].performClick()
        rule.tap("Ban")
        rule.waitGone("@cal")
        assertEquals("banned", app.server { member(corner, cal.id)!!.status })
        rule.scrollTo("Banned").performClick()
        rule.tap("Unban")
        rule.waitGone("@cal")
        // Unbanning deletes the membership row instead of making cal active again.
        assertNull(app.server { member(corner, cal.id) })
        // ben's request: approve.
        rule.scrollTo("Join requests (1)").performClick()
        rule.tap("Approve")
        rule.waitGone("@ben")
        assertEquals("active", app.server { member(corner, ben.id)!!.status })
        // ann: remove.
        rule.scrollTo("Members").performClick()
        rule.waitForText("@ben")
        // The test expects ann's menu to be the first, even with ben now listed.
        rule.onAllNodesWithText("⋮")[0].performClick()
        rule.tap("Remove member")
        rule.waitGone("@ann")
        assertNull(app.server { member(corner, ann.id) })
    }

    @Test fun promotersFramesAndShareableContests() {
        app.server {
            // The contest is shareable and runs from today to nine days on, and the wait below
            // checks that the manage screen lists it.
            createOfficialContest("Festive Stars", listOf(PrizeInput("Gift card", 0, 1)), today(), today().plusDays(9), shareable = true)
        }
        openManage()
        rule.waitForText("Festive Stars")
        // An unknown name is refused. The field is then cleared, because typing again would add to
        // "@nobody".
        rule.scrollTo("Promoter").performTextInput("@nobody")
        rule.tap("Add")
        rule.waitForText("No user with that name.")
        rule.scrollTo("Promoter").performTextClearance()
        rule.scrollTo("Promoter").performTextInput("@ann")
        rule.tap("Add")
        rule.waitForText("Added as a promoter of this community.")
        assertTrue(app.server { communityPromoters.any { it.communityId == corner && it.userId == ann.id } })
        // Tapping the promoter's row removes them, both on screen and on the server.
        rule.scrollTo("@ann").performClick()
        rule.waitGone("@ann")
        assertTrue(app.server { communityPromoters.none { it.communityId == corner } })

        rule.scrollTo("Profile frame name").performTextInput("Hi")
        rule.tap("Add wrapper on photo")
        // A name like "Hi" is refused with a message asking for the sentence first; the text
        // below, with {community} in it, is accepted.
        rule.waitForText("Please write the sentence first", substring = true)
        rule.scrollTo("Profile frame name").performTextClearance()
        rule.scrollTo("Profile frame name").performTextInput("Proud member of {community}")
        rule.scrollTo("Add wrapper on photo").click()
        // The test waits on the server's frames rather than on screen text, because the typed
        // frame text is already on screen in the input field.
        rule.waitTill { app.server { frames.any { it.communityId == corner } } }
        val frame = app.server { frames.single { it.communityId == corner } }
        // Once saved, the field is cleared and the frame is listed: tapping it deletes it.
        rule.tap("Proud member of {community}")
        rule.waitGone("Proud member of {community}")
        assertTrue(app.server { frames.none { it.id == frame.id } })
    }

    @Test fun businessProfileRegisterStatusAndEdit() {
        openMyProfile()
        rule.scrollTo("Business").performClick()
        rule.waitForText("Register your business")
        rule.onNodeWithText("Shop or business name").performTextInput("Sharma Electronics")
        rule.onNodeWithText("Contact person").performTextInput("Raj Sharma")
        rule.onNodeWithText("Phone number").performTextInput("9876543210")
        rule.onNodeWithText("Full shop address").performTextInput("12 Main Road, Sector 4")
        rule.onNodeWithText("City").performTextInput("Bhiwadi")
        rule.tap("Save business details")
        rule.waitForText("Your business details are saved.")
        rule.onNodeWithText("Registered").assertExists()
        assertEquals("Bhiwadi", app.server { users.getValue(me.id).business!!.city })
        rule.tap("Change business details")
        rule.onNodeWithText("Bhiwadi").performTextClearance()
        rule.onNodeWithText("City").performTextInput("Alwar")
        rule.tap("Save business details")
        // Waiting for the server's city first means the check doesn't rest on the saved message
        // from the first save.
        rule.waitTill { app.server { users.getValue(me.id).business!!.city } == "Alwar" }
        rule.waitForText("Your business details are saved.")
        rule.onNodeWithText("Alwar").assertExists()
    }

    @Test fun aCommunityOpenedFromTheBusinessScreenCounts() {
        app.server { saveBusiness(me, Form(null, mapOf("name" to "Sharma Electronics", "contact_name" to "Raj Sharma",
            "phone" to "9876543210", "address" to "12 Main Road, Sector 4", "city" to "Bhiwadi"))) }
        openMyProfile()
        rule.scrollTo("Business").performClick()
        // The test passes when, after a community is sent from this screen, "My business" and then
        // "1 of 3" appear in place of "0 of 3".
        rule.waitForText("0 of 3")
        rule.tap("Open a new community")
        rule.onNodeWithText("Community name").performTextInput("Sharma Electronics Club")
        rule.tap("Send for approval")
        rule.waitForText("My business")
        rule.waitForText("1 of 3")
    }

    @Test fun businessProfileAfterAFailedLoadAndARotation() {
        app.server { saveBusiness(me, Form(null, mapOf("name" to "Sharma Electronics", "contact_name" to "Raj Sharma",
            "phone" to "9876543210", "address" to "12 Main Road, Sector 4", "city" to "Bhiwadi"))) }
        openMyProfile()
        val business = rule.scrollTo("Business")
        // The port is kept so the server restarts where the app already points. The finally block
        // restarts it even when the wait fails, so later tests still have a server.
        val port = TestServer.server.port
        TestServer.server.stop()
        try {
            business.performClick()
            // The failed load shows text matching userMessage's message for a lost connection.
            rule.waitForText("No connection", substring = true)
        } finally {
            TestServer.server.start(port)
        }
        // Try again reloads the details now that the server is back.
        rule.tap("Try again")
        rule.tap("Change business details")
        rule.onNodeWithText("Bhiwadi").performTextClearance()
        rule.onNodeWithText("City").performTextInput("Alwar")
        // Recreating the activity checks that the unsaved city and the open edit form survive a
        // configuration change.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Alwar")
        rule.onNodeWithText("Save business details").assertExists()
    }

    @Test fun onlyTheOwnerChangesAdmins() {
        val cal = app.user("9855555555", "cal")
        val shop = app.community(ann, "Ann's Shop")
        listOf(me, cal).forEach { u -> app.server { join(u, shop, null); memberAction(ann, shop, u.id, "make_admin") } }
        rule.tap("Community")
        rule.tap("I manage")
        rule.tap("Ann's Shop")
        rule.waitTill { rule.onAllNodes(hasContentDescription("Manage")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Manage").performClick()
        rule.scrollTo("@cal · Admin")
        // I am an admin, not the owner: the menu offers no admin changes, and the server refuses to remove an admin.
        rule.onAllNodesWithText("⋮")[1].performClick()
        rule.waitForText("Remove member")
        assertTrue(rule.onAllNodesWithText("Remove as admin").fetchSemanticsNodes().isEmpty())
        rule.tap("Remove member")
        // The server's refusal names the community, and the assertion after it shows that cal is
        // still an admin.
        rule.waitForText("Only the owner of Ann's Shop can do this.")
        assertEquals("admin", app.server { member(shop, cal.id)!!.role })
    }

    @Test fun aTakenNameIsRefused() {
        openMyProfile()
        rule.scrollTo("New community").performClick()
        rule.waitForText("This community is for")
        rule.onNodeWithText("Community name").performTextInput("my corner")
        rule.tap("Send for approval")
        rule.waitForText("A community with this name already exists. Please choose another name.")
        // "my corner" differs from the seeded My Corner only in case, yet it is refused and no
        // second community is created.
        assertEquals(1, app.server { communities.size })
    }
}
