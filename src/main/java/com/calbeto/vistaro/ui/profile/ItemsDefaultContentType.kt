/*
 * Ignores its argument and always returns null as the content type.
 */
package com.calbeto.vistaro.ui.profile

private class ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
