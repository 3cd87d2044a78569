/*
 * Renders a single post chosen by the back-stack entry's id argument and turns the screen's
 * profile and community callbacks into route navigations on the shared controller.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.feed.PostScreen

internal class PostRouteContent(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing arguments bundle or a missing id key both yield a post id of 0.
        val id = entry.arguments?.getLong("id") ?: 0L
        PostScreen(
            postId = id,
            onBack = { navController.popBackStack() },
            onOpenProfile = { navController.navigate("profile/$it") },
            onOpenCommunity = { navController.navigate("community/$it") }
        )
    }
}
