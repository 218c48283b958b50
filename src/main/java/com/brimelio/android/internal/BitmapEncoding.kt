package com.brimelio.android.internal

import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Encodes this bitmap as lossy WebP at [quality], in Base64 without line breaks. */
internal fun Bitmap.webpBase64(quality: Int): String {
    val output = ByteArrayOutputStream()
    @Suppress("DEPRECATION")
    val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
    check(compress(format, quality, output)) { "the bitmap could not be encoded as WebP" }
    return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}
