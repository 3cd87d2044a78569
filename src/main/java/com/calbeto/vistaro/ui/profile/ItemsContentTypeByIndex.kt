/*
 * Turns a per-post content-type function into one called with a list index.
 */
package com.calbeto.vistaro.ui.profile

import com.calbeto.vistaro.data.model.Post

private class ItemsContentTypeByIndex(
    private val contentType: (Post) -> Any?,
    private val items: List<Post>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
