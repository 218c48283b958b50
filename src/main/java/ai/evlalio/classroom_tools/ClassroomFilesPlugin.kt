/*
 * Connects a Flutter method channel to the Android Storage Access Framework, so Dart can pick one
 * document, save bytes as a new document, or pass PDF page rendering to PdfPagePreview. A pick or
 * save call stores its Result in pending and launches a system activity. onActivityResult later
 * resolves that Result. Reading or writing the chosen URI runs on one background executor, and the
 * answer is posted back to the main looper. complete and fail are the only ways an open request
 * ends; they reset the shared reading and saving flags and zero any save buffer, so only one pick
 * or save is in flight at a time.
 */
package ai.evlalio.classroom_tools

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Document picker returning one validated attachment at a time.
 *
 * The Storage Access Framework handles user consent; this plugin requests no
 * storage permission and caps each selected file to an in-memory size limit.
 * The user-granted URI is never exposed to Dart.
 */
class ClassroomFilesPlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    PluginRegistry.ActivityResultListener {
    /**
     * Application context from the engine binding, used for the content resolver; it is set in
     * onAttachedToEngine before the handler is registered.
     */
    private lateinit var context: Context
    private lateinit var channel: MethodChannel
    /**
     * Current activity binding; it is null between a detach and the next attach, which makes pick
     * and save reply no_activity.
     */
    private var binding: ActivityPluginBinding? = null
    /**
     * Replies from background work are posted through this handler, because channel results must
     * be sent on the platform thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so reads, writes and PDF renders run one at a time off the main thread; it
     * is shut down when the engine detaches.
     */
    private val reader = Executors.newSingleThreadExecutor()
    /**
     * Result of the outstanding pick or save. While it is non-null, new pick and save calls are
     * refused with already_active.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * Set once background work for the current request has started, so a repeated activity result
     * is claimed but not resolved twice.
     */
    private var reading = false
    /**
     * Lowercased extensions accepted for the current pick; they are snapshotted into the reader
     * task before it starts.
     */
    private var extensions: Set<String> = emptySet()
    /**
     * Non-null while a save is pending. The bytes are zeroed and released
     * through [complete] or [fail].
     */
    private var saveBytes: ByteArray? = null
    /**
     * Tells a save apart from a pick, since both return under the same request code.
     */
    private var saving = false
    /**
     * Request code shared by pick and save; results with any other code are left to other
     * listeners.
     */
    private val requestCode = 0x6FE1

    /**
     * Allowed extensions with their MIME types, used for the picker filter, the save type and the
     * reverse lookup for dotless names; jpg and jpeg share image/jpeg.
     */
    private val mimeTypes = mapOf(
        "pdf" to "application/pdf",
        "docx" to
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "txt" to "text/plain",
        "csv" to "text/csv",
        "tsv" to "text/tab-separated-values",
    )

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(
            binding.binaryMessenger,
            "ai.evlalio/classroom_files",
        )
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // pdf_page is dispatched before the pending check, so an open pick or save does not block
        // it.
        if (call.method == "pdf_page") {
            PdfPagePreview.render(
                context = context,
                worker = reader,
                main = main,
                call = call,
                reply = result,
            )
            return
        }

        if (call.method == "save") {
            save(call, result)
            return
        }

        if (call.method != "pick") {
            result.notImplemented()
            return
        }

        // A second pick is rejected rather than overwriting the first Result, which would
        // otherwise never be answered.
        if (pending != null) {
            result.error("already_active", "Dosya seçimi zaten açık.", null)
            return
        }

        val activity = binding?.activity
        if (activity == null) {
            result.error("no_activity", "Uygulamaya dönüp tekrar deneyin.", null)
            return
        }

        // Extensions are lowercased and deduplicated; a missing argument becomes an empty set,
        // which is rejected below.
        val requested = call.argument<List<String>>("extensions")
            ?.map { it.lowercase(Locale.ROOT) }
            ?.toSet()
            .orEmpty()
        val mimes = requested.mapNotNull { mimeTypes[it] }.distinct()
        // One unknown extension rejects the whole request: ["pdf","exe"] fails even though pdf
        // maps, while ["jpg","jpeg"] passes with the single MIME image/jpeg.
        if (requested.isEmpty() || mimes.isEmpty() || !requested.all { mimeTypes.containsKey(it) }) {
            result.error("unsupported", "Dosya türü desteklenmiyor.", null)
            return
        }
        // State is set before launching so onActivityResult can find it; the catch below clears
        // pending again if the launch throws.
        pending = result
        reading = false
        saving = false
        extensions = requested

        try {
            val onlyImages = mimes.all { it.startsWith("image/") }
            val localOnly = call.argument<Boolean>("localOnly") == true
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = if (onlyImages) "image/*" else "*/*"
                // With localOnly and a non-image set, no MIME filter is sent, so every local file
                // is listed and the extension check after reading does the filtering.
                if (onlyImages || !localOnly) {
                    putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
                }
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                if (localOnly) {
                    putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                    // Starts the picker in the Download folder of primary external storage,
                    // through the external storage documents provider.
                    putExtra(
                        DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents",
                            "primary:Download",
                        ),
                    )
                }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The result comes back through the ActivityResultListener registered in
            // onAttachedToActivity.
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            // Clearing pending lets a later pick try again.
            pending = null
            result.error("picker_unavailable", "Dosya seçici açılamadı. Tekrar deneyin.", null)
        }
    }

    /**
     * Saves the given bytes through the system document creation flow. No
     * storage permission is requested and the bytes are zeroed once the call
     * fails or the write completes.
     */
    private fun save(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        if (pending != null) {
            result.error("already_active", "Dosya işlemi zaten açık.", null)
            return
        }
        val activity = binding?.activity
        if (activity == null) {
            result.error("no_activity", "Uygulamaya dönüp tekrar deneyin.", null)
            return
        }
        // Keeps only the last path segment for either slash style, caps it at 180 characters and
        // drops blank names; for example "a/b\rapor.pdf" becomes "rapor.pdf".
        val requestedName = call.argument<String>("name")
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.take(180)
            ?.takeIf { it.isNotBlank() }
        val bytes = call.argument<ByteArray>("bytes")
        if (requestedName == null || bytes == null || bytes.isEmpty()) {
            result.error("invalid_file", "İndirilecek dosya hazırlanamadı.", null)
            return
        }
        // The MIME type comes from the last extension, so "rapor.PDF" gives application/pdf; a
        // dotless name or an unlisted extension gives application/octet-stream.
        val mime = mimeTypes[requestedName.substringAfterLast('.', "").lowercase(Locale.ROOT)]
            ?: "application/octet-stream"
        pending = result
        reading = false
        saving = true
        // The bytes are held until the user chooses a location; complete or fail clears them,
        // including on the launch failure below.
        saveBytes = bytes
        try {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mime
                putExtra(Intent.EXTRA_TITLE, requestedName)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            // Uses fail rather than result.error because pending and saveBytes are already set and
            // must be cleared.
            fail("save_unavailable", "Kaydetme ekranı açılamadı. Tekrar deneyin.")
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        // Returning false leaves foreign request codes, and results with nothing pending, to other
        // listeners.
        if (requestCode != this.requestCode || pending == null) return false
        if (reading) return true
        // A cancelled result gives null; otherwise the single data URI is preferred and the first
        // clip item is the fallback.
        val selected = when {
            resultCode != Activity.RESULT_OK -> null
            data?.data != null -> data.data
            else -> data?.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
        }
        if (selected == null) {
            // RESULT_OK with no URI is an error, while a cancel completes with null so Dart can
            // tell it apart from a failure.
            if (resultCode == Activity.RESULT_OK) {
                fail("missing_file", "Dosya seçimi alınamadı. Dosyayı yeniden seçin.")
            } else {
                complete(null)
            }
            return true
        }

        if (saving) {
            val content = saveBytes
            if (content == null) {
                fail("missing_content", "İndirilecek dosya bellekte bulunamadı.")
                return true
            }
            // reading is set before the hand-off so a duplicate result is ignored while the write
            // runs.
            reading = true
            reader.execute {
                try {
                    // Opens in "w" mode; a null stream is thrown and reported as write_failed,
                    // carrying the exception message when there is one.
                    context.contentResolver.openOutputStream(selected, "w")
                        ?.use { it.write(content) }
                        ?: throw IllegalArgumentException("Dosya konumu açılamadı.")
                    main.post { complete(true) }
                } catch (error: Exception) {
                    main.post {
                        fail("write_failed", error.message ?: "Dosya kaydedilemedi.")
                    }
                } finally {
                    // content is the same array as saveBytes, so it is zeroed on every path after
                    // the write; complete or fail then drops the reference.
                    content.fill(0)
                }
            }
            return true
        }

        // Snapshot for the background thread.
        val accepted = extensions
        reading = true
        reader.execute {
            try {
                // Defaults of "" and -1 mean a missing cursor or column only skips the early
                // checks.
                var name = ""
                var size = -1L
                context.contentResolver.query(
                    selected,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            .takeIf { it >= 0 }
                            ?.let(cursor::getString)
                            .orEmpty()
                        // A null or absent SIZE column leaves -1 (unknown), and only a known size
                        // is checked here.
                        size = cursor.getColumnIndex(OpenableColumns.SIZE)
                            .takeIf { it >= 0 && !cursor.isNull(it) }
                            ?.let(cursor::getLong)
                            ?: -1L
                        // The limit is 5 × 1024 × 1024 = 5,242,880 bytes, so a reported size of
                        // 5,242,881 is rejected before the stream is opened.
                        if (size > BoundedDocumentReader.LIMIT) {
                            throw IllegalArgumentException("Dosya en fazla 5 MB olabilir.")
                        }
                    }
                }
                // A null input stream is reported as read_failed.
                val bytes = context.contentResolver.openInputStream(selected)
                    ?.use { BoundedDocumentReader.read(it) }
                    ?: throw IllegalArgumentException(
                        "Dosya okunamadı. Telefona indirilmiş bir dosya seçin.",
                    )
                // Display names are trimmed the same way as save names, and a blank result falls
                // back to "mazeret".
                name = name.substringAfterLast('/').substringAfterLast('\\').take(180)
                    .ifBlank { "mazeret" }
                // For a dotless name, the byte signatures checked here give jpg or png. Otherwise
                // the provider's MIME type is matched to the first key in mimeTypes, so image/jpeg
                // yields "jpg" because jpg comes before jpeg. If nothing matches, the name stays
                // dotless and is rejected below.
                if (!name.contains('.')) {
                    val detected =
                        if (
                            bytes.size >= 3 &&
                            bytes[0] == 0xFF.toByte() &&
                            bytes[1] == 0xD8.toByte() &&
                            bytes[2] == 0xFF.toByte()
                        ) {
                            "jpg"
                        } else if (
                            bytes.size >= 8 && bytes.take(8).toByteArray().contentEquals(
                                byteArrayOf(
                                    0x89.toByte(),
                                    0x50,
                                    0x4E,
                                    0x47,
                                    0x0D,
                                    0x0A,
                                    0x1A,
                                    0x0A,
                                ),
                            )
                        ) {
                            "png"
                        } else {
                            mimeTypes.entries.firstOrNull { it.value == context.contentResolver.getType(selected) }?.key
                        }
                    detected?.let { name = "$name.$it" }
                }
                // The extension is the text after the last dot, lowercased, so "scan.JPEG" gives
                // "jpeg", which must be in the accepted set.
                val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
                if (extension !in accepted) {
                    throw IllegalArgumentException(
                        "Dosya türü desteklenmiyor. JPG, PNG, PDF veya izin verilen bir belge seçin.",
                    )
                }
                val safeName = name
                main.post {
                    // Dart receives only the cleaned name and the bytes, never the URI.
                    complete(mapOf("name" to safeName, "bytes" to bytes))
                }
            } catch (error: Exception) {
                // Any exception, including the size check above, reaches Dart as read_failed with
                // its message when present.
                main.post {
                    fail(
                        "read_failed",
                        error.message ?: "Dosya okunamadı. Tekrar seçin.",
                    )
                }
            }
        }
        return true
    }

    /**
     * Clears all request state before replying, so Dart may start a new request from its callback;
     * when nothing is pending it only resets.
     */
    private fun complete(value: Any?) {
        val current = pending
        pending = null
        reading = false
        saving = false
        saveBytes?.fill(0)
        saveBytes = null
        current?.success(value)
    }

    /**
     * Performs the same reset as complete, but replies with an error.
     */
    private fun fail(code: String, message: String) {
        val current = pending
        pending = null
        reading = false
        saving = false
        saveBytes?.fill(0)
        saveBytes = null
        current?.error(code, message, null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addActivityResultListener(this)
    }

    /**
     * A configuration change detaches and reattaches the listener while pending is kept, so a
     * picker opened before a rotation still resolves.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        binding?.removeActivityResultListener(this)
        binding = null
    }

    /**
     * Any open pick or save is answered engine_closed and its bytes are zeroed before the executor
     * stops; queued tasks still run, and their posted replies find pending null and send nothing.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        fail("engine_closed", "Uygulama kapandı. Dosyayı yeniden seçin.")
        reader.shutdown()
    }
}
