/*
 * Shows the followers list, opening "profile/<uid>" when a follower is picked and the "search"
 * route from its search action.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.followers.FollowersScreen

internal class MainShellFollowersDestination(
    private val navController: NavHostController,
) {
    /**
     * Held as a field so the same lambda instance reaches FollowersScreen on every composition.
     */
    private val openProfile: (Long) -> Unit = { uid -> navController.navigate("profile/$uid") }

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        FollowersScreen(
            onOpenProfile = openProfile,
            onSearch = { navController.navigate("search") },
        )
    }
}
