/*
 * Content-type function that returns null for every item, whatever it is given.
 */
package com.calbeto.vistaro.ui.community

object PostsPaneDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

}
