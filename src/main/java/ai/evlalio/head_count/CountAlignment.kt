/*
 * Cuts an aligned 112x112 RGB sample out of a YUV camera frame using three detected points. A
 * least-squares similarity transform (rotation, uniform scale, translation) maps the target
 * coordinates onto the points. It is rejected when degenerate or poorly fitting, and otherwise
 * drives per-pixel sampling, with rawPoint undoing the frame rotation.
 */
package ai.evlalio.head_count

object CountAlignment {
    /**
     * Target x,y pairs in the 112-pixel output space; only the first three pairs are read.
     */
    private val target = doubleArrayOf(
        38.2946, 51.6963, 73.5318, 51.5014, 56.0252, 71.7366, 41.5493, 92.3655,
        70.7299, 92.2041
    )

    fun tensor(bytes: ByteArray, width: Int, height: Int, rotation: Int, points: DoubleArray): FloatArray? {
        if (points.size != 6 || points.any { it.isInfinite() || it.isNaN() }) return null
        var targetX = 0.0; var targetY = 0.0; var sourceX = 0.0; var sourceY = 0.0
        for (index in 0 until 3) {
            targetX += target[index * 2]; targetY += target[index * 2 + 1]
            sourceX += points[index * 2]; sourceY += points[index * 2 + 1]
        }
        targetX /= 3.0; targetY /= 3.0; sourceX /= 3.0; sourceY /= 3.0
        var denominator = 0.0; var ca = 0.0; var cb = 0.0
        for (index in 0 until 3) {
            val tx = target[index * 2] - targetX; val ty = target[index * 2 + 1] - targetY
            val sx = points[index * 2] - sourceX; val sy = points[index * 2 + 1] - sourceY
            denominator += tx * tx + ty * ty; ca += tx * sx + ty * sy; cb += tx * sy - ty * sx
        }
        // a and b form the matrix [a -b; b a]; if the points equal the targets, ca equals
        // denominator and cb is 0, giving a = 1, b = 0.
        val a = ca / denominator; val b = cb / denominator
        val scale = a * a + b * b
        // scale is the squared scale factor, so below 0.01 means the points span under a tenth of
        // the target size.
        if (scale < 0.01) return null
        var error = 0.0
        for (index in 0 until 3) {
            val tx = target[index * 2] - targetX; val ty = target[index * 2 + 1] - targetY
            val px = sourceX + a * tx - b * ty - points[index * 2]
            val py = sourceY + b * tx + a * ty - points[index * 2 + 1]
            error += px * px + py * py
        }
        // Dividing the summed squared residual by 3 and by scale gives a mean in output pixels, so
        // above 49 means an RMS misfit over 7 pixels.
        if (error / (3.0 * scale) > 49.0) return null
        return FloatArray(3 * 112 * 112).also { samples ->
            val plane = width * height
            for (row in 0 until 112) for (column in 0 until 112) {
                val x = sourceX + a * (column - targetX) - b * (row - targetY)
                val y = sourceY + b * (column - targetX) + a * (row - targetY)
                val (rawX, rawY) = rawPoint(x, y, width, height, rotation)
                val sourceColumn = rawX.toInt(); val sourceRow = rawY.toInt()
                // Output pixels that land outside the frame are skipped and stay 0.
                if (sourceColumn !in 0 until width || sourceRow !in 0 until height) continue
                val yy = bytes[sourceRow * width + sourceColumn].toInt().and(255) - 16
                // Chroma follows the luma plane as interleaved V,U pairs at half resolution, as in
                // NV21.
                val chroma = plane + sourceRow / 2 * width + sourceColumn / 2 * 2
                val vv = bytes[chroma].toInt().and(255) - 128
                val uu = bytes[chroma + 1].toInt().and(255) - 128
                val offset = row * 112 + column
                // Integer limited-range YUV to RGB, stored as planar R, G and B blocks of 12544
                // values.
                samples[offset] = ((298 * yy + 409 * vv + 128) shr 8).coerceIn(0, 255).toFloat()
                samples[12544 + offset] = ((298 * yy - 100 * uu - 208 * vv + 128) shr 8).coerceIn(0, 255).toFloat()
                samples[25088 + offset] = ((298 * yy + 516 * uu + 128) shr 8).coerceIn(0, 255).toFloat()
            }
        }
    }

    fun rawPoint(x: Double, y: Double, width: Int, height: Int, rotation: Int): Pair<Double, Double> = when (rotation) {
        0 -> x to y
        // With width 640 and height 480, point (10, 20) maps to raw (20, 469).
        90 -> y to (height - 1 - x)
        180 -> (width - 1 - x) to (height - 1 - y)
        270 -> (width - 1 - y) to x
        else -> error("Invalid rotation")
    }
}
