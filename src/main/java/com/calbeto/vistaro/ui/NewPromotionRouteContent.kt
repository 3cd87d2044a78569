/*
 * Shows the new-promotion screen for a navigation destination; finishing and going back both pop
 * the controller's back stack, so either way the user returns to the screen that opened it.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.promoter.NewPromotionScreen

internal class NewPromotionRouteContent(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) = NewPromotionScreen(
        onBack = { navController.popBackStack() },
        onDone = { navController.popBackStack() }
    )
}
