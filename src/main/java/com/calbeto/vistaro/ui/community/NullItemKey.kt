/*
 * A function object that returns null for whatever item it receives.
 */
package com.calbeto.vistaro.ui.community

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
