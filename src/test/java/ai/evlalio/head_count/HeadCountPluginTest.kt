/*
 * Runs the head count channel end to end on synthetic NV21 frames. frame() paints a luma scene of
 * dark split boxes on a light field, optionally stored turned by 90 degrees, and detect() sends it
 * and returns the reading map. reading() builds the expected map of box heights, edge clipping and
 * unique count. Each test starts with DartSide.launch(), and detect needs a prior configure.
 */
package ai.evlalio.head_count

import ai.evlalio.DartSide
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeadCountPluginTest {
    private val channel = "ai.evlalio.head_count/method"
    /**
     * Each Triple is x, y and the kind of split, which decides the shading inside the box.
     */
    private val a = Triple(30, 80, 0)
    private val b = Triple(130, 80, 1)
    private val c = Triple(230, 80, 2)

    @Before
    fun launch() {
        DartSide.launch()
    }

    /** A 320x240 upright scene on a light background; each face is a dark 60x72 box split into two shades its own way. */
    private fun frame(vararg faces: Triple<Int, Int, Int>, rotation: Int = 0, allowed: Boolean = true): Map<String, Any> {
        val upright = IntArray(320 * 240) { i ->
            val x = i % 320
            val y = i / 320
            faces.firstOrNull { (fx, fy) -> x - fx in 0 until 60 && y - fy in 0 until 72 }?.let { (fx, fy, kind) ->
                val left = x - fx < 30
                val top = y - fy < 33
                // Kind 0 is dark on its left half and kind 1 on its top part; kind 2 is dark where
                // left and top agree, a diagonal checker.
                if (if (kind == 0) left else if (kind == 1) top else left == top) 40 else 110
            } ?: 220
        }
        val (width, height) = if (rotation == 90) 240 to 320 else 320 to 240
        // Chroma stays 128 everywhere; only the luma plane carries the scene.
        val nv21 = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            // For rotation 90 the stored frame is 240 wide and 320 tall, and stored pixel (x, y)
            // takes column 319 - y of upright row x, so the stored frame is the scene turned a
            // quarter.
            nv21[y * width + x] = (if (rotation == 90) upright[x * 320 + height - 1 - y] else upright[y * 320 + x]).toByte()
        }
        return mapOf("nv21" to nv21, "width" to width, "height" to height, "rotation" to rotation, "count_allowed" to allowed)
    }

    private fun detect(frame: Map<String, Any>) = DartSide.call(channel, "detect", frame).value as Map<*, *>

    private fun reading(heights: Int, clipped: Boolean, count: Int) =
        mapOf("box_heights_px" to List(heights) { 72.0 }, "box_clipped_at_edge" to clipped, "unique_count" to count)

    @Test
    fun countsEachFaceOnceItIsSeenAgain() {
        assertEquals(null, DartSide.call(channel, "configure", mapOf("min_face_size_ratio" to 0.05)).value)
        // Both faces are boxed on the first frame but count 0; the same frame again confirms both.
        assertEquals(reading(2, false, 0), detect(frame(a, b)))
        assertEquals(reading(2, false, 2), detect(frame(a, b)))
        assertEquals(reading(2, false, 2), detect(frame(a, b)))
        // Frames with count_allowed false leave the count at 2 and do not make c pending: the next
        // allowed frame still answers 2, and only the one after it reaches 3.
        assertEquals(2, detect(frame(a, b, c, allowed = false))["unique_count"])
        assertEquals(2, detect(frame(a, b, c, allowed = false))["unique_count"])
        assertEquals(reading(3, false, 2), detect(frame(a, b, c)))
        assertEquals(reading(3, false, 3), detect(frame(a, b, c)))
        // A face at x = 0 is reported as clipped at the edge, and the count stays 3.
        assertEquals(reading(1, true, 3), detect(frame(Triple(0, 80, 0))))
    }

    @Test
    fun rotatedFramesCountTheSameFaces() {
        DartSide.call(channel, "configure")
        assertEquals(reading(2, false, 0), detect(frame(a, b)))
        // The rotated frame confirms the faces first seen upright, so both orientations match the
        // same faces.
        assertEquals(reading(2, false, 2), detect(frame(a, b, rotation = 90)))
    }

    @Test
    fun detectWithoutDetectorOrWithBadFrameAnswersError() {
        // Detect before configure is an error.
        assertEquals("head_count_error", DartSide.call(channel, "detect", frame(a)).code)
        DartSide.call(channel, "configure")
        // A width that does not match the byte count is an error, and the next good frame still
        // works, with a count of 0.
        assertEquals("head_count_error", DartSide.call(channel, "detect", frame(a) + ("width" to 322)).code)
        assertEquals(reading(1, false, 0), detect(frame(a)))
        assertEquals(null, DartSide.call(channel, "release").value)
        // After release, detect fails again.
        assertEquals("head_count_error", DartSide.call(channel, "detect", frame(a)).code)
    }
}
