/*
 * Drives the contest, feed, stars and profile view models directly, without any UI, against the
 * FreshApp server, with per-request delays and page sizes set in app.server. signIn restores the
 * Graph session. settle pumps the Robolectric main looper, so that replies from network threads
 * reach the view models. Each test first sets up the server, then signs in, then starts loads and
 * checks the flags and items after settling.
 */
package com.calbeto.vistaro

import android.os.Looper
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.stubs.UserRec
import com.calbeto.vistaro.ui.contest.ContestListViewModel
import com.calbeto.vistaro.ui.contest.ContestTab
import com.calbeto.vistaro.ui.feed.FeedTab
import com.calbeto.vistaro.ui.feed.FeedViewModel
import com.calbeto.vistaro.ui.profile.ProfileViewModel
import com.calbeto.vistaro.ui.stars.StarsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules the paged lists rest on, through their view models on a slow network: a newer load wins over the one
 * it cancels, and a page is asked for once however often the end of the list is reached.
 */
@RunWith(RobolectricTestRunner::class)
class ListLoadsTest {
    /**
     * Set inside the FreshApp block, before each test body runs.
     */
    private lateinit var me: UserRec
    private lateinit var bob: UserRec

    @get:Rule val app = FreshApp {
        me = me("9811111111")
        bob = member("9822222222", "bob", club = "Bob Club")
    }

    private fun signIn() {
        // init must come before restore; restore suspends, so it runs in runBlocking.
        Graph.init(app.context)
        runBlocking { Graph.restore() }
    }

    /** Lets the replies that are due reach the view models on the main thread, for [ms] or until [done]. */
    private fun settle(ms: Long = 10_000, done: () -> Boolean = { false }) {
        // Bounded by wall-clock time; with the default done, the loop runs for the full ms.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !done()) {
            // idle runs everything queued on the main looper, and the sleep gives background
            // threads time to post their replies.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun aTabChosenWhileTheLastOneLoadsKeepsLoadingUntilItsOwnPage() {
        // The slow lambda gets the request line and returns a delay in ms: 3000 for contest and
        // feed list requests, 0 for everything else.
        app.server { slow = { if (it.startsWith("GET contests?") || it.startsWith("GET feed?")) 3000L else 0L } }
        signIn()
        val contests = ContestListViewModel()
        // selectTab right after reload makes a newer load that replaces the first one while that
        // one is still in flight; the feed gets the same treatment below.
        contests.reload()
        contests.selectTab(ContestTab.Upcoming)
        val feed = FeedViewModel()
        feed.refresh()
        feed.selectTab(FeedTab.Following)
        // At 500 ms both replies are still 2500 ms away, so each newer load must still show as
        // loading, and the cancelled load must not have cleared that flag.
        settle(500)
        assertTrue(contests.loading && !contests.loadedOnce)
        assertTrue(feed.refreshing && !feed.loadedOnce)
        settle { !contests.loading && !feed.refreshing }
        assertTrue(contests.loadedOnce && feed.loadedOnce)
    }

    @Test fun theStarsOfTheTabLastChosenStay() {
        val mine = app.textPost(me, "my post")
        val bobs = app.textPost(bob, "bob's post")
        app.server { giveStar(bob, mine); giveStar(me, bobs); slow = { if ("type=received" in it) 1500L else 0L } }
        signIn()
        val stars = StarsViewModel()
        stars.refresh()
        settle(500)
        // Switching tabs 500 ms in, while the slow received reply is pending, must decide which
        // list stays.
        stars.select(received = false)
        settle { stars.items.isNotEmpty() && !stars.loading }
        // Leaves time for the late received reply to arrive; it must not replace the chosen tab's
        // items.
        settle(2000)
        assertEquals(listOf(bobs), stars.items.map { it.postId })
    }

    @Test fun reachingTheEndTwiceBeforeAPageArrivesAsksForItOnce() {
        // Page size 2 splits the six posts, and the six givers, into three pages each.
        app.server { pageSize = 2 }
        // Reversed so that the expected order runs from the last post made to the first.
        val posts = (1..6).map { app.textPost(bob, "post $it") }.reversed()
        val mine = app.textPost(me, "my post")
        val givers = (1..6).map { app.user("98333333%02d".format(it), "giver$it") }
        app.server { givers.forEach { giveStar(it, mine) } }
        signIn()
        val profile = ProfileViewModel()
        profile.load(bob.id)
        settle { profile.posts.size == 2 }
        // Two calls before page two arrives must make a single request; a second request would put
        // duplicates into the list.
        profile.loadMore(); profile.loadMore()
        settle(1000)
        // After page two has arrived, this call asks for page three.
        profile.loadMore()
        settle { !profile.hasMore }
        assertEquals(posts, profile.posts.map { it.id })

        val stars = StarsViewModel()
        stars.refresh()
        settle { stars.items.size == 2 && !stars.loading }
        stars.loadMore(); stars.loadMore()
        settle(1000)
        stars.loadMore()
        settle { !stars.hasMore }
        assertEquals(6, stars.items.size)
        // Six items with six distinct givers means no page was fetched twice.
        assertEquals(givers.map { it.id }.toSet(), stars.items.map { it.user.id }.toSet())
    }
}
