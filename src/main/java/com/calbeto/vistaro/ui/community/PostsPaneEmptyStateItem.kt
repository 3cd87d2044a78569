package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.ui.common.EmptyState

class PostsPaneEmptyStateItem(
    private val community: Community,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Posts visible to members only are hidden from users who aren't
        // active members, so show the restriction instead of an empty feed.
        val isMembersOnly = community.postVisibility == "members" &&
            community.myStatus != "active"
        // The lock shows only for an exact "members" visibility with any status other than
        // "active"; every other case falls to the no-posts message.
        if (isMembersOnly) {
            EmptyState(
                icon = "🔒",
                title = "Members only",
                subtitle = "Join this community to see its posts.",
            )
        } else {
            EmptyState(
                icon = "📸",
                title = "No posts yet",
                subtitle = "Be the first to share a purchase from this shop!",
            )
        }
    }

}
