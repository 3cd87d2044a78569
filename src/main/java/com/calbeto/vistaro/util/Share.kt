/*
 * Builds a plain-text ACTION_SEND intent and starts it through a chooser; FLAG_ACTIVITY_NEW_TASK
 * lets a non-activity Context start it.
 */
package com.calbeto.vistaro.util

import android.content.Context
import android.content.Intent

/** Opens the system share sheet with [text]. */
fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
