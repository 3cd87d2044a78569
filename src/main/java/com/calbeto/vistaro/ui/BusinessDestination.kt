/*
 * Renders the business screen for a navigation entry, wiring its first callback to pop the back
 * stack and its second to push the newcommunity route.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.community.BusinessScreen

internal class BusinessDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        BusinessScreen({ navController.popBackStack() }, { navController.navigate("newcommunity") })
    }
}
