package com.calbeto.vistaro.ui.feed

/**
 * Gives every item a null content type, whatever the item is.
 */
object StorePickerItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
