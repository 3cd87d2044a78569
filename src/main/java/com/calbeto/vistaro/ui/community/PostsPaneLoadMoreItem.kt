/*
 * Lazy list item showing a full-width outlined button that calls loadPosts(reset = false) on the
 * view model, with its label from PostsPaneLoadMoreLabel.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PostsPaneLoadMoreItem(
    private val vm: CommunityViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Remembering the click lambda on vm keeps the same instance across recompositions until
        // the view model itself changes.
        OutlinedButton(
            onClick = remember(vm) { { vm.loadPosts(reset = false) } },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) {
            with(PostsPaneLoadMoreLabel(vm)) { Content() }
        }
    }

}
