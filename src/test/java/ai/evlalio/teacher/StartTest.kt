/*
 * Checks that launching the teacher app starts Dart on an engine cached under the key "teacher",
 * with exactly the nine listed channels registered. The first activity is then destroyed and a
 * fresh MainActivity is set up. That activity must find the same cached engine, the same
 * AttestPlugin instance and the same channel set, so it neither replaces the engine nor
 * re-registers anything.
 */
package ai.evlalio.teacher

import ai.evlalio.DartSide
import ai.evlalio.attest.AttestPlugin
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchRegistersEveryChannelOnTheCachedEngineOnce() {
        val first = DartSide.launch()
        // The !! makes the test fail at this line if launch left no engine in the cache under this
        // key.
        val engine = FlutterEngineCache.getInstance().get("teacher")!!
        assertTrue(engine.dartExecutor.isExecutingDart)
        val channels = setOf(
            "ai.evlalio/push", "ai.evlalio/izin", "ai.evlalio/sheet_scanner", "ai.evlalio/sheet_text",
            "ai.evlalio/attest", "ai.evlalio/classroom_files", "ai.evlalio.head_count/method",
            "ai.evlalio/proximity", "ai.evlalio/proximity/events",
        )
        assertEquals(channels, DartSide.messenger.channels)
        val attest = engine.plugins.get(AttestPlugin::class.java)
        // Destroying the first activity means the next one can only reach the engine through the
        // cache.
        first.pause().stop().destroy()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(engine, FlutterEngineCache.getInstance().get("teacher"))
        // assertSame checks identity, not just class, so a newly built AttestPlugin on the engine
        // would fail here.
        assertSame(attest, engine.plugins.get(AttestPlugin::class.java))
        assertEquals(channels, DartSide.messenger.channels)
    }
}
