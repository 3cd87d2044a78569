/*
 * Shows one offer's details for the entry's "id" argument and turns its callbacks into navigation:
 * back pops the stack, edit opens "editoffer/{id}", and a community link opens "community/{id}".
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.offers.OfferScreen

class OfferDetailDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // When the entry has no arguments bundle, the offer id is 0.
        OfferScreen(
            offerId = entry.arguments?.getLong("id") ?: 0L,
            onBack = { navController.popBackStack() },
            onEdit = { id -> navController.navigate("editoffer/$id") },
            onOpenCommunity = { communityId -> navController.navigate("community/$communityId") },
        )
    }
}
