/*
 * Turns a per-post key function into an index-based lookup over the given post list.
 */
package com.calbeto.vistaro.ui.community

import com.calbeto.vistaro.data.model.Post

private class ItemKeyAt(
    private val key: (Post) -> Any,
    private val items: List<Post>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
