/*
 * Turns a navigation back-stack entry into the community screen. It reads the community id
 * argument and hands the screen callbacks that pop the shared NavHostController or push route
 * strings built from ids the screen supplies.
 */
package com.calbeto.vistaro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbeto.vistaro.ui.community.CommunityScreen

internal class CommunityDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A null arguments bundle yields 0L, and Bundle.getLong also returns 0 for an absent key,
        // so a route without an id opens community 0.
        val id = entry.arguments?.getLong("id") ?: 0L
        // Only onBack pops; every other callback pushes a new entry, so onManage(7) navigates to
        // community/7/manage on top of this screen.
        CommunityScreen(
            communityId = id,
            onBack = { navController.popBackStack() },
            onOpenPost = { postId -> navController.navigate("post/$postId") },
            onOpenProfile = { uid -> navController.navigate("profile/$uid") },
            onOpenContest = { cid -> navController.navigate("contest/$cid") },
            onManage = { cid -> navController.navigate("community/$cid/manage") },
            onOpenFollowers = { cid -> navController.navigate("community/$cid/followers") },
            onNewPost = { cid -> navController.navigate("newpost/$cid") },
            onNewTextPost = { cid -> navController.navigate("newtext/$cid") },
            onNewContest = { cid -> navController.navigate("newcontest/$cid") },
            onOpenOffer = { oid -> navController.navigate("offer/$oid") },
            onNewOffer = { cid -> navController.navigate("newoffer/$cid") },
        )
    }
}
