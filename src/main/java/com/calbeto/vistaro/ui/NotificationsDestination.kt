/*
 * Renders the notifications screen for a navigation entry: its first callback pops the back stack,
 * and each notification passed to its second is handed to openNotification along with this
 * controller.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.notifications.NotificationsScreen

internal class NotificationsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        NotificationsScreen(
            { navController.popBackStack() },
            { n -> openNotification(navController, n) }
        )
    }
}
