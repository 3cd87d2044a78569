package com.calbeto.vistaro.ui.feed

import com.calbeto.vistaro.data.model.Store

/**
 * Turns a list index into whatever the key function returns for the store at that index.
 */
class StorePickerItemKey(
    private val key: (Store) -> Any?,
    private val items: List<Store>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
