/*
 * Stand-in for Flutter's FlutterActivity (the Flutter engine is a host that is not served). It
 * takes its engine from FlutterEngineCache under getCachedEngineId(), else from
 * provideFlutterEngine, else a new one; attaches itself to the engine's plugins; then calls
 * configureFlutterEngine, whose default registers the generated plugins. It forwards activity and
 * permission results to the attached plugins' listeners, and destroys the engine with itself only
 * when shouldDestroyEngineWithHost() says so.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterActivity : Activity() {
    private var engine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cachedEngineId = getCachedEngineId()
        val flutterEngine = if (cachedEngineId != null) {
            checkNotNull(FlutterEngineCache.getInstance().get(cachedEngineId)) {
                "The requested cached FlutterEngine did not exist in the FlutterEngineCache: '$cachedEngineId'"
            }
        } else {
            provideFlutterEngine(this) ?: FlutterEngine(this)
        }
        engine = flutterEngine
        flutterEngine.plugins.attachToActivity(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun provideFlutterEngine(context: Context): FlutterEngine? = null

    open fun getCachedEngineId(): String? = intent.getStringExtra("cached_engine_id")

    open fun shouldDestroyEngineWithHost(): Boolean = getCachedEngineId() == null

    /** Registers the plugins that Flutter's tool lists in GeneratedPluginRegistrant. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
    }

    override fun onDestroy() {
        engine?.plugins?.detachFromActivity()
        if (shouldDestroyEngineWithHost()) engine?.destroy()
        engine = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        engine?.plugins?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        engine?.plugins?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
