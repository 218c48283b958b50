package ai.evlalio.teacher

import ai.evlalio.DartSide
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a device would: MainActivity launched under Robolectric on the stand-in Flutter
 * engine. Then it plays Dart's part for one call, and prints the engine, its channels and the reply.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        DartSide.launch()
        val engine = FlutterEngineCache.getInstance().get("teacher")!!
        println("engine \"teacher\" cached, Dart executing: ${engine.dartExecutor.isExecutingDart}")
        DartSide.messenger.channels.sorted().forEach { println("channel: $it") }
        val reply = DartSide.call("ai.evlalio/izin", "durum", listOf("android.permission.CAMERA", "android.permission.POST_NOTIFICATIONS"))
        println("ai.evlalio/izin durum -> ${reply.value}")
    }
}
