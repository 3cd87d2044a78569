/*
 * Renders the community list for a navigation entry, turning a community id it reports into a
 * community/{id} route and its other callback into the search route.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.community.CommunityListScreen

internal class CommunityListDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CommunityListScreen(
            { cid -> navController.navigate("community/$cid") },
            { navController.navigate("search") }
        )
    }
}
