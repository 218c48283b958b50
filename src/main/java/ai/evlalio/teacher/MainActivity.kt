/*
 * Hosts the Flutter UI on an engine cached under the key "teacher", which outlives the activity.
 * It registers the native channels on that engine. It also routes activity-result and permission
 * callbacks back to the component whose request code they carry.
 */
package ai.evlalio.teacher

import android.content.Context
import android.content.Intent
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

class MainActivity : FlutterFragmentActivity() {
    private var documentScanner: SheetDocumentScanner? = null

    // Motor önbellekte "teacher" anahtarıyla paylaşılır: Dart çalışıyorsa aynı
    // motor yeniden kullanılır, değilse yenisi başlatılıp önbelleğe konur.
    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        val cache = FlutterEngineCache.getInstance()
        var engine = cache.get("teacher")
        // An entry whose Dart code has stopped running is dropped and replaced by a fresh engine.
        if (engine == null || !engine.dartExecutor.isExecutingDart) {
            cache.remove("teacher")
            // The engine is built on the application context so it does not hold on to this
            // activity.
            engine = FlutterEngine(context.applicationContext)
            engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
            cache.put("teacher", engine)
        }
        return engine
    }

    // Önbellekteki motor Activity ile birlikte yok edilmez.
    override fun shouldDestroyEngineWithHost(): Boolean = false

    /**
     * FlutterFragmentActivity attaches to the cached engine by this id, so the id must match the key used
     * in provideFlutterEngine.
     */
    override fun getCachedEngineId(): String? {
        provideFlutterEngine(applicationContext)  // motorun önbellekte hazır olmasını sağlar
        return "teacher"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Stores the configured engine under the same key, so later lookups find the engine the
        // channels were registered on.
        FlutterEngineCache.getInstance().put("teacher", flutterEngine)
        PushChannel.kaydet(this, flutterEngine)
        // Runtime izinleri ihtiyaç anında (kamera, bildirim…) — motordan istenir.
        IzinKanali.kaydet(this, flutterEngine)
        // The scanner is kept so onDestroy can detach it and onActivityResult can forward results
        // to it.
        documentScanner = SheetDocumentScanner.attach(this, flutterEngine)
        SheetTextRecognizer.register(this, flutterEngine)
    }

    override fun onDestroy() {
        documentScanner?.detach(this)
        super.onDestroy()
    }

    @Deprecated("Activity result callback required by the scanner")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A true return means the scanner consumed this result.
        if (documentScanner?.onActivityResult(requestCode, resultCode, data) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Each channel claims only its own request code; codes claimed by neither go to the
        // superclass.
        if (IzinKanali.izinSonucu(this, requestCode)) return
        if (!PushChannel.izinSonucu(requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
