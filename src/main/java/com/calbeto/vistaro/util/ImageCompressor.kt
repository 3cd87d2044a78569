package com.calbeto.vistaro.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/** Turns a picked image into a JPEG file in the cache, scaled and compressed for upload. Blocking. */
object ImageCompressor {

    /**
     * Scales the image at [uri] so its longest edge is at most [maxEdge] pixels, then lowers the JPEG
     * quality until it fits in [targetKb] (or the lowest quality is reached). Throws when it can't be read.
     */
    fun compress(context: Context, uri: Uri, maxEdge: Int = 1600, targetKb: Int = 500): File {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri) ?: throw IOException("Cannot open $uri"))
            .use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IOException("Cannot decode $uri")
        val scale = maxEdge.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded, (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1), true,
            )
        } else decoded
        var quality = 90
        val out = ByteArrayOutputStream()
        while (true) {
            out.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= targetKb * 1024 || quality <= 30) break
            quality -= 10
        }
        val file = File.createTempFile("upload_", ".jpg", context.cacheDir)
        file.writeBytes(out.toByteArray())
        return file
    }
}
