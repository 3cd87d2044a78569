/*
 * Renders the offer form to create an offer in the community named by the entry's "cid" argument,
 * with the offer id fixed at 0. A successful save swaps the form for the saved offer's detail
 * route.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.offers.NewOfferScreen

class NewOfferWithCidDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        NewOfferScreen(
            communityId = entry.arguments?.getLong("cid") ?: 0L,
            offerId = 0L,
            onBack = { navController.popBackStack() },
            onSaved = { offerId ->
                // Replace the form with the detail screen of the saved offer
                navController.popBackStack()
                navController.navigate("offer/$offerId")
            }
        )
    }
}
