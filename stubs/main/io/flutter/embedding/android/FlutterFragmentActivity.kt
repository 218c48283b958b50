/*
 * Stand-in for Flutter's FlutterFragmentActivity (the Flutter engine is a host that is not served),
 * an androidx FragmentActivity. It takes its engine from FlutterEngineCache under
 * getCachedEngineId(), else from provideFlutterEngine, else a new one; attaches itself to the
 * engine's plugins, which detaches any activity attached before it; then calls
 * configureFlutterEngine, whose default registers the generated plugins. While it is the engine's
 * attached activity it forwards activity and permission results to the plugins' listeners, and on
 * destroy detaches from the engine, destroying it only when shouldDestroyEngineWithHost() says so.
 */
package io.flutter.embedding.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterFragmentActivity : FragmentActivity() {
    private var engine: FlutterEngine? = null

    /** The engine while this activity is the one attached to it; a later activity takes it over. */
    private val attachedEngine get() = engine?.takeIf { it.plugins.activity === this }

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
        attachedEngine?.let {
            it.plugins.detachFromActivity()
            if (shouldDestroyEngineWithHost()) it.destroy()
        }
        engine = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        attachedEngine?.plugins?.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Android")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        attachedEngine?.plugins?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
