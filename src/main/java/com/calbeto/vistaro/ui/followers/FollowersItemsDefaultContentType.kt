/*
 * Default content type: every item maps to null, so all rows share one type.
 */
package com.calbeto.vistaro.ui.followers

internal object FollowersItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
