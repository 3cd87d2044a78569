package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.contest.NewContestScreen

internal class NewContestDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val id = entry.arguments?.getLong("cid") ?: 0L
        // onCreated pops this form before pushing the new contest, so Back from the contest skips
        // the form and returns to the screen beneath it.
        NewContestScreen(
            communityId = id,
            onBack = { navController.popBackStack() },
            onCreated = { newId ->
                navController.popBackStack()
                navController.navigate("contest/$newId")
            },
        )
    }
}
