/*
 * Shows the main feed and maps each of its events to a route on the shared controller; for
 * example, post id 42 becomes "post/42". Featured items go to mainShellOpenFeatured, which
 * receives both the controller and the URI handler.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.feed.FeedScreen

internal class MainShellFeedDestination(
    private val navController: NavHostController,
    private val uriHandler: UriHandler,
) {
    /**
     * Route builders kept as fields are created once per destination instance rather than on every
     * composition.
     */
    private val openPost: (Long) -> Unit = { pid -> navController.navigate("post/$pid") }
    private val openProfile: (Long) -> Unit = { uid -> navController.navigate("profile/$uid") }
    private val openOffer: (Long) -> Unit = { oid -> navController.navigate("offer/$oid") }
    private val openNewPost: (Long) -> Unit = { cid -> navController.navigate("newpost/$cid") }

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        FeedScreen(
            onOpenPost = openPost,
            onOpenProfile = openProfile,
            onNewPost = { openNewPost(0L) },
            onNewTextPost = { navController.navigate("newtext/0") },
            onOpenCommunity = { id -> navController.navigate("community/$id") },
            onOpenFeatured = { f -> mainShellOpenFeatured(navController, uriHandler, f) },
            onOpenOffer = openOffer,
            onOpenNotifications = { navController.navigate("notifications") },
            onSearch = { navController.navigate("search") },
        )
    }
}
