/*
 * Renders the text post composer with the community id from the entry's arguments, popping the
 * back stack from its callback.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calbeto.vistaro.ui.feed.NewTextPostScreen

internal class NewTextPostDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Uses 0 when the entry has no arguments bundle; Bundle.getLong also returns 0 when the
        // cid key is absent.
        val cid = entry.arguments?.getLong("cid") ?: 0L
        NewTextPostScreen(cid, { navController.popBackStack() })
    }
}
