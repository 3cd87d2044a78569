package com.calbeto.vistaro.util

import android.content.Context

/** The extension form of [shareText]. */
fun Context.shareText(text: String) = shareText(this, text)
