/*
 * Shows the contest list and turns its events into navigation: a chosen contest id becomes the
 * route "contest/<id>", and search opens the "search" route.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.contest.ContestListScreen

internal class MainShellContestDestination(
    private val navController: NavHostController,
) {
    /**
     * Built once per destination, so each composition passes the same lambda.
     */
    private val openContest: (Long) -> Unit = { id -> navController.navigate("contest/$id") }

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ContestListScreen(
            onOpenContest = openContest,
            onSearch = { navController.navigate("search") },
        )
    }
}
