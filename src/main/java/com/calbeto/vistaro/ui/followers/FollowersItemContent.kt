/*
 * Builds one follower row for a lazy list by index. A tap opens that person's profile, and the
 * follow button starts an optimistic toggle in the view model.
 */
package com.calbeto.vistaro.ui.followers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Content of one follower row in the followers list.
 */
internal class FollowersItemContent(
    private val items: List<FollowerItem>,
    private val onOpenProfile: (Long) -> Unit,
    private val vm: FollowersViewModel,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must fall within items; an out-of-range index throws.
        val u = items[index]
        FollowerRow(
            item = u,
            onClick = { onOpenProfile(u.id) },
            onFollow = { vm.toggleFollow(u) },
        )
    }
}
