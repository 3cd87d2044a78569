package com.calbeto.vistaro.ui.feed

import com.calbeto.vistaro.data.model.Store

/**
 * Turns a list index into the content type of the store at that index; an out-of-range index
 * throws.
 */
class StorePickerItemContentType(
    private val contentType: (Store) -> Any?,
    private val items: List<Store>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
