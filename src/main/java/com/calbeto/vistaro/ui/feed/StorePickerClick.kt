/*
 * Wraps one store and a callback as a no-argument click action that passes that store.
 */
package com.calbeto.vistaro.ui.feed

import com.calbeto.vistaro.data.model.Store

internal class StorePickerClick(
    private val onPick: (Store) -> Unit,
    private val s: Store,
) : () -> Unit {
    override fun invoke() = onPick(s)
}
