/*
 * Runs the Offers screens end to end with DealsCase helpers (person, server, launch, tap, type,
 * waitFor, shown) against the fake server, on a tall screen. Each test seeds users, communities
 * and offers inside a server block, launches the app, moves through it by taps, and then checks
 * both what is shown and the server's offers map. The tests cover tab filtering, the detail view
 * and removal, the create form's validation, editing, paging, and what members and demoted admins
 * may do.
 */
package com.calbeto.vistaro

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.calbeto.vistaro.stubs.addOfficialOffer
import com.calbeto.vistaro.stubs.memberAction
import com.calbeto.vistaro.util.Dates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Offers: the tabs, one offer, making, changing and removing an offer (jobs 47 to 51). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class OffersTest : DealsCase() {

    @Test fun tabsSortTheOffers() {
        val me = person("9800000001", "asha", signedIn = true)
        val ravi = person("9800000002", "ravi")
        server {
            val mine = community(me, "Asha Deals")
            offer(me, mine, "Phone at a low price")
            offer(me, mine, "Festival sale soon", start = today().plusDays(2))
            // A two-day offer made inside daysAway(-10) has ended by today.
            daysAway(-10) { offer(me, mine, "Last week's deal", days = 2) }
            offer(ravi, community(ravi, "Ravi Shop"), "Ravi members deal")
            addOfficialOffer("Official Vistaro deal", 99.0, 199.0, 5)
        }
        launch()
        tap("Offers")
        // The first tab shows only what is running and visible to me: my current offer and the
        // official one.
        waitFor("Phone at a low price")
        waitFor("Official Vistaro deal")
        assertFalse(shown("Festival sale soon") || shown("Last week's deal") || shown("Ravi members deal"))
        tap("Coming soon")
        waitFor("Festival sale soon")
        assertFalse(shown("Phone at a low price"))
        tap("Official")
        waitFor("Official Vistaro deal")
        assertFalse(shown("Phone at a low price"))
        // My offers lists all three of mine whatever their dates, and no official offer.
        tap("My offers")
        listOf("Phone at a low price", "Festival sale soon", "Last week's deal").forEach { waitFor(it) }
        assertFalse(shown("Official Vistaro deal"))
        tap("Ended")
        waitFor("Last week's deal")
        assertFalse(shown("Phone at a low price") || shown("Festival sale soon"))
        // Tabs only filter the list; all five offers are still on the server.
        assertEquals(5, server { offers.size })
    }

    @Test fun viewAnOfferThenRemoveIt() {
        val me = person("9800000001", "asha", signedIn = true)
        server {
            // An old price written with a comma still parses, since the detail below shows
            // ₹41,999; the 7 is the number of days the offer runs.
            offer(me, community(me, "Asha Deals"), "Vivo T5 Pro", 7, null, "price" to "32999", "old_price" to "41,999",
                "claim" to "Show this at the counter", "link_url" to "https://shop.example/vivo", "description" to "Only this week")
        }
        launch()
        tap("Offers")
        tap("Vivo T5 Pro")
        waitFor("How to get this offer")
        // Saving is 41999 − 32999 = 9000, and 9000 / 41999 ≈ 21.4%, which is shown as 21% OFF.
        listOf("₹32,999", "₹41,999", "You save ₹9,000", "21% OFF", "Show this at the counter", "Only this week",
            "⏳ 7 days left", "Asha Deals", "Only members of this community see this offer.").forEach { waitFor(it) }
        tap("Open the offer link")
        // The link opens through an activity started with the URL as its data, which the shadow
        // records.
        assertEquals("https://shop.example/vivo", shadowOf(activity()).nextStartedActivity.dataString)

        tap("Remove offer")
        // Confirms the removal in the dialog.
        tap("Remove")
        waitFor("Offers on Vistaro")
        waitFor("No offer is running right now")
        assertTrue(server { offers.isEmpty() })
    }

    @Test fun makeAnOfferWithAPictureThatStartsLater() {
        val me = person("9800000001", "asha", signedIn = true)
        val meena = person("9800000003", "meena")
        // Meena is a member of my community, so she should be told about the new offer.
        server { joins(meena, community(me, "Asha Deals")) }
        launch()
        tap("Offers")
        tap("+ Make an offer")
        waitFor("New offer")
        tap("Add a picture (optional)")
        pickPicture()
        waitFor("Choose another picture")
        type("Title *", "Vivo T5 Pro at just 32,999")
        // "Rs 32,999" is stored as 32999.0.
        type("Price", "Rs 32,999")
        type("Old price", "41,999")
        type("What the member does", "Show the offer on the phone")
        tap("15 days")
        // The first switch moves the start to tomorrow, as the "Starts:" line confirms.
        rule.onAllNodes(isToggleable())[0].performClick()
        // 86_400_000 ms is one day after today's UTC midnight.
        val tomorrow = Dates.todayUtcMidnight() + 86_400_000L
        waitFor("Starts: ${Dates.pretty(tomorrow)}")
        tap("Publish the offer")

        waitFor("Starts tomorrow")
        listOf("Vivo T5 Pro at just 32,999", "₹32,999", "₹41,999", "Show the offer on the phone").forEach { waitFor(it) }
        server {
            val o = offers.values.single()
            assertEquals(today().plusDays(1), o.start)
            // Fifteen days counted from tomorrow, inclusive, end on today + 15.
            assertEquals(today().plusDays(15), o.end)
            assertEquals(32999.0, o.price)
            assertEquals(41999.0, o.oldPrice)
            assertEquals(320, media.getValue(o.image!!).width)
            // The member gets an "offer" notification pointing at this offer's id.
            assertTrue(notificationsOf(meena.id).any { it.kind == "offer" && it.refId == o.id })
        }
    }

    @Test fun theFormSaysWhatIsWrongThenPublishesWithoutAPicture() {
        val me = person("9800000001", "asha", signedIn = true)
        val meena = person("9800000003", "meena")
        server { joins(meena, community(me, "Asha Deals")) }
        launch()
        tap("Offers")
        tap("+ Make an offer")
        // A two-letter title is refused with an example message, and nothing is sent.
        type("Title *", "TV")
        tap("Publish the offer")
        waitFor("Please give the offer a title, for example \"Vivo T5 Pro at just 32,999\".")
        type("Title *", "Smart TV week")
        type("Price", "45000")
        type("Old price", "40000")
        tap("Publish the offer")
        // An old price below the offer price is refused.
        waitFor("The old price must be higher than the offer price.")
        // Clearing the old price removes that error; 0 days is refused next.
        type("Old price", "")
        type("Number of days", "0")
        tap("Publish the offer")
        waitFor("Please say for how many days the offer runs.")
        type("Link (optional)", "shop.example/tv")
        type("Number of days", "10")
        tap("Publish the offer")
        waitFor("The link must start with https://")
        assertTrue(server { offers.isEmpty() })

        type("Link (optional)", "")
        // The second switch is turned over; the checks below show the offer starts today and Meena
        // gets no notification.
        rule.onAllNodes(isToggleable())[1].performClick()
        tap("Publish the offer")
        waitFor("⏳ 10 days left")
        waitFor("Smart TV week")
        server {
            val o = offers.values.single()
            assertEquals(today(), o.start)
            // Ten days starting today, inclusive, end on today + 9, one day earlier than the count
            // starting tomorrow above.
            assertEquals(today().plusDays(9), o.end)
            assertEquals(45000.0, o.price)
            assertNull(o.oldPrice)
            assertNull(o.image)
            assertTrue(notificationsOf(meena.id).isEmpty())
        }
    }

    @Test fun changeAnOfferRunItLongerAndChangeItsPicture() {
        val me = person("9800000001", "asha", signedIn = true)
        // Seeded to run 3 days, with a price and a picture.
        val id = server { offer(me, community(me, "Asha Deals"), "Old TV deal", 3, null, "price" to "45000", image = png()).id }
        launch()
        tap("Offers")
        tap("Old TV deal")
        tap("Edit")
        waitFor("Change the offer")
        // The form opens filled in with the stored price.
        waitFor("45000")
        type("Title *", "New TV deal")
        type("Number of days", "20")
        // Drops the current picture, which brings back the add-picture button.
        tap("Leave it without a picture")
        waitFor("Add a picture (optional)")
        tap("Save the changes")
        waitFor("⏳ 20 days left")
        waitFor("New TV deal")
        server {
            val o = offers.getValue(id)
            assertEquals("New TV deal", o.title)
            // Twenty days from today end on today + 19.
            assertEquals(today().plusDays(19), o.end)
            assertNull(o.image)
        }

        tap("Edit")
        waitFor("Change the offer")
        tap("Add a picture (optional)")
        pickPicture()
        waitFor("Choose another picture")
        tap("Save the changes")
        // No on-screen text confirms the upload, so this polls the server until the image is set.
        waitForServer { offers.getValue(id).image != null }
        waitFor("⏳ 20 days left")
        // Changing only the picture leaves the end date as it was.
        server { assertEquals(today().plusDays(19), offers.getValue(id).end) }
    }

    @Test fun anOfferThatFailedToLoadIsStillTheOneChanged() {
        val me = person("9800000001", "asha", signedIn = true)
        val id = server { offer(me, community(me, "Asha Deals"), "Old TV deal", 3).id }
        launch()
        tap("Offers")
        tap("Old TV deal")
        waitFor("Edit")
        // The port is kept, so the server comes back at the address the app already uses.
        val port = TestServer.server.port
        TestServer.server.stop()
        try {
            tap("Edit")
            // Loading the edit form fails while the server is down.
            waitFor("No connection", substring = true)
        } finally {
            // Restarted in finally, so a failed wait does not leave the server down for the steps
            // that follow.
            TestServer.server.start(port)
        }
        type("Title *", "New TV deal")
        tap("Save the changes")
        // Saving from the form that failed to load still updates the same offer id; no second
        // offer is made.
        waitForServer { offers.getValue(id).title == "New TV deal" }
        assertEquals(1, server { offers.size })
    }

    @Test fun aFirstPageThatFitsTheScreenLoadsOnToTheLastOffer() {
        val me = person("9800000001", "asha", signedIn = true)
        server {
            // Five offers in pages of two make three pages; on the tall screen the first page does
            // not fill the list, so the rest must load without any scrolling.
            pageSize = 2
            val mine = community(me, "Asha Deals")
            (1..5).forEach { offer(me, mine, "Deal number $it") }
        }
        launch()
        tap("Offers")
        (1..5).forEach { waitFor("Deal number $it") }
    }

    @Test fun membersSeeTheOfferButCannotManageIt() {
        val owner = person("9800000002", "ravi")
        val me = person("9800000001", "asha", signedIn = true)
        server {
            val c = community(owner, "Ravi Shop")
            joins(me, c)
            offer(owner, c, "Ravi members deal")
        }
        launch()
        tap("Offers")
        waitFor("Ravi members deal")
        // A plain member gets neither the My offers tab nor the button to make an offer.
        assertFalse(shown("My offers") || shown("+ Make an offer"))
        tap("Ravi members deal")
        waitFor("Only members of this community see this offer.")
        assertFalse(shown("Edit") || shown("Remove offer"))
    }

    @Test fun anAdminWhoLostTheRoleSeesTheServersAnswer() {
        val owner = person("9800000002", "ravi")
        val me = person("9800000001", "asha", signedIn = true)
        val c = server { community(owner, "Ravi Shop").also { joins(me, it); memberAction(owner, it.id, me.id, "make_admin") } }
        launch()
        tap("Offers")
        tap("+ Make an offer")
        type("Title *", "Weekend deal")
        // The role is taken away after the form is open and before publishing, so only the server
        // can refuse.
        server { memberAction(owner, c.id, me.id, "remove_admin") }
        tap("Publish the offer")
        // The server's refusal is shown with the community's name.
        waitFor("Only the admins of Ravi Shop can do this.")
        assertTrue(server { offers.isEmpty() })
    }
}
