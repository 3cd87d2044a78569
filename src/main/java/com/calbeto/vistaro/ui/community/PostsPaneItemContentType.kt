/*
 * Maps a list index to contentType(items[index]); an out-of-range index throws.
 */
package com.calbeto.vistaro.ui.community

class PostsPaneItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
