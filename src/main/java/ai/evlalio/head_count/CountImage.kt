/*
 * Wraps a YUV 4:2:0 frame, shrunk by nearest-neighbour sampling so its longer edge fits a limit,
 * and keeps the original size. scaleX and scaleY map coordinates in the shrunk frame back to the
 * original, and swap the axes for 90 or 270 rotation.
 */
package ai.evlalio.head_count

import kotlin.math.ceil

data class CountImage(
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
    val sourceWidth: Int,
    val sourceHeight: Int,
) {
    /**
     * For example, a 1920x1080 frame shrunk to 960x540 gives 2.0; with rotation 90 it uses the
     * heights instead, 1080/540 = 2.0.
     */
    fun scaleX(rotation: Int): Double {
        val rotated = rotation == 90 || rotation == 270
        return if (rotated) sourceHeight.toDouble() / height else sourceWidth.toDouble() / width
    }

    fun scaleY(rotation: Int): Double {
        val rotated = rotation == 90 || rotation == 270
        return if (rotated) sourceWidth.toDouble() / width else sourceHeight.toDouble() / height
    }

    companion object {
        // Downsamples a YUV 4:2:0 frame (luma plane followed by interleaved chroma pairs)
        // so that its longer edge is at most maxEdge.
        fun bounded(bytes: ByteArray, width: Int, height: Int, maxEdge: Int = 960): CountImage {
            require(width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0)
            require(bytes.size.toLong() == width.toLong() * height * 3 / 2 && maxEdge >= 2)
            val current = maxOf(width, height)
            // Already small enough, so the input array is wrapped without copying and both scales
            // come out 1.0.
            if (current <= maxEdge) return CountImage(bytes, width, height, width, height)
            // The divisor is rounded up so the output never exceeds maxEdge: 1280x720 with maxEdge
            // 960 gives divisor 2 and a 640x360 output.
            val divisor = ceil(current.toDouble() / maxEdge).toInt()
            // Rounded down to even and at least 2, so the half-size chroma grid stays whole.
            val outWidth = maxOf(2, width / divisor / 2 * 2)
            val outHeight = maxOf(2, height / divisor / 2 * 2)
            val result = ByteArray(outWidth * outHeight * 3 / 2)
            for (y in 0 until outHeight) {
                val sourceY = y * height / outHeight
                for (x in 0 until outWidth) {
                    val sourceX = x * width / outWidth
                    result[y * outWidth + x] = bytes[sourceY * width + sourceX]
                }
            }
            val outputOffset = outWidth * outHeight
            val sourceOffset = width * height
            // Chroma rows are half height but still width bytes long, so each pair is copied
            // together at twice its column.
            for (y in 0 until outHeight / 2) {
                val sourceY = height / 2 * y / (outHeight / 2)
                for (x in 0 until outWidth / 2) {
                    val sourceX = width / 2 * x / (outWidth / 2)
                    val source = sourceOffset + sourceY * width + sourceX * 2
                    val target = outputOffset + y * outWidth + x * 2
                    result[target] = bytes[source]
                    result[target + 1] = bytes[source + 1]
                }
            }
            return CountImage(result, outWidth, outHeight, width, height)
        }
    }
}
