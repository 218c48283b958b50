/*
 * Checks the counting helpers without any channel: CountMemory confirming faces across frames,
 * CountAlignment producing a 3 by 112 by 112 tensor or null, CountRegions cropping NV21 frames,
 * mapping boxes back and merging them, CountImage shrinking large frames, and CountFaceGate's size
 * and edge rule. Each test uses small arrays whose results can be traced by hand.
 */
package ai.evlalio.head_count

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CountRulesTest {
    @Test
    fun memoryConfirmsOnALaterFrameAndDropsStaleOrUncertainFaces() {
        val memory = CountMemory()
        val a = floatArrayOf(1f, 0f, 0f)
        val b = floatArrayOf(0f, 1f, 0f)
        // nearA has a dot product of 0.3 with a and 0 with b.
        val nearA = floatArrayOf(0.3f, 0f, 0.954f)
        // A first sighting is only pending and counts 0; the same face on the next frame confirms
        // it.
        assertEquals(0, memory.addFrame(listOf(a)))
        assertEquals(1, memory.addFrame(listOf(a)))
        // nearA is too close to a to be someone new, so it never becomes pending.
        assertEquals(1, memory.addFrame(listOf(nearA, b)))
        assertEquals(1, memory.addFrame(listOf(nearA)))
        // b was last seen 21 frames ago: it starts over as pending.
        repeat(19) { memory.addFrame(emptyList()) }
        assertEquals(1, memory.addFrame(listOf(b)))
        assertEquals(2, memory.addFrame(listOf(b)))
    }

    @Test
    fun alignmentRejectsDegenerateAndPoorFits() {
        // A uniform grey 200 by 200 NV21 frame: 40000 luma bytes, then 20000 interleaved chroma
        // bytes.
        val frame = ByteArray(200 * 200 * 3 / 2) { 128.toByte() }
        val fit = doubleArrayOf(60.0, 70.0, 95.0, 70.0, 78.0, 90.0)
        assertEquals(3 * 112 * 112, CountAlignment.tensor(frame, 200, 200, 90, fit)?.size)
        // Taken as x,y pairs, this fit puts all three points within one unit of each other, the
        // next one puts all three on y = 70, and the last has a NaN; each yields null.
        assertNull(CountAlignment.tensor(frame, 200, 200, 0, doubleArrayOf(60.0, 70.0, 61.0, 70.0, 60.0, 71.0)))
        assertNull(CountAlignment.tensor(frame, 200, 200, 0, doubleArrayOf(60.0, 70.0, 95.0, 70.0, 77.5, 70.0)))
        assertNull(CountAlignment.tensor(frame, 200, 200, 0, fit.copyOf().also { it[5] = Double.NaN }))
    }

    @Test
    fun regionsCropMoveBackAndMerge() {
        // A region is x, y, width, height. Index 0 is a 384 by 288 window, 60% of each side,
        // centred with 128 and 96 pixels to spare on each side; index 9 sits flush with the
        // bottom-right corner.
        assertEquals(CountRegion(128, 96, 384, 288), CountRegions.at(640, 480, 0))
        assertEquals(CountRegion(256, 192, 384, 288), CountRegions.at(640, 480, 9))
        val frame = ByteArray(24) { it.toByte() }
        // In a 4 by 4 frame, luma rows 2 and 3 give bytes 10, 11, 14 and 15. The chroma plane
        // starts at 16 with one row per two luma rows, so the window's chroma pair sits at 16 + 4
        // + 2.
        assertArrayEquals(byteArrayOf(10, 11, 14, 15, 22, 23), CountRegions.crop(frame, 4, 4, CountRegion(2, 2, 2, 2)))
        val box = CountBounds(1, 2, 3, 4)
        val region = CountRegion(10, 20, 30, 40)
        // Boxes come back in the frame turned upright by the rotation. At 180, left is 100 - (10 +
        // 30) + 1 = 61 and top is 80 - (20 + 40) + 2 = 22.
        assertEquals(
            listOf(CountBounds(11, 22, 13, 24), CountBounds(21, 12, 23, 14), CountBounds(61, 22, 63, 24), CountBounds(21, 62, 23, 64)),
            listOf(0, 90, 180, 270).map { CountRegions.toFrame(box, region, 100, 80, it) },
        )
        // Of the two overlapping boxes at the origin, only (0, 0, 12, 12) survives; the box inside
        // (50, 50, 60, 60) and the zero-width box are dropped.
        assertEquals(
            listOf(CountBounds(0, 0, 12, 12), CountBounds(50, 50, 60, 60)),
            CountRegions.merge(
                listOf(CountBounds(0, 0, 10, 10)),
                listOf(CountBounds(0, 0, 12, 12), CountBounds(50, 50, 60, 60), CountBounds(51, 51, 59, 59), CountBounds(0, 0, 0, 5)),
            ),
        )
    }

    @Test
    fun imageShrinksLargeFramesAndKeepsTheScale() {
        val small = ByteArray(640 * 480 * 3 / 2)
        // A 640 by 480 frame comes back as the same array, not a copy.
        assertSame(small, CountImage.bounded(small, 640, 480).bytes)
        // Values cycle with period 251, so the sampled positions below can be told apart.
        val large = ByteArray(1282 * 720 * 3 / 2) { (it % 251).toByte() }
        val image = CountImage.bounded(large, 1282, 720)
        assertEquals(listOf(640, 360, 640 * 360 * 3 / 2), listOf(image.width, image.height, image.bytes.size))
        // Every second pixel and row is kept: output (1, 1) is input (2, 2), and output chroma
        // byte 2 of row 1 is input chroma byte 4 of row 2. A width of 1282 still gives 640, so
        // scaleX is 1282 / 640 while scaleY is exactly 2; rotation 90 swaps the two.
        assertEquals(large[2 * 1282 + 2], image.bytes[640 + 1])
        assertEquals(large[1282 * 720 + 2 * 1282 + 4], image.bytes[640 * 360 + 640 + 2])
        assertEquals(listOf(1282 / 640.0, 2.0, 2.0, 1282 / 640.0), listOf(image.scaleX(0), image.scaleY(0), image.scaleX(90), image.scaleY(90)))
    }

    @Test
    fun faceGateNeedsSizeAndRoomFromTheEdges() {
        // In a 100 by 100 frame, a 32 by 40 box 10 pixels from the edges passes. One pixel less in
        // width or height fails, and so does a box 2 pixels from the left or right edge.
        assertTrue(CountFaceGate.usable(CountBounds(10, 10, 42, 50), 100, 100))
        assertFalse(CountFaceGate.usable(CountBounds(10, 10, 41, 50), 100, 100))
        assertFalse(CountFaceGate.usable(CountBounds(10, 10, 42, 49), 100, 100))
        assertFalse(CountFaceGate.usable(CountBounds(2, 10, 42, 50), 100, 100))
        assertFalse(CountFaceGate.usable(CountBounds(58, 10, 98, 60), 100, 100))
    }
}
