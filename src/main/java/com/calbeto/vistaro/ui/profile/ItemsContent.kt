/*
 * Draws the post tile at a grid index and reports taps with that post's id.
 */
package com.calbeto.vistaro.ui.profile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.calbeto.vistaro.data.model.Post

private class ItemsContent(
    private val items: List<Post>,
    private val onOpenPost: (Long) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // items[index] throws if the index is outside the list.
        val post = items[index]
        ProfileTile(post, onClick = { onOpenPost(post.id) })
    }
}
