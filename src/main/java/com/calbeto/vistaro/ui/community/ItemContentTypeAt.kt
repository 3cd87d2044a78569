/*
 * Adapts a per-post content-type function into an index lookup over a fixed list of posts.
 */
package com.calbeto.vistaro.ui.community

import com.calbeto.vistaro.data.model.Post

private class ItemContentTypeAt(
    private val contentType: (Post) -> Any?,
    private val items: List<Post>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
