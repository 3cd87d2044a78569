/*
 * Callback that forwards each text it receives to shareText on the held context.
 */
package com.calbeto.vistaro.ui.community

import android.content.Context
import com.calbeto.vistaro.util.shareText

class PostsPaneSharePostTextCallback(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(text: String) {
        context.shareText(text)
    }

}
