/*
 * Function object that ignores its argument and always returns null.
 */
package com.calbeto.vistaro.ui.feed

private object PostItemsDefaultLambda : ((Any?) -> Nothing?) {
    override fun invoke(post: Any?) = null
}
