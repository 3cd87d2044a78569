/*
 * Adapts a per-item content-type lambda to the index-based form a lazy list asks for.
 */
package com.calbeto.vistaro.ui.followers

internal class FollowersItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
