/*
 * Estimates how much of an image region is covered by dark marks while ignoring ruled grid lines.
 * measure samples the caller's packed-RGB pixel reader onto a bounded grid and derives a dark
 * threshold from the background brightness. It then masks grid-line rows and columns and returns
 * the ink ratio with a marked flag.
 */
package ai.evlalio.teacher

import kotlin.math.max
import kotlin.math.min

object SheetInk {
    data class Measurement(val ratio: Double, val marked: Boolean)

    fun measure(width: Int, height: Int, pixel: (Int, Int) -> Int): Measurement {
        if (width < 8 || height < 6) return Measurement(0.0, false)
        /**
         * Sampling is capped at 256 by 96 points using nearest-neighbour scaling, so with width
         * 512, sample x 10 reads pixel 20.
         */
        val w = min(width, 256)
        val h = min(height, 96)
        val light = IntArray(w * h)
        val histogram = IntArray(256)
        for (y in 0 until h) for (x in 0 until w) {
            val c = pixel(x * width / w, y * height / h)
            // The luma weights sum to 256, so the shift keeps each value in 0..255 for the
            // histogram index.
            val value = (((c shr 16) and 255) * 77 +
                ((c shr 8) and 255) * 150 +
                (c and 255) * 29) shr 8
            light[y * w + x] = value
            histogram[value]++
        }
        // Background brightness: the level at which 90% of the samples are covered.
        var seen = 0
        var background = 255
        for (i in histogram.indices) {
            seen += histogram[i]
            if (seen >= light.size * 0.9) {
                background = i
                break
            }
        }
        /**
         * A background of 200 gives 144, while a background of 50 gives 36, which is raised to 45.
         */
        val threshold = (background * 0.72).toInt().coerceIn(45, 180)
        // Mostly dark rows and columns are grid lines; they and their neighbours are left out.
        val rowLine = BooleanArray(h)
        val colLine = BooleanArray(w)
        for (y in 0 until h) {
            var dark = 0
            for (x in 0 until w) if (light[y * w + x] < threshold) dark++
            if (dark > w * 0.65) for (ny in max(0, y - 1)..min(h - 1, y + 1)) rowLine[ny] = true
        }
        for (x in 0 until w) {
            var dark = 0
            for (y in 0 until h) if (light[y * w + x] < threshold) dark++
            if (dark > h * 0.65) for (nx in max(0, x - 1)..min(w - 1, x + 1)) colLine[nx] = true
        }
        var sampled = 0
        var ink = 0
        for (y in 0 until h) for (x in 0 until w) {
            if (rowLine[y] || colLine[x]) continue
            sampled++
            if (light[y * w + x] < threshold) ink++
        }
        val ratio = if (sampled == 0) 0.0 else ink.toDouble() / sampled
        /**
         * A region counts as marked only with at least 8 ink samples and 0.8% coverage.
         */
        return Measurement(ratio, ink >= 8 && ratio >= 0.008)
    }
}
