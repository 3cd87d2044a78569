/*
 * Renders the feed screen's scrolling list inside a Box scope. The composable creates a LazyColumn
 * bound to the caller's list state, then hands the list's scope to a plain builder that adds items
 * in a fixed order. The builder reads the view model's featured, offer, post and loading values,
 * so items appear or vanish as those values change. The chooser and reportPost states are passed
 * through unchanged to the child items.
 */
package com.calbeto.vistaro.ui.feed

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbeto.vistaro.data.model.Featured
import com.calbeto.vistaro.data.model.Me
import com.calbeto.vistaro.data.model.Post

@Composable
internal fun BoxScope.FeedPullToRefreshContent(
    listState: LazyListState,
    me: Me?,
    vm: FeedViewModel,
    onOpenCommunity: (Long) -> Unit,
    onOpenFeatured: (Featured) -> Unit,
    onOpenOffer: (Long) -> Unit,
    context: Context,
    onOpenPost: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
    chooser: MutableState<Boolean>,
    reportPost: MutableState<Post?>,
) {
    // The top and bottom gaps are content padding, so they scroll with the items instead of
    // staying fixed at the list's edges.
    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp)) { lazyListContent(this, vm, me, onOpenCommunity, chooser, onOpenFeatured, onOpenOffer, context, onOpenPost, onOpenProfile, reportPost) }
}

// Header, optional featured row, offers, empty state, posts and the loading-more footer.
private fun lazyListContent(
    lazyColumn: LazyListScope,
    vm: FeedViewModel,
    me: Me?,
    onOpenCommunity: (Long) -> Unit,
    chooser: MutableState<Boolean>,
    onOpenFeatured: (Featured) -> Unit,
    onOpenOffer: (Long) -> Unit,
    context: Context,
    onOpenPost: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
    reportPost: MutableState<Post?>,
) {
    lazyColumn.item { FeedStoriesItem(me = me, vm = vm, onOpenCommunity = onOpenCommunity, chooser = chooser) }
    lazyColumn.item { FeedTabsItem(vm = vm) }
    // The featured row is added only when the view model's featured collection has at least one
    // entry.
    if (!vm.featured.isEmpty()) {
        lazyColumn.item { FeaturedItem(vm = vm, onOpenFeatured = onOpenFeatured) }
    }
    // Offers come before posts, and the "offer-" prefix keeps their keys distinct from post keys
    // that share the same id value.
    lazyColumn.items(vm.offers, key = { "offer-" + it.id }) { offer -> OfferItem(offer = offer, onOpenOffer = onOpenOffer) }
        // All three conditions must hold, so an empty list during the first load or a refresh
        // shows no empty message. For example, loadedOnce false hides the message.
        if (vm.posts.isEmpty() && vm.loadedOnce && !vm.refreshing) {
            lazyColumn.item { FeedEmptyItem(vm = vm, chooser = chooser) }
        }
    // Posts are keyed by id, so item state follows a post when the list changes. Ids must not
    // repeat, since Compose requires distinct keys in a lazy list.
    lazyColumn.items(vm.posts, key = { it.id }) { post -> PostItem(post = post, vm = vm, context = context, onOpenPost = onOpenPost, onOpenProfile = onOpenProfile, onOpenCommunity = onOpenCommunity, reportPost = reportPost) }
        // The spinner footer sits below every post and shows only while vm.loadingMore is true.
        if (vm.loadingMore) {
            lazyColumn.item { Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        }

}
