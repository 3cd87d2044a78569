/*
 * Turns a key function on items into a lookup by list index.
 */
package com.calbeto.vistaro.ui.feed

private class OfferItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
