/*
 * Renders a user profile chosen by the back-stack entry's id argument and maps each screen action
 * to a navigation route: opening posts, editing the profile, and the promoter, business and
 * new-community screens.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.profile.ProfileScreen

internal class ProfileRouteContent(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Without an arguments bundle, or without an id key in it, the user id becomes 0.
        val id = entry.arguments?.getLong("id") ?: 0L
        ProfileScreen(
            userId = id,
            onBack = { navController.popBackStack() },
            onOpenPost = { navController.navigate("post/$it") },
            onEdit = { navController.navigate("editprofile") },
            onOpenPromoter = { navController.navigate("promoter") },
            onOpenBusiness = { navController.navigate("business") },
            onNewCommunity = { navController.navigate("newcommunity") }
        )
    }
}
