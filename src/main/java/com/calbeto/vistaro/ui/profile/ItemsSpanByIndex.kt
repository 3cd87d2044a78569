/*
 * Maps a grid index to a span by looking up the post at that index and passing it, with the span
 * scope, to the given function.
 */
package com.calbeto.vistaro.ui.profile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.calbeto.vistaro.data.model.Post

private class ItemsSpanByIndex(
    private val span: (LazyGridItemSpanScope, Post) -> GridItemSpan,
    private val items: List<Post>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope passes through unchanged, so the span function can still use it, for example to
     * read the line's maximum span.
     */
    override fun invoke(
        gridScope: LazyGridItemSpanScope,
        index: Int
    ) = span(gridScope, items[index])
}
