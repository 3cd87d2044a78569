/*
 * Renders the community creation screen for a navigation entry and maps its three callbacks to
 * navigation calls.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.community.CreateCommunityScreen

internal class CreateCommunityDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The first and third callbacks both pop the back stack; the second pushes the business
        // route on top of this screen.
        CreateCommunityScreen(
            { navController.popBackStack() },
            { navController.navigate("business") },
            { navController.popBackStack() }
        )
    }
}
