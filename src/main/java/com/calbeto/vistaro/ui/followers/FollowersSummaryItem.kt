package com.calbeto.vistaro.ui.followers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Summary item at the top of the followers list; it sits inside the scroll
 * rather than in a pinned header.
 */
internal class FollowersSummaryItem(
    private val vm: FollowersViewModel,
    private val ofMe: Boolean,
) {
    /**
     * Reads vm.total and vm.selected.label on every invocation instead of capturing them at
     * construction.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) = Summary(vm.total, vm.selected.label, ofMe)
}
