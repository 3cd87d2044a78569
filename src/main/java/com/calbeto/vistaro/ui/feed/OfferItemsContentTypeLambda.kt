/*
 * Turns a content-type function on items into a lookup by list index.
 */
package com.calbeto.vistaro.ui.feed

private class OfferItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
