/*
 * A function object that maps every item, null included, to null.
 */
package com.calbeto.vistaro.ui.community

object CommunityManageNullKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Nothing? = null
}
