package ai.evlalio

import ai.evlalio.teacher.MainActivity
import android.os.Looper
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the app's Dart side: launches MainActivity on a new "teacher" engine and calls its channels. */
object DartSide {
    fun launch(): ActivityController<MainActivity> {
        androidkeystore.standin.AndroidKeyStoreStandIn.install(org.robolectric.RuntimeEnvironment.getApplication())
        // The platform starts the manifest's ML Kit init provider once with the app's process; Robolectric does not.
        if (runCatching { MlKitContext.getInstance() }.isFailure) {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "ai.evlalio.teacher.mlkitinitprovider")
        }
        FlutterEngineCache.getInstance().remove("teacher")
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val messenger: BinaryMessenger get() = FlutterEngineCache.getInstance().get("teacher")!!.dartExecutor.binaryMessenger

    /** Sends a call without waiting for its reply. */
    fun send(channel: String, method: String, arguments: Any? = null) =
        Reply().also { messenger.send(channel, method, arguments, it) }

    /** Runs the main looper until [condition] holds, for at most [seconds]. */
    fun idleUntil(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!condition()) Thread.sleep(5)
        }
    }

    /** Sends a call and waits for its reply, running the main looper meanwhile. */
    fun call(channel: String, method: String, arguments: Any? = null) = send(channel, method, arguments).await()
}

class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var details: Any? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        message = errorMessage
        details = errorDetails
        done = true
    }

    override fun notImplemented() {
        notImplemented = true
        done = true
    }

    /** Runs the main looper until the reply arrives, for at most [seconds]. */
    fun await(seconds: Long = 20): Reply {
        DartSide.idleUntil(seconds) { done }
        check(done) { "no reply within $seconds s" }
        return this
    }
}
