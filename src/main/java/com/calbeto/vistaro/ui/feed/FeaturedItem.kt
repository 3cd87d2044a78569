/*
 * Renders the view model's featured entries as a row, passing each tapped entry to onOpenFeatured.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.runtime.Composable
import com.calbeto.vistaro.data.model.Featured

@Composable
internal fun FeaturedItem(vm: FeedViewModel, onOpenFeatured: (Featured) -> Unit) {
    FeaturedRow(vm.featured.toList(), onOpenFeatured)
}
