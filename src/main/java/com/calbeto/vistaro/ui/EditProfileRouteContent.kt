/*
 * Shows the profile-editing screen for a navigation destination and wires its back action to pop
 * the shared NavHostController's back stack, returning to the screen that opened it.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.profile.EditProfileScreen

internal class EditProfileRouteContent(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) = EditProfileScreen(
        onBack = { navController.popBackStack() }
    )
}
