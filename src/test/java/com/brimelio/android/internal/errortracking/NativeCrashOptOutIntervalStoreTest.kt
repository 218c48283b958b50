/*
 * Exercises NativeCrashOptOutIntervalStore, which keeps opt-out intervals per token across
 * instances. A 33rd closed interval folds the two oldest into one, so 32 are kept. prune(315)
 * leaves only the intervals after that time. An interval still open is reported as ending at the
 * time passed to intervals.
 */
package com.brimelio.android.internal.errortracking

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeCrashOptOutIntervalStoreTest {
    private fun store(token: String) = NativeCrashOptOutIntervalStore(RuntimeEnvironment.getApplication(), token)

    @Test
    fun keepsOptOutIntervalsPerProject() {
        val c = store("c")
        repeat(33) { c.open(it * 10L); c.close(it * 10L + 5) }
        // Worked: 33 pairs, 0..5 through 320..325, come back as 32, with 0..5 and 10..15 merged
        // into 0..15.
        assertEquals(listOf(0L..15L) + (2..32).map { it * 10L..it * 10L + 5 }, c.intervals(999))
        c.prune(315)
        assertEquals(listOf(320L..325L), c.intervals(999))
        c.prune(999)

        val a = store("a")
        a.open(100)
        a.close(200)
        assertEquals(listOf(100L..200L), a.intervals(300))
        a.open(400)
        // 400 was opened but never closed, so it ends at 500, the time given.
        assertEquals(listOf(100L..200L, 400L..500L), a.intervals(500))
        a.open(350)
        store("b").apply { open(50); close(70) }
        // A new store on token "a" reads back what the earlier instance wrote.
        assertEquals(setOf(100L..200L, 350L..400L, 350L..600L, 50L..70L), store("a").intervals(600).toSet())
    }
}
