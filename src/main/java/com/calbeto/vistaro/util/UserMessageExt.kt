package com.calbeto.vistaro.util

/** The extension form of [userMessage]. */
fun Throwable.userMessage(): String = userMessage(this)
