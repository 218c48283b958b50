/*
 * Counts distinct faces in camera frames sent from Dart over a method channel. Every call and
 * every detector callback runs on one worker thread, and each reply is posted to the main thread.
 * `configure` builds the face detector and the descriptor. `detect` runs the detector on an NV21
 * frame, sometimes a second time on a cropped region. `release` closes both and clears the
 * remembered faces. Each face passes a size gate, a landmark check and alignment before becoming a
 * vector that CountMemory folds into a running unique total. Because detector, descriptor,
 * regionIndex and memory are touched only on the worker thread, calls are handled in arrival
 * order, and a `detect` before `configure` gets an error reply.
 */
package ai.evlalio.head_count

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executors

class HeadCountPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Flutter requires MethodChannel results to be answered on the platform thread, so every reply
     * goes through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread serialises configure, detect, release and the ML Kit listeners, so the
     * mutable fields below need no locking.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val memory = CountMemory()

    private var detector: FaceDetector? = null
    private var descriptor: CountDescriptor? = null
    /**
     * Counts frames whose full-frame detection succeeded since the last release, and picks both
     * when a region scan runs and which region it uses.
     */
    private var regionIndex = 0

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "ai.evlalio.head_count/method")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Serialise teardown behind any in-flight frame on the worker thread.
        worker.execute {
            release()
            worker.shutdown()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        worker.execute {
            try {
                when (call.method) {
                    "configure" -> {
                        release()
                        // `release()` runs first, so a second `configure` closes the previous
                        // detector and descriptor and starts a fresh unique count.
                        descriptor = CountDescriptor(context)
                        detector = FaceDetection.getClient(
                            FaceDetectorOptions.Builder()
                                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                                .setMinFaceSize(
                                    (call.argument<Double>("min_face_size_ratio") ?: 0.03).toFloat(),
                                )
                                .build(),
                        )
                        main.post { result.success(null) }
                    }

                    "detect" -> detect(call, result)

                    "release" -> {
                        release()
                        main.post { result.success(null) }
                    }

                    else -> main.post { result.notImplemented() }
                }
            } catch (error: Throwable) {
                // A failed `configure` must not leave a half-open state behind.
                if (call.method == "configure") release()
                // Always reply so the Dart side is not left waiting.
                main.post { result.error("head_count_error", error.message, null) }
            }
        }
    }

    private fun detect(call: MethodCall, result: MethodChannel.Result) {
        // The detector is null before `configure` or after `release`; the exception propagates to
        // onMethodCall, which replies with `head_count_error`.
        val engine = checkNotNull(detector) { "Sayim motoru hazir degil" }
        val nv21 = call.argument<ByteArray>("nv21") ?: error("Kare yok")
        // Missing dimensions default to 0, which the `require` below rejects.
        val width = call.argument<Int>("width") ?: 0
        val height = call.argument<Int>("height") ?: 0
        val rotation = call.argument<Int>("rotation") ?: 0
        // NV21 needs even dimensions and a matching byte count. Reject
        // impossible frames before allocating any cropped plane.
        require(
            width > 0 &&
                height > 0 &&
                width % 2 == 0 &&
                height % 2 == 0 &&
                nv21.size.toLong() == width.toLong() * height * 3L / 2L &&
                rotation in listOf(0, 90, 180, 270)
        )
        // At 90 or 270 degrees the upright image swaps axes: a 640x480 frame rotated 90 is gated
        // and edge-checked as 480x640.
        val upright = rotation == 90 || rotation == 270
        val uprightWidth = if (upright) height else width
        val uprightHeight = if (upright) width else height
        // Start time used only for the `ms` field of the log line.
        val started = SystemClock.elapsedRealtime()
        // A mutable flag shared by `reply` and both failure listeners, so the Dart result is
        // answered exactly once even if several paths finish.
        var replied = false

        // Runs on the worker thread from a detector listener. It gates, aligns and describes each
        // face, adds the vectors to memory, and posts the reading map.
        fun reply(samples: List<Sample>) {
            if (replied) return
            replied = true
            try {
                val vectors = ArrayList<FloatArray>()
                var rejectedBySize = 0
                var rejectedByLandmarks = 0
                var rejectedByAlignment = 0
                // Only an explicit `false` disables description; a missing argument counts as
                // allowed. When disabled, an empty vector list is still added to memory, so the
                // reply carries the current total.
                val allowed = call.argument<Boolean>("count_allowed") != false

                try {
                    if (allowed) {
                        samples.forEach { sample ->
                            val box = sample.box
                            // Faces that fail the size gate are not described.
                            if (!CountFaceGate.usable(box, uprightWidth, uprightHeight)) {
                                rejectedBySize++
                                return@forEach
                            }

                            // A face without both eyes and the nose base is counted as a landmark
                            // rejection.
                            val landmarks = landmarks(sample)
                            if (landmarks == null) {
                                rejectedByLandmarks++
                                return@forEach
                            }

                            // Alignment reads the original full NV21 frame with frame-space
                            // landmarks, not the bounded detector input.
                            val aligned = CountAlignment.tensor(
                                nv21,
                                width,
                                height,
                                rotation,
                                landmarks,
                            ) ?: run {
                                rejectedByAlignment++
                                return@forEach
                            }

                            try {
                                // Only a non-null descriptor result becomes a vector; a null
                                // result is dropped silently and is not counted in any rejection
                                // tally.
                                descriptor!!.describe(aligned)?.let { vectors += it }
                            } finally {
                                // Do not leave face appearance data in memory
                                // if inference or descriptor storage throws.
                                aligned.fill(0f)
                            }
                        }
                    }

                    // The returned running total is what Dart receives as `unique_count`.
                    val totalAfterFrame = memory.addFrame(vectors)
                    Log.i(
                        "EvlalioHeadcount",
                        "faces=${samples.size} allowed=$allowed size=$rejectedBySize landmarks=$rejectedByLandmarks alignment=$rejectedByAlignment vectors=${vectors.size} total=$totalAfterFrame ms=${SystemClock.elapsedRealtime() - started}",
                    )

                    // `box_clipped_at_edge` is true when any face box lies
                    // within 2px of the upright frame's edge.
                    val boxHeights = samples.map { it.box.height.toDouble() }
                    // Example: in a 480-wide upright frame, a box with right = 478 fails `right <
                    // 478`, so the whole reading reports clipping.
                    val boxClipped = samples.any { sample ->
                        !(
                            sample.box.left > 2 &&
                                sample.box.top > 2 &&
                                sample.box.right < uprightWidth - 2 &&
                                sample.box.bottom < uprightHeight - 2
                            )
                    }
                    // The reading carries only box heights, the clip flag and the total; no
                    // vectors leave this method.
                    val reading = mapOf(
                        "box_heights_px" to boxHeights,
                        "box_clipped_at_edge" to boxClipped,
                        "unique_count" to totalAfterFrame,
                    )
                    main.post { result.success(reading) }
                } finally {
                    // Runs after the reading is posted; it is safe because the map never
                    // references the vectors.
                    vectors.forEach { it.fill(0f) }
                }
            } catch (error: Throwable) {
                // Any failure inside `reply` is logged and answered as `count_failed`; `replied`
                // is already set, so no second reply can follow.
                Log.e(
                    "EvlalioHeadcount",
                    "Frame failed: ${error.javaClass.simpleName}: ${error.message}",
                )
                main.post { result.error("count_failed", error.message, null) }
            }
        }

        // Detection runs on this CountImage, whose scale factors `sample()` later uses to map
        // boxes back.
        val nativeInput = CountImage.bounded(nv21, width, height)
        // ML Kit applies `rotation`; sample() maps its boxes back to frame
        // coordinates.
        engine.process(
            InputImage.fromByteArray(
                nativeInput.bytes,
                nativeInput.width,
                nativeInput.height,
                rotation,
                InputImage.IMAGE_FORMAT_NV21,
            ),
        ).addOnSuccessListener(worker) { fullFrameFaces ->
            val full = fullFrameFaces.map { face ->
                sample(rotation, width, height, face, nativeInput)
            }

            // Every third frame, or whenever the full frame finds no faces,
            // also scan one region of the frame.
            val regionNumber = regionIndex++
            if (full.isNotEmpty() && regionNumber % 3 != 0) {
                reply(full)
                return@addOnSuccessListener
            }

            // Regions advance once per three frames. Frames 0, 3 and 6 scan regions 0, 1 and 2.
            // When the full frame finds no faces, frames 1 and 2 also scan region 0.
            val region = CountRegions.at(width, height, regionNumber / 3)
            try {
                // Cropping and bounding can fail, even with OutOfMemoryError; the catches below
                // still answer with the full-frame faces.
                val cropped = CountRegions.crop(nv21, width, height, region)
                val regionInput = CountImage.bounded(cropped, region.width, region.height)
                // The crop keeps the full frame's pixel density so small
                // faces stay detectable.
                engine.process(
                    InputImage.fromByteArray(
                        regionInput.bytes,
                        regionInput.width,
                        regionInput.height,
                        rotation,
                        InputImage.IMAGE_FORMAT_NV21,
                    ),
                ).addOnSuccessListener(worker) { regionFaces ->
                    val merged = full.toMutableList()
                    for (face in regionFaces) {
                        val patch =
                            sample(
                                rotation,
                                width,
                                height,
                                face,
                                regionInput,
                                region,
                            )
                        // Keep a region face only if merging its box with the
                        // existing boxes adds one, so overlapping duplicates
                        // do not inflate the total.
                        val mergedBoxes = merged.map { it.box }
                        // The region box is compared with the merged list as it grows, so two
                        // overlapping region faces are also deduplicated against each other.
                        val afterCount = CountRegions.merge(mergedBoxes, listOf(patch.box))
                            .size
                        if (afterCount > merged.size) merged += patch
                    }
                    reply(merged)
                }.addOnFailureListener(worker) {
                    // If the region pass fails, reply with the full-frame faces.
                    reply(full)
                }
            } catch (error: Exception) {
                reply(full)
            } catch (error: OutOfMemoryError) {
                reply(full)
            }
        }.addOnFailureListener(worker) { error ->
            if (!replied) {
                replied = true
                main.post { result.error("detect_failed", error.message, null) }
            }
        }
    }

    /**
     * Pairs an ML Kit face with its frame-space box. The offsets and scales convert the face's
     * landmark positions the same way.
     */
    private data class Sample(
        val face: Face,
        val box: CountBounds,
        val dx: Int = 0,
        val dy: Int = 0,
        val scaleX: Double = 1.0,
        val scaleY: Double = 1.0,
    )

    /**
     * Maps a detection from the detector image into original-frame coordinates. When `region` is
     * given, it also shifts the box out of the crop through CountRegions.toFrame.
     */
    private fun sample(
        rotation: Int,
        encodedWidth: Int,
        encodedHeight: Int,
        face: Face,
        imageInput: CountImage,
        region: CountRegion? = null,
    ): Sample {
        /**
         * The scales depend on `rotation` because ML Kit reports boxes in the rotated image.
         */
        val scaleX = imageInput.scaleX(rotation)
        val scaleY = imageInput.scaleY(rotation)
        val rawFrameBox = face.boundingBox
        val localBox =
            CountBounds(
                (rawFrameBox.left * scaleX).toInt(),
                (rawFrameBox.top * scaleY).toInt(),
                (rawFrameBox.right * scaleX).toInt(),
                (rawFrameBox.bottom * scaleY).toInt(),
            )
        /**
         * Full-frame detections need no translation, so dx and dy come out as 0.
         */
        val frameBox =
            if (region == null) {
                localBox
            } else {
                CountRegions.toFrame(
                    localBox,
                    region,
                    encodedWidth,
                    encodedHeight,
                    rotation,
                )
            }
        return Sample(
            face,
            frameBox,
            // Offsets and scale factors map landmarks from the detector image
            // back into frame coordinates.
            frameBox.left - localBox.left,
            frameBox.top - localBox.top,
            scaleX,
            scaleY,
        )
    }

    /**
     * Returns null when either eye or the nose base is missing. Otherwise it returns six numbers,
     * x then y for each point, in frame coordinates.
     */
    private fun landmarks(sample: Sample): DoubleArray? {
        val left = sample.face.getLandmark(FaceLandmark.LEFT_EYE)?.position ?: return null
        val right = sample.face.getLandmark(FaceLandmark.RIGHT_EYE)?.position ?: return null
        // The eyes are ordered by x rather than by ML Kit's left or right label, so the first pair
        // is always the leftmost eye in the image; the nose base follows.
        val pairs = listOf(left, right).sortedBy { it.x } + (
            sample.face.getLandmark(FaceLandmark.NOSE_BASE)?.position ?: return null
        )
        // Index 4 reads pairs[2], the nose, as x. For example, x = 100 with scaleX 2.0 and dx 50
        // gives 250.
        return DoubleArray(6) { index ->
            val point = pairs[index / 2]
            if (index % 2 == 0) {
                point.x * sample.scaleX + sample.dx
            } else {
                point.y * sample.scaleY + sample.dy
            }
        }
    }

    /**
     * Resets everything `configure` created plus the count memory and the region cadence. Calling
     * it twice is harmless because the nullable fields are checked and cleared.
     */
    private fun release() {
        memory.clear()
        detector?.close()
        detector = null
        descriptor?.close()
        descriptor = null
        regionIndex = 0
    }
}
