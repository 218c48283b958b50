/*
 * Stand-in for ML Kit's face detection client (com.google.mlkit:face-detection is not served). It
 * reads the NV21 luma plane turned upright by the image's rotation and reports each compact region
 * clearly darker than its surroundings as a face, in upright coordinates, with eyes and nose base
 * at fixed proportions of its box; regions narrower than the min face size (a proportion of the
 * upright image width) are left out.
 */
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    fun process(image: InputImage): Task<List<Face>> =
        try {
            Tasks.forResult(find(image))
        } catch (error: Exception) {
            Tasks.forException(error)
        }

    private fun find(image: InputImage): List<Face> {
        require(image.format == InputImage.IMAGE_FORMAT_NV21) { "Only NV21 images are read" }
        val raw = checkNotNull(image.byteBuffer)
        val rw = image.width
        val rh = image.height
        val rotation = image.rotationDegrees
        val w = if (rotation % 180 == 0) rw else rh
        val h = if (rotation % 180 == 0) rh else rw
        val luma = IntArray(w * h) { i ->
            val x = i % w
            val y = i / w
            val (rx, ry) = when (rotation) {
                0 -> x to y
                90 -> y to rh - 1 - x
                180 -> rw - 1 - x to rh - 1 - y
                else -> rw - 1 - y to x
            }
            raw.get(ry * rw + rx).toInt() and 255
        }
        val threshold = luma.average()
        val seen = BooleanArray(w * h)
        val stack = IntArray(w * h)
        val faces = ArrayList<Face>()
        for (start in luma.indices) {
            if (seen[start] || luma[start] >= threshold) continue
            // Flood-fills one dark region, keeping its pixel count, luma sum and bounds.
            var top = 0
            fun visit(p: Int) {
                if (!seen[p] && luma[p] < threshold) { seen[p] = true; stack[top++] = p }
            }
            visit(start)
            var count = 0; var sum = 0L; var left = w; var right = 0; var up = h; var down = 0
            while (top > 0) {
                val p = stack[--top]; val x = p % w; val y = p / w
                count++; sum += luma[p]
                left = minOf(left, x); right = maxOf(right, x); up = minOf(up, y); down = maxOf(down, y)
                if (x > 0) visit(p - 1)
                if (x < w - 1) visit(p + 1)
                if (y > 0) visit(p - w)
                if (y < h - 1) visit(p + w)
            }
            val bw = right - left + 1
            val bh = down - up + 1
            if (bw < maxOf(8f, options.minFaceSize * w) || bw > 2 * bh || bh > 2 * bw || count * 2 < bw * bh) continue
            // The surroundings: a band a quarter of the box wide around it, inside the image.
            val margin = maxOf(2, bw / 4)
            var ring = 0L; var ringCount = 0
            for (y in maxOf(0, up - margin)..minOf(h - 1, down + margin)) {
                for (x in maxOf(0, left - margin)..minOf(w - 1, right + margin)) {
                    if (x in left..right && y in up..down) continue
                    ring += luma[y * w + x]; ringCount++
                }
            }
            if (ringCount == 0 || ring.toDouble() / ringCount - sum.toDouble() / count < 32) continue
            fun at(fx: Float, fy: Float) = PointF(left + fx * bw, up + fy * bh)
            faces += Face(
                Rect(left, up, right + 1, down + 1),
                listOf(
                    // The subject's left eye appears on the image's right.
                    FaceLandmark(FaceLandmark.LEFT_EYE, at(0.7f, 0.4f)),
                    FaceLandmark(FaceLandmark.RIGHT_EYE, at(0.3f, 0.4f)),
                    FaceLandmark(FaceLandmark.NOSE_BASE, at(0.5f, 0.62f)),
                ),
            )
        }
        return faces
    }

    override fun close() {}
}
