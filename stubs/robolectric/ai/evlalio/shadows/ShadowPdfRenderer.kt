/*
 * Stand-in for the native PDF library behind android.graphics.pdf.PdfRenderer, which does not load
 * under Robolectric: Robolectric shadows of PdfRenderer and its Page (registered in
 * robolectric.properties) that hand the document to Apache PDFBox. A page is drawn with PDFBox, turned
 * by its /Rotate entry, over the bitmap's current pixels, scaled to fill the bitmap, and the pixels
 * are copied back.
 */
package ai.evlalio.shadows

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    lateinit var document: PDDocument
    private lateinit var input: ParcelFileDescriptor

    /** Reads the whole document from the descriptor; a file that is no PDF throws IOException. */
    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
        this.input = input
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    /** The renderer owns the descriptor, so closing it closes both. */
    @Implementation
    fun close() {
        document.close()
        input.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    /** Turned by 90 or 270 degrees, so displayed with the crop box's width and height swapped. */
    private val turned get() = document.getPage(index).rotation % 180 != 0

    /** Page sizes are in points (1/72 inch), like the platform's, as the page is displayed. */
    @Implementation
    fun getWidth(): Int = document.getPage(index).cropBox.let { if (turned) it.height else it.width }.toInt()

    @Implementation
    fun getHeight(): Int = document.getPage(index).cropBox.let { if (turned) it.width else it.height }.toInt()

    /** Only the whole-bitmap form (no clip, no transform) is provided. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        require(destClip == null && transform == null) { "Clip and transform are not supported" }
        val width = destination.width
        val height = destination.height
        val pixels = IntArray(width * height)
        destination.getPixels(pixels, 0, width, 0, 0, width, height)
        // PDFBox first clears the page area to the graphics' background, so the page is drawn on a
        // transparent layer that is then laid over the bitmap's pixels.
        val page = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = page.createGraphics()
        graphics.background = Color(0, 0, 0, 0)
        val target = if (renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) RenderDestination.PRINT else RenderDestination.VIEW
        PDFRenderer(document).renderPageToGraphics(
            index, graphics, width / getWidth().toFloat(), height / getHeight().toFloat(), target,
        )
        graphics.dispose()
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        image.createGraphics().apply { drawImage(page, 0, 0, null) }.dispose()
        image.getRGB(0, 0, width, height, pixels, 0, width)
        destination.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    @Implementation
    fun close() {}
}
