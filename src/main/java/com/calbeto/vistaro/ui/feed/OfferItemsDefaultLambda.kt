/*
 * Function object that ignores its argument and always returns null.
 */
package com.calbeto.vistaro.ui.feed

private object OfferItemsDefaultLambda : ((Any?) -> Nothing?) {
    override fun invoke(offer: Any?) = null
}
