package com.calbeto.vistaro.ui.feed

import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Reading unread.value here recomposes the badge on each count change; zero or negative hides it
 * entirely.
 */
@Composable
internal fun FeedBadge(unread: State<Int>) {
    // badge only when there's something unread
    if (unread.value > 0) Badge { FeedBadgeText(unread) }
}
