/*
 * Serves a Flutter method channel that either runs ML Kit Latin text recognition on an image file
 * or measures ink in caller-given regions of it through SheetInk. A shared busy flag admits one
 * request at a time. Work runs on a new thread that decodes a downsampled bitmap, and replies
 * reach Flutter on the main thread. Every path, including failures and out-of-memory, clears busy
 * so that later calls are accepted.
 */
package ai.evlalio.teacher

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

object SheetTextRecognizer {
    /**
     * Set by compareAndSet when a request starts, so a concurrent request gets an ocr_busy error
     * instead of waiting.
     */
    private val busy = AtomicBoolean(false)
    fun register(context: Context, engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, "ai.evlalio/sheet_text")
            .setMethodCallHandler { call, reply ->
                if (call.method != "extract" && call.method != "measureInk") {
                    reply.notImplemented()
                    return@setMethodCallHandler
                }
                val path = call.argument<String>("path")
                if (path == null) { reply.error("missing_path", "Belge bulunamadı", null); return@setMethodCallHandler }
                if (!busy.compareAndSet(false, true)) { reply.error("ocr_busy", "Belge okunuyor", null); return@setMethodCallHandler }
                Thread {
                    val main = Handler(Looper.getMainLooper())
                    try {
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFile(path, bounds)
                        // Downsample until the longer side is at most 2000 pixels.
                        var sample = 1
                        // Doubling keeps the sample size a power of two: a 4032-pixel side gives
                        // 4032, then 2016, then 1008, so sample is 4.
                        while (max(bounds.outWidth, bounds.outHeight) / sample > 2000) sample *= 2
                        val options = BitmapFactory.Options().apply { inSampleSize = sample }
                        // An unreadable file yields null here, and the thrown exception reaches
                        // the outer catch, which replies with an error.
                        val bitmap = BitmapFactory.decodeFile(path, options)
                            ?: throw IllegalArgumentException("Belge açılamadı")
                        if (call.method == "measureInk") {
                            val inputRegions = call.argument<List<Map<String, Any?>>>("regions") ?: emptyList()
                            val regions = try {
                                // At most 300 regions are measured, and a region missing any
                                // coordinate is dropped. Clamping keeps each rectangle inside the
                                // decoded, possibly downsampled bitmap and at least one pixel wide
                                // and tall, so getPixel stays in range.
                                inputRegions.take(300).mapNotNull { region ->
                                    val left = (region["left"] as Number?)?.toInt()?.coerceIn(0, bitmap.width - 1) ?: return@mapNotNull null
                                    val top = (region["top"] as Number?)?.toInt()?.coerceIn(0, bitmap.height - 1) ?: return@mapNotNull null
                                    val right = (region["right"] as Number?)?.toInt()?.coerceIn(left + 1, bitmap.width) ?: return@mapNotNull null
                                    val bottom = (region["bottom"] as Number?)?.toInt()?.coerceIn(top + 1, bitmap.height) ?: return@mapNotNull null
                                    val result = SheetInk.measure(right - left, bottom - top) { x, y ->
                                        bitmap.getPixel(left + x, top + y)
                                    }
                                    // The row value is passed back as given so results can be
                                    // matched to regions, and it is null when absent.
                                    mapOf("row" to (region["row"] as Number?)?.toInt(),
                                        "inkRatio" to result.ratio,
                                        "marked" to result.marked)
                                }
                            } finally { bitmap.recycle() }
                            // Channel replies are sent on the main thread, and by this point the
                            // bitmap has already been recycled by finally.
                            main.post { reply.success(regions) }
                            busy.set(false)
                            return@Thread
                        }
                        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                        // The Task listeners below run on the main thread, so they reply directly
                        // and release the recognizer, the bitmap and busy themselves.
                        recognizer.process(InputImage.fromBitmap(bitmap, 0))
                            .addOnSuccessListener { text ->
                                val lines = text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
                                    val box = line.boundingBox ?: return@mapNotNull null
                                    mapOf(
                                        "text" to line.text,
                                        "left" to box.left,
                                        "top" to box.top,
                                        "height" to box.height(),
                                        "width" to box.width(),
                                        "imageWidth" to bitmap.width,
                                        "imageHeight" to bitmap.height,
                                    )
                                }
                                recognizer.close()
                                bitmap.recycle()
                                busy.set(false)
                                reply.success(lines)
                            }
                            .addOnFailureListener { error ->
                                recognizer.close()
                                bitmap.recycle()
                                busy.set(false)
                                reply.error("ocr_failed", error.message, null)
                            }
                    } catch (error: Exception) {
                        busy.set(false)
                        main.post { reply.error("ocr_failed", error.message, null) }
                    } catch (error: OutOfMemoryError) {
                        busy.set(false)
                        main.post { reply.error("ocr_memory", "Belge çok büyük; daha küçük bir fotoğraf seçin", null) }
                    }
                }.start()
            }
    }
}
