/*
 * Binds the feed tabs to the view model's current tab and forwards each selection to selectTab.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.runtime.Composable

@Composable
internal fun FeedTabsItem(vm: FeedViewModel) {
    FeedTabs(vm.tab, { vm.selectTab(it) })
}
