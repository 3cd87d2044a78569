package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.community.CommunityManageScreen

internal class CommunityManageDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing id key or absent arguments both give 0, so CommunityManageScreen receives 0
        // rather than null.
        val id = entry.arguments?.getLong("id") ?: 0L
        CommunityManageScreen(
            communityId = id,
            onBack = { navController.popBackStack() },
            onOpenProfile = { uid -> navController.navigate("profile/$uid") },
            onOpenContest = { cid -> navController.navigate("contest/$cid") },
            onNewContest = { cid -> navController.navigate("newcontest/$cid") },
        )
    }
}
