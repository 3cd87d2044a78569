/*
 * Shows one community's followers screen, taking the community id from the back-stack entry and
 * mapping back and profile events to navigation.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.followers.CommunityFollowersScreen

internal class MainShellCommunityFollowersDestination(
    private val navController: NavHostController,
) {
    private val goBack: () -> Unit = { navController.popBackStack() }
    private val openProfile: (Long) -> Unit = { uid -> navController.navigate("profile/$uid") }

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // With no arguments bundle the id falls back to 0L; Bundle.getLong also returns 0 when the
        // key is absent.
        val id = entry.arguments?.getLong("id") ?: 0L
        CommunityFollowersScreen(
            communityId = id,
            onBack = goBack,
            onOpenProfile = openProfile,
        )
    }
}
