/*
 * Binds the offers route to OffersScreen. It reads no arguments and only turns the screen's
 * actions into route pushes on the NavHostController.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.offers.OffersScreen

internal class OffersDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // Each callback adds to the back stack: opening offer 12 navigates to offer/12,
                // while search carries no id.
                OffersScreen(
                    onOpenOffer = { id -> navController.navigate("offer/$id") },
                    onNewOffer = { cid -> navController.navigate("newoffer/$cid") },
                    onSearch = { navController.navigate("search") },
                )
    }
}
