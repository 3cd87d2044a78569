/*
 * Shows the stars screen, turning a selected post id into the "post/<pid>" route and a selected
 * user id into "profile/<uid>" on the shared controller.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.stars.StarsScreen

internal class MainShellStarsDestination(
    private val navController: NavHostController,
) {
    /**
     * Both callbacks are built once per destination instance and reused across compositions.
     */
    private val openPost: (Long) -> Unit = { pid -> navController.navigate("post/$pid") }
    private val openProfile: (Long) -> Unit = { uid -> navController.navigate("profile/$uid") }

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        StarsScreen(
            onOpenPost = openPost,
            onOpenProfile = openProfile,
        )
    }
}
