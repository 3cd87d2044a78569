/*
 * Pairs each of six app sections with a route string, a display label and a filled Material icon.
 */
package com.calbeto.vistaro.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** App sections with their route, label and icon */
enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    /**
     * Entries keep declaration order, so Feed has ordinal 0 and comes first in entries; reordering
     * changes ordinals.
     */
    Feed("feed", "Feed", Icons.Filled.Home),
    Community("community", "Community", Icons.Filled.Groups),
    Offers("offers", "Offers", Icons.Filled.LocalOffer),
    Stars("stars", "Stars", Icons.Filled.Star),
    Contest("contest", "Contest", Icons.Filled.EmojiEvents),
    /**
     * Adding members to this enum requires a semicolon after this last constant.
     */
    Followers("followers", "Followers", Icons.Filled.PersonAdd)
}
