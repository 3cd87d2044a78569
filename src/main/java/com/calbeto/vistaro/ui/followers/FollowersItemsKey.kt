/*
 * Maps a list index to that item's key through the given key lambda.
 */
package com.calbeto.vistaro.ui.followers

internal class FollowersItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
