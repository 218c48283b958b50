/*
 * Renders one page of a PDF received over a Flutter method channel into a PNG preview. Input is
 * checked on the calling thread, rendering runs on the worker executor, and every reply is posted
 * through the main handler so the result is answered on the main thread, once per call.
 */
package ai.evlalio.classroom_tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.ParcelFileDescriptor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executor
import kotlin.math.min

object PdfPagePreview {
    fun render(
        context: Context,
        worker: Executor,
        main: Handler,
        call: MethodCall,
        reply: MethodChannel.Result
    ) {
        val bytes = call.argument<ByteArray>("bytes")
        val index = call.argument<Int>("page") ?: 0
        // Missing bytes, or more than 5 MiB (5,242,880 bytes), are rejected before any work is
        // queued.
        if (bytes == null || bytes.size > BoundedDocumentReader.LIMIT) {
            reply.error("invalid_pdf", "PDF dosyası açılamadı", null)
            return
        }
        worker.execute {
            var temp: File? = null
            var rendered: Bitmap? = null
            try {
                // PdfRenderer needs a seekable file descriptor, so the bytes go to a temporary
                // file in the cache directory first.
                temp = File.createTempFile("excuse_preview_", ".pdf", context.cacheDir)
                temp.writeBytes(bytes)
                ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY).use { file ->
                    PdfRenderer(file).use { renderer ->
                        require(index in 0 until renderer.pageCount)
                        // A missing page argument means page 0, and an out-of-range one makes
                        // require throw, which ends in the preview_failed reply.
                        renderer.openPage(index).use { page ->
                            val scale = min(1200.0 / page.width, 1600.0 / page.height)
                            // The page is fitted inside 1200x1600 keeping its aspect: a 300x800
                            // page gives min(4, 2) = 2, so a 600x1600 bitmap; each side is at
                            // least 1.
                            rendered = Bitmap.createBitmap(
                                (page.width * scale).toInt().coerceAtLeast(1),
                                (page.height * scale).toInt().coerceAtLeast(1),
                                Bitmap.Config.ARGB_8888
                            )
                            val preview = rendered!!
                            // Areas the page leaves unpainted would otherwise stay transparent in
                            // the PNG.
                            Canvas(preview).drawColor(Color.WHITE)
                            page.render(preview, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            val output = ByteArrayOutputStream()
                            check(preview.compress(Bitmap.CompressFormat.PNG, 100, output))
                            val result = mapOf(
                                "bytes" to output.toByteArray(),
                                "count" to renderer.pageCount
                            )
                            main.post { reply.success(result) }
                        }
                    }
                }
            } catch (_: Exception) {
                main.post { reply.error("preview_failed", "PDF önizlemesi açılamadı", null) }
            } catch (_: OutOfMemoryError) {
                main.post {
                    reply.error("preview_memory", "Önizleme için yeterli bellek yok. Tekrar deneyin.", null)
                }
            } finally {
                // The posted result holds only the PNG bytes, so the bitmap is recycled and the
                // temp file removed on every path.
                rendered?.recycle()
                temp?.delete()
            }
        }
    }
}
