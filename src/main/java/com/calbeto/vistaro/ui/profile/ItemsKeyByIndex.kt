/*
 * Adapts a per-post key function so it can be called with a list index.
 */
package com.calbeto.vistaro.ui.profile

import com.calbeto.vistaro.data.model.Post

private class ItemsKeyByIndex(
    private val key: (Post) -> Any,
    private val items: List<Post>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
