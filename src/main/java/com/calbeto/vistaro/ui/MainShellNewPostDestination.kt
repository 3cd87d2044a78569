/*
 * Shows the new-post editor for the community id carried in the back-stack entry; leaving the
 * screen pops the back stack.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.feed.NewPostScreen

internal class MainShellNewPostDestination(
    private val navController: NavHostController,
) {
    private val goBack: () -> Unit = { navController.popBackStack() }

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Missing arguments give 0L, the same id the feed sends through "newpost/0".
        val cid = entry.arguments?.getLong("cid") ?: 0L
        NewPostScreen(
            communityId = cid,
            onBack = goBack,
        )
    }
}
