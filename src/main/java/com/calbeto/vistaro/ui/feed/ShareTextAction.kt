/*
 * Wraps the context's shareText extension as a function that takes the text to share.
 */
package com.calbeto.vistaro.ui.feed

import android.content.Context
import com.calbeto.vistaro.util.shareText

internal fun ShareTextAction(context: Context): (String) -> Unit = { context.shareText(it) }
