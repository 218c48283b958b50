/*
 * Checks the screenshot scaling math and the WebP encoding path. A custom Bitmap shadow counts
 * recycle calls, so the test can see that downscaledWebpBase64 frees exactly one working bitmap
 * and leaves the caller's source alone. The encoded output is then decoded to check its size and
 * its colours at both ends.
 */
package com.brimelio.android.replay.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@ForType(Bitmap::class)
interface BitmapRecycle { @Direct fun recycle() }

/** Counts recycled bitmaps. */
@Implements(Bitmap::class, callNativeMethodsByDefault = true)
class CountingBitmap : ShadowNativeBitmap() {
    @Implementation
    fun recycle() {
        // Only the first recycle of a live bitmap is counted.
        if (!realBitmap.isRecycled) recycled++
        reflector(BitmapRecycle::class.java, realBitmap).recycle()
    }

    /**
     * This is a process-wide counter, so the test resets it just before the call it measures.
     */
    companion object { var recycled = 0 }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CountingBitmap::class])
class ScreenshotScalingTest {
    @Test
    fun scalesAndEncodesScreenshots() {
        // Cases: a null first argument gives 1 / 2 = 0.5, and 0.3 is kept. 0 rises to 0.1, 5 is
        // capped at 1, and a second argument of 0 gives 1.
        assertEquals(listOf(0.5f, 0.3f, 0.1f, 1f, 1f), listOf(null to 2f, 0.3f to 2f, 0f to 2f, 5f to 2f, null to 0f).map { resolveScreenshotScale(it.first, it.second) })
        // Worked: 1000 / 2.75 ≈ 363.6 rounds to 364, 1080 × 0.5 = 540, and 3 × 0.1 = 0.3 is raised
        // to 1.
        assertEquals(listOf(364, 540, 1), listOf(1000 to 1 / 2.75f, 1080 to 0.5f, 3 to 0.1f).map { scaledScreenshotDimension(it.first, it.second) })
        assertEquals(2000 to 1000, twoStageCopySize(3000, 1000, 1000, 800))
        assertNull(twoStageCopySize(2000, 1600, 1000, 800))

        val source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        source.eraseColor(Color.RED)
        // Fills the right 20x20 half blue, x 20..39 with stride 20, so the left half stays red.
        source.setPixels(IntArray(400) { Color.BLUE }, 0, 20, 20, 0, 20, 20)
        CountingBitmap.recycled = 0
        val webp = Base64.decode(source.downscaledWebpBase64(10, 5, 90), Base64.DEFAULT)
        // One intermediate bitmap is recycled, while the source passed in stays usable.
        assertEquals(1, CountingBitmap.recycled)
        assertFalse(source.isRecycled)
        // A WebP file starts with "RIFF" at bytes 0..3 and "WEBP" at bytes 8..11.
        assertEquals("RIFF WEBP", String(webp, 0, 4) + " " + String(webp, 8, 4))
        val decoded = BitmapFactory.decodeByteArray(webp, 0, webp.size)
        assertEquals(10 to 5, decoded.width to decoded.height)
        // In the 10-pixel-wide result, x = 1 lies in the red half and x = 8 in the blue half; 24
        // per channel allows for lossy coding and filtering.
        for ((x, color) in listOf(1 to Color.RED, 8 to Color.BLUE)) {
            val pixel = decoded.getPixel(x, 2)
            listOf(Color::red, Color::green, Color::blue).forEach { assertEquals(it(color).toFloat(), it(pixel).toFloat(), 24f) }
        }
    }
}
