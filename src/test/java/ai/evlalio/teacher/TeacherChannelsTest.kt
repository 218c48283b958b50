/*
 * Drives the teacher app's permission, push, sheet text and sheet scanner channels through
 * DartSide under Robolectric. DartSide.call answers straight away, with a value or an error code.
 * DartSide.send leaves the reply pending, so the test can first play the platform's part
 * (permission results, activity results) and then await it. Each test launches its own activity,
 * and the sheet helper draws the image that both ink measurement and scanning read.
 */
package ai.evlalio.teacher

import ai.evlalio.DartSide
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics make Bitmap, Canvas and PNG/JPEG coding real, so ink measurement and text
 * extraction see actual pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TeacherChannelsTest {
    private val izin = "ai.evlalio/izin"
    private val push = "ai.evlalio/push"
    private val text = "ai.evlalio/sheet_text"
    private val scanner = "ai.evlalio/sheet_scanner"

    @Test
    fun izinReportsAsksForTheMissingOnesAndOpensSettings() {
        val activity = DartSide.launch().get()
        val app = shadowOf(activity.application)
        app.grantPermissions(POST_NOTIFICATIONS)
        // durum maps each asked permission to whether it is held, here CAMERA false and
        // POST_NOTIFICATIONS true after the grant above.
        assertEquals(mapOf(CAMERA to false, POST_NOTIFICATIONS to true), DartSide.call(izin, "durum", listOf(CAMERA, POST_NOTIFICATIONS)).value)

        // Of the three names, only CAMERA reaches the system request: POST_NOTIFICATIONS is
        // already held and ACCESS_FINE_LOCATION ends up reported true without being asked.
        val reply = DartSide.send(izin, "iste", listOf(CAMERA, POST_NOTIFICATIONS, ACCESS_FINE_LOCATION))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(4025, request.requestCode)
        assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
        // The reply stays open until the permission result is delivered to the activity.
        assertFalse(reply.done)
        // Robolectric does not grant anything when a result is delivered, so the test grants
        // first, as the platform would have.
        app.grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(4025, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        // The answer covers all three names asked for, not just the one that went through the
        // dialog.
        assertEquals(mapOf(CAMERA to true, POST_NOTIFICATIONS to true, ACCESS_FINE_LOCATION to true), reply.await().value)

        // ayarlariAc answers null at once and opens the app's own details page in system settings.
        assertNull(DartSide.call(izin, "ayarlariAc").value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:ai.evlalio.teacher", settings.dataString)
    }

    @Test
    fun pushAsksForNotificationsAndKeepsOneToken() {
        var activity = DartSide.launch().get()
        val asked = DartSide.send(push, "requestPermission")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(4021, request.requestCode)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), request.requestedPermissions)
        // Only the result callback is delivered here; POST_NOTIFICATIONS is never granted in the
        // shadow application, so the next launch must ask again.
        activity.onRequestPermissionsResult(4021, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_GRANTED))
        assertEquals(true, asked.await().value)

        activity = DartSide.launch().get()
        val first = DartSide.send(push, "requestPermission")
        // The platform cancels a request made while another is open, with empty results.
        val second = DartSide.send(push, "requestPermission")
        // Both pending replies resolve to false, with no result delivered by the test.
        assertEquals(listOf(false, false), listOf(first.await().value, second.await().value))

        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        // Once the permission is held, call gets true without any dialog or callback.
        assertEquals(true, DartSide.call(push, "requestPermission").value)
        val token = DartSide.call(push, "token").value as String
        assertTrue(token.isNotEmpty())
        // Asking twice yields the same token, so one token is kept for the process rather than
        // reissued.
        assertEquals(token, DartSide.call(push, "token").value)
    }

    @Test
    fun measureInkMarksHandDrawnRegionsOnly() {
        val activity = DartSide.launch().get()
        val sheet = sheet(File(activity.cacheDir, "sheet.png"), Bitmap.CompressFormat.PNG)
        // Three 200-pixel columns, one per row index; for example it = 1 gives left 200 and right
        // 400, the blank middle of the sheet.
        val regions = (0..2).map { mapOf("row" to it, "left" to it * 200, "top" to 0, "right" to it * 200 + 200, "bottom" to 300) }
        val measured = DartSide.call(text, "measureInk", mapOf("path" to sheet.path, "regions" to regions)).value as List<*>
        // The ruled grid in the third column has many dark pixels yet must read unmarked, so
        // measureInk has to tell hand strokes from straight rules.
        assertEquals(listOf(true, false, false), measured.map { (it as Map<*, *>)["marked"] })
        // Each result echoes its region's row, in the order the regions were given.
        assertEquals(listOf(0, 1, 2), measured.map { (it as Map<*, *>)["row"] })
    }

    @Test
    fun sheetTextErrorsLeaveTheChannelUsable() {
        val activity = DartSide.launch().get()
        val sheet = sheet(File(activity.cacheDir, "sheet.png"), Bitmap.CompressFormat.PNG)
        val args = mapOf("path" to sheet.path, "regions" to listOf(mapOf("left" to 0, "top" to 0, "right" to 200, "bottom" to 300)))
        // With no path at all, the call fails as missing_path.
        assertEquals("missing_path", DartSide.call(text, "measureInk", mapOf<String, Any>()).code)
        // send does not wait, so the call right after meets the first one still running and gets
        // ocr_busy; awaiting lets it finish before the next call.
        val running = DartSide.send(text, "measureInk", args)
        assertEquals("ocr_busy", DartSide.call(text, "measureInk", args).code)
        running.await()
        val unreadable = File(activity.cacheDir, "notes.txt").apply { writeText("no image") }
        // A path that is not an image fails as ocr_failed, even though no regions are given.
        assertEquals("ocr_failed", DartSide.call(text, "measureInk", mapOf("path" to unreadable.path)).code)
        val names = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)
        Canvas(names).apply {
            drawColor(Color.WHITE)
            val ink = Paint().apply { color = Color.BLACK; textSize = 40f; isAntiAlias = true }
            drawText("ALI YILMAZ 7B", 40f, 100f, ink)
            drawText("Ayse Demir 42", 40f, 200f, ink)
        }
        val page = File(activity.cacheDir, "names.png").apply { outputStream().use { names.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // extract answers one map per recognised line, with its text, its box and the image's
        // size.
        val lines = (DartSide.call(text, "extract", mapOf("path" to page.path)).value as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("ALI YILMAZ 7B", "Ayse Demir 42"), lines.map { it["text"] })
        for ((line, baseline) in lines.zip(listOf(100, 200))) {
            assertEquals(listOf(600, 300), listOf(line["imageWidth"], line["imageHeight"]))
            val left = line["left"] as Int
            val top = line["top"] as Int
            // Worked for the first line, drawn at x 40 with baseline 100 and 40-pixel text: left
            // must be in 30..50 and top in 60..80.
            assertTrue(left in 30..50 && top in baseline - 40..baseline - 20)
            // Worked for the first line: right must be in 250..400 and bottom in 100..115.
            assertTrue(left + line["width"] as Int in 250..400 && top + line["height"] as Int in baseline..baseline + 15)
        }
        // After three errors and an extract, one region still gives one result, so no error left
        // the channel stuck.
        assertEquals(1, (DartSide.call(text, "measureInk", args).value as List<*>).size)
    }

    @Test
    fun scanAnswersThePagePathThatMeasureInkReads() {
        val activity = DartSide.launch().get()
        val reply = DartSide.send(scanner, "scan")
        // Idling the main looper lets the start-intent Task's listener run and launch the scanner
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastIntentSenderRequest
        // While the first scan is pending, a second one fails as scan_busy instead of queueing.
        assertEquals("scan_busy", DartSide.call(scanner, "scan").code)
        // The scanner screen saves the page in the app's cache and answers with its URI.
        val page = sheet(File(activity.cacheDir, "page.jpg"), Bitmap.CompressFormat.JPEG)
        val pages = Intent().putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES, arrayListOf(Uri.fromFile(page)))
        // Using the recorded request's code routes this result back to the pending scan.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, pages)
        // The file URI comes back as its plain filesystem path.
        assertEquals(page.path, reply.await().value)
        val region = mapOf("left" to 0, "top" to 0, "right" to 200, "bottom" to 300)
        val measured = DartSide.call(text, "measureInk", mapOf("path" to reply.value, "regions" to listOf(region))).value as List<*>
        // The JPEG page, lossy at quality 95, must still read as marked in the hand-drawn column.
        assertEquals(true, (measured.single() as Map<*, *>)["marked"])

        val cancelled = DartSide.send(scanner, "scan")
        shadowOf(Looper.getMainLooper()).idle()
        // This reuses the first request's code; RESULT_CANCELED with no intent answers the pending
        // scan with null, not an error code.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null)
        assertNull(cancelled.await().value)
    }

    /** A 600x300 sheet: marks drawn by hand in 0..200, blank in 200..400, a ruled grid in 400..600. */
    private fun sheet(file: File, format: Bitmap.CompressFormat): File {
        val bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val pen = Paint().apply { color = Color.BLACK; strokeWidth = 6f }
        // Two crossing diagonal strokes make an X inside the first 200-pixel column.
        canvas.drawLine(30f, 40f, 170f, 260f, pen)
        canvas.drawLine(170f, 40f, 30f, 260f, pen)
        // Vertical rules 4 pixels wide at x = 400, 440, …, 560, five in all.
        for (x in 400 until 600 step 40) canvas.drawRect(x.toFloat(), 0f, x + 4f, 300f, pen)
        // Horizontal rules 4 pixels high at y = 0, 40, …, 280, eight in all, across the right
        // third only.
        for (y in 0 until 300 step 40) canvas.drawRect(400f, y.toFloat(), 600f, y + 4f, pen)
        // PNG is lossless and ignores the quality of 95; only the JPEG copy is affected by it.
        file.outputStream().use { bitmap.compress(format, 95, it) }
        return file
    }
}
