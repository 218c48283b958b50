/*
 * Turns a captured screen bitmap into a smaller Base64 WebP screenshot. A scale comes from
 * configuration or display density and is clamped to a fixed range. Each dimension is scaled and
 * rounded up. Large sources can get an intermediate size of at most twice the target. Encoding
 * draws into a temporary bitmap that is always recycled.
 */
package com.brimelio.android.replay.internal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.brimelio.android.internal.webpBase64
import kotlin.math.ceil
import kotlin.math.max

internal const val MIN_SCREENSHOT_SCALE = 0.1f
internal const val MAX_SCREENSHOT_SCALE = 1f

/**
 * Intermediate size for a two-step downscale of large captures.
 *
 * Returns null when the source is at most twice the target in both
 * dimensions; otherwise each dimension is capped at twice the target.
 */
internal fun twoStageCopySize(
    sourceWidth: Int,
    sourceHeight: Int,
    targetWidth: Int,
    targetHeight: Int,
): Pair<Int, Int>? =
    if (sourceWidth > targetWidth * 2 || sourceHeight > targetHeight * 2) {
        // Example: source 3000x1000 with target 1000x800 gives 2000x1000, since the height never
        // exceeds its source.
        minOf(sourceWidth, targetWidth * 2) to minOf(sourceHeight, targetHeight * 2)
    } else {
        null
    }

/**
 * Draws this bitmap onto a new bitmap of the target size through a
 * bilinear-filtered Canvas. The new bitmap is recycled if drawing fails.
 */
internal fun Bitmap.downscaleFiltered(targetWidth: Int, targetHeight: Int): Bitmap {
    // Bitmap.getConfig can return null, so ARGB_8888 is used then.
    val scaled = Bitmap.createBitmap(targetWidth, targetHeight, config ?: Bitmap.Config.ARGB_8888)
    try {
        Canvas(scaled).drawBitmap(
            this,
            Rect(0, 0, width, height),
            Rect(0, 0, targetWidth, targetHeight),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        return scaled
    } catch (e: Throwable) {
        // The caller never receives this bitmap, so it is freed here before the error propagates.
        scaled.recycle()
        throw e
    }
}

/**
 * Downscales this bitmap with [downscaleFiltered] and encodes the result as
 * Base64 WebP. The intermediate bitmap is always recycled.
 */
internal fun Bitmap.downscaledWebpBase64(targetWidth: Int, targetHeight: Int, quality: Int): String {
    val downscaled = downscaleFiltered(targetWidth, targetHeight)
    try {
        return downscaled.webpBase64(quality)
    } finally {
        // Runs even when encoding throws, and it recycles only the temporary copy, not the
        // receiver.
        downscaled.recycle()
    }
}

/**
 * Uses the configured scale, or else the inverse of a finite positive density,
 * or else [MAX_SCREENSHOT_SCALE], clamped to the allowed screenshot-scale range.
 */
internal fun resolveScreenshotScale(configured: Float?, density: Float): Float {
    // Example: with no configured value and density 2.75, the scale is about 0.364. Configured
    // values of 0 or 5 clamp to 0.1 or 1.
    val candidate = configured ?: if (density.isFinite() && density > 0f) {
        1f / density
    } else {
        MAX_SCREENSHOT_SCALE
    }
    return candidate.coerceIn(MIN_SCREENSHOT_SCALE, MAX_SCREENSHOT_SCALE)
}

/** Converts a dimension and scale factor to the encoded screenshot size. */
internal fun scaledScreenshotDimension(size: Int, scale: Float): Int =
    max(1, ceil(size * scale - 0.001f).toInt())
