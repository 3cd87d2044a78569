/*
 * Binds the contest detail route to ContestScreen. It reads a contest id and a promo id from the
 * entry's arguments, and maps back, profile and community actions onto the NavHostController.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.contest.ContestScreen

internal class ContestDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val id = entry.arguments?.getLong("id") ?: 0L
        // Like id, promo becomes 0L both when arguments are null and when the key is absent.
        val promo = entry.arguments?.getLong("promo") ?: 0L
        ContestScreen(
            contestId = id,
            promoId = promo,
            onBack = { navController.popBackStack() },
            onOpenProfile = { uid -> navController.navigate("profile/$uid") },
            onOpenCommunity = { cid -> navController.navigate("community/$cid") },
        )
    }
}
