/*
 * Button label whose text depends on the view model's postsLoading flag.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class PostsPaneLoadMoreLabel(
    private val vm: CommunityViewModel,
) {
    @Composable
    fun RowScope.Content() {
        // Shows "Loading..." while posts load, otherwise the show-more prompt.
        Text(if (vm.postsLoading) "Loading..." else "Show more posts")
    }

}
