package com.calbeto.vistaro.util

import com.calbeto.vistaro.data.Graph

/** Public links to app pages, in the /vistaro/{kind}/{id} form that MainActivity opens. */
object Links {
    private const val BASE = "https://shop.example/vistaro"

    fun community(id: Long) = "$BASE/c/$id"
    fun contest(id: Long) = "$BASE/k/$id"
    fun promotion(id: Long) = "$BASE/promo/$id"

    /** [text] followed by the app's download link. */
    fun withDownload(text: String) = "$text\n\nGet the app: ${Graph.downloadUrl}"
}
