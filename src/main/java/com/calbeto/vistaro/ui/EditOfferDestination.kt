/*
 * Renders the offer form to edit an existing offer. The offer id comes from the back-stack entry's
 * "id" argument, and both cancel and save pop back to the previous screen.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.offers.NewOfferScreen

class EditOfferDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        NewOfferScreen(
            communityId = 0L,
            offerId = entry.arguments?.getLong("id") ?: 0L,
            onBack = { navController.popBackStack() },
            onSaved = { navController.popBackStack() }
        )
    }
}
