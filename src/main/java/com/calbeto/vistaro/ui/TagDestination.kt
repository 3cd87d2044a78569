/*
 * Renders the tag screen for the entry's tag argument, popping the back stack from its first
 * callback and opening post/{id} for a reported post id.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.search.TagScreen

internal class TagDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or tag key yields an empty string.
        val t = entry.arguments?.getString("tag") ?: ""
        TagScreen(t, { navController.popBackStack() }, { pid -> navController.navigate("post/$pid") })
    }
}
