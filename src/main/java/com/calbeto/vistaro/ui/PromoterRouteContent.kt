/*
 * Shows the promoter screen and maps its actions to routes: back pops the stack, while new
 * promotions and contests push their own destinations.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.promoter.PromoterScreen

internal class PromoterRouteContent(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) = PromoterScreen(
        onBack = { navController.popBackStack() },
        onNewPromotion = { navController.navigate("newpromotion") },
        onOpenContest = { id -> navController.navigate("contest/$id") }
    )
}
