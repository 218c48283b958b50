/*
 * Exercises the classroom files channel through DartSide: picking a document, saving bytes to a
 * chosen document, and rendering one PDF page as PNG. Docs is a content provider whose query
 * reports a document's display name and registered size. doc() also registers the document's bytes
 * as an input stream on the Robolectric content resolver, so the plugin can read the name, size
 * and content of a picked uri. pick() drives one whole exchange: it sends the request, answers the
 * started picker activity with a result code and an optional uri, then waits for the channel
 * reply.
 */
package ai.evlalio.classroom_tools

import ai.evlalio.DartSide
import ai.evlalio.teacher.MainActivity
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Documents under content://docs/<display name>; their bytes are registered with the resolver. */
class Docs : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // The display name is the uri's last segment, and the size comes from sizes; it is
            // null for a uri that doc() never registered.
            addRow(arrayOf(uri.lastPathSegment, sizes[uri]))
        }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Shared by every test in the process and keyed by the full uri; doc() writes to it and
         * query reads from it.
         */
        val sizes = HashMap<Uri, Int>()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClassroomFilesPluginTest {
    private val channel = "ai.evlalio/classroom_files"
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2)

    private fun doc(name: String, bytes: ByteArray): Uri {
        // Runs on each call, so the authority is registered before the plugin queries any uri
        // built below.
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        val uri = Uri.parse("content://docs/$name")
        Docs.sizes[uri] = bytes.size
        shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            .registerInputStream(uri, ByteArrayInputStream(bytes))
        return uri
    }

    /** Picks with [extensions] and answers the picker as the system would. */
    private fun pick(activity: Activity, extensions: List<String>, code: Int, uri: Uri?): Pair<Intent, Any?> {
        // The request must go out first: the plugin starts the picker activity only while handling
        // it, and only then can its intent be read and answered.
        val reply = DartSide.send(channel, "pick", mapOf("extensions" to extensions))
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(started, code, uri?.let { Intent().setData(it) })
        reply.await()
        // An error code wins over the value, so callers get either a code string such as
        // read_failed or the success value, which is null when the picker was cancelled.
        return started to (reply.code ?: reply.value)
    }

    @Test
    fun pickAnswersTheChosenDocument() {
        val activity = DartSide.launch().get()
        val pdf = byteArrayOf(0x25, 0x50, 0x44, 0x46)
        val (intent, value) = pick(activity, listOf("pdf", "PNG"), Activity.RESULT_OK, doc("odev.pdf", pdf))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        // The lowercase and the uppercase extension both map to MIME types, in the order given.
        assertArrayEquals(arrayOf("application/pdf", "image/png"), intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertEquals("odev.pdf", (value as Map<*, *>)["name"])
        assertArrayEquals(pdf, value["bytes"] as ByteArray)

        // The document has no extension, and the answer names it scan.png, adding the only
        // extension in the filter.
        val scan = pick(activity, listOf("png"), Activity.RESULT_OK, doc("scan", png)).second as Map<*, *>
        assertEquals("scan.png", scan["name"])
        assertArrayEquals(png, scan["bytes"] as ByteArray)
    }

    @Test
    fun pickErrors() {
        val controller = DartSide.launch()
        val activity = controller.get()
        val ok = Activity.RESULT_OK
        // A cancelled picker answers success with a null value, not an error.
        assertNull(pick(activity, listOf("pdf"), Activity.RESULT_CANCELED, null).second)
        // An extension outside the supported set is refused before any picker starts, so call can
        // take the answer at once.
        assertEquals("unsupported", DartSide.call(channel, "pick", mapOf("extensions" to listOf("pdf", "exe"))).code)
        // A document one byte over 5 MiB, an empty one, and the png bytes picked under a pdf
        // filter all fail the same way, so the plugin checks size and content, not just the name.
        assertEquals("read_failed", pick(activity, listOf("pdf"), ok, doc("big.pdf", ByteArray(5 * 1024 * 1024 + 1))).second)
        assertEquals("read_failed", pick(activity, listOf("pdf"), ok, doc("empty.pdf", ByteArray(0))).second)
        assertEquals("read_failed", pick(activity, listOf("pdf"), ok, doc("scan", png)).second)

        // While this pick still waits for its picker, a second one is refused with already_active;
        // the first stays pending until the cancel below settles it.
        val first = DartSide.send(channel, "pick", mapOf("extensions" to listOf("pdf")))
        assertEquals("already_active", DartSide.call(channel, "pick", mapOf("extensions" to listOf("pdf"))).code)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(first.await().value)

        // The channel answers a handler's exception as an error.
        assertEquals("error", DartSide.call(channel, "pick", mapOf("extensions" to "pdf")).code)

        // A newer activity takes the engine over; the older one's destruction leaves it attached.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The older controller is destroyed after the newer activity is set up, and picks still go
        // through the second activity.
        controller.pause().stop().destroy()
        assertNull(pick(second.get(), listOf("pdf"), Activity.RESULT_CANCELED, null).second)
        second.pause().stop().destroy()
        // Once no activity is attached, pick answers no_activity instead of starting a picker.
        assertEquals("no_activity", DartSide.call(channel, "pick", mapOf("extensions" to listOf("pdf"))).code)
    }

    @Test
    fun saveWritesTheBytesToTheChosenDocument() {
        val activity = DartSide.launch().get()
        val uri = Uri.parse("content://docs/rapor.pdf")
        val written = ByteArrayOutputStream()
        // Anything the plugin writes to this uri lands in written, which the last assertion reads.
        shadowOf(activity.contentResolver).registerOutputStream(uri, written)
        val bytes = byteArrayOf(1, 2, 3)
        // A copy is sent, so the comparison below is against an array the plugin never held.
        val reply = DartSide.send(channel, "save", mapOf("name" to "rapor.pdf", "bytes" to bytes.clone()))
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.action)
        // The MIME type follows the pdf extension of the file name.
        assertEquals("application/pdf", started.type)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(true, reply.await().value)
        assertArrayEquals(bytes, written.toByteArray())

        // A blank name and an empty byte array are both rejected before any document is created.
        assertEquals("invalid_file", DartSide.call(channel, "save", mapOf("name" to " ", "bytes" to bytes)).code)
        assertEquals("invalid_file", DartSide.call(channel, "save", mapOf("name" to "a.pdf", "bytes" to ByteArray(0))).code)
    }

    /**
     * Builds a three-page PDF: a blank 300 by 800 page, a 400 by 400 page with a filled 100 by 100
     * square at its origin, and a 200 by 400 page turned 90 degrees with a 200 by 20 band at y 0.
     */
    private fun pdf(): ByteArray = ByteArrayOutputStream().also { out ->
        PDDocument().use { document ->
            document.addPage(PDPage(PDRectangle(300f, 800f)))
            val square = PDPage(PDRectangle(400f, 400f)).also(document::addPage)
            PDPageContentStream(document, square).use { it.addRect(0f, 0f, 100f, 100f); it.fill() }
            // Turned a quarter clockwise, the band along the crop box's bottom edge shows on the left.
            val turned = PDPage(PDRectangle(200f, 400f)).apply { rotation = 90 }.also(document::addPage)
            PDPageContentStream(document, turned).use { it.addRect(0f, 0f, 200f, 20f); it.fill() }
            document.save(out)
        }
    }.toByteArray()

    @Test
    fun pdfPageAnswersThePageAsPngAndTheCount() {
        DartSide.launch()
        // Pages are counted from 0, so page 1 is the square page; count is the page total.
        val value = DartSide.call(channel, "pdf_page", mapOf("bytes" to pdf(), "page" to 1)).value as Map<*, *>
        assertEquals(3, value["count"])
        val image = ImageIO.read(ByteArrayInputStream(value["bytes"] as ByteArray))
        // 400 points render to 1200 pixels, a factor of 3.
        assertEquals(1200 to 1200, image.width to image.height)
        // PDF space grows upward from the bottom-left, so the square covers pixels 0 to 300 across
        // and 900 to 1200 down; (150, 1050) lies inside it and (600, 300) outside.
        assertEquals(0xFF000000.toInt(), image.getRGB(150, 1050))
        assertEquals(0xFFFFFFFF.toInt(), image.getRGB(600, 300))
        val turned = DartSide.call(channel, "pdf_page", mapOf("bytes" to pdf(), "page" to 2)).value as Map<*, *>
        val shown = ImageIO.read(ByteArrayInputStream(turned["bytes"] as ByteArray))
        // The rotation swaps the sides: 200 by 400 points show as 400 by 200, which is 1200 by 600
        // pixels.
        assertEquals(1200 to 600, shown.width to shown.height)
        // At a factor of 3 the 20-point band becomes a 60-pixel strip, so x 30 is dark and x 90 is
        // already light; the far right and the bottom middle stay light.
        assertEquals(listOf(0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF).map { it.toInt() },
            listOf(30 to 300, 90 to 300, 1170 to 300, 600 to 580).map { (x, y) -> shown.getRGB(x, y) })

        // With three pages, index 3 is out of range and answers preview_failed, while a call with
        // no bytes answers invalid_pdf.
        assertEquals("preview_failed", DartSide.call(channel, "pdf_page", mapOf("bytes" to pdf(), "page" to 3)).code)
        assertEquals("invalid_pdf", DartSide.call(channel, "pdf_page", mapOf("page" to 0)).code)
    }
}
