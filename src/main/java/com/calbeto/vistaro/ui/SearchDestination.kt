/*
 * Renders the search screen for a navigation entry, popping the back stack on its first callback
 * and turning each reported profile, community, contest or tag into a route.
 */
package com.calbeto.vistaro.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.search.SearchScreen

internal class SearchDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SearchScreen(
            { navController.popBackStack() },
            { userId -> navController.navigate("profile/$userId") },
            { communityId -> navController.navigate("community/$communityId") },
            { contestId -> navController.navigate("contest/$contestId") },
            { tag -> navController.navigate("tag/${Uri.encode(tag)}") }
        )
    }
}
