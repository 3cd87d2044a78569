package com.calbeto.vistaro.util

/** The extension form of [timeAgo]. */
fun String?.timeAgo(): String = timeAgo(this)
