/*
 * Renders a promotion landing page chosen by the entry's id argument and routes its community and
 * contest actions through the shared controller.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.promoter.PromoLandingScreen

internal class PromoLandingRouteContent(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val id = entry.arguments?.getLong("id") ?: 0L
        PromoLandingScreen(
            promotionId = id,
            onBack = { navController.popBackStack() },
            onOpenCommunity = { navController.navigate("community/$it") },
            onOpenContest = { cid, pid -> navController.navigate("contest/$cid?promo=$pid") }
        )
    }
}
