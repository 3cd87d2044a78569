/*
 * Renders the followers list's empty placeholder as a lazy-list item, choosing one of two fixed
 * messages by whether the list shows the viewer's own followers.
 */
package com.calbeto.vistaro.ui.followers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calbeto.vistaro.ui.common.EmptyState

internal class FollowersEmptyItem(private val ofMe: Boolean) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // When false, the list is a community's members, so the text speaks of joining rather than
        // following.
        if (ofMe) {
            EmptyState(
                emoji = "👋",
                title = "No followers yet",
                subtitle = "When people follow you they appear here. Post often and share your profile link to get followers.",
            )
        } else {
            EmptyState(emoji = "👥", title = "No followers yet", subtitle = "People who join this community appear here.")
        }
    }
}
