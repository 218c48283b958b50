package com.brimelio.android.internal.errortracking

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.max
import kotlin.math.min

/**
 * Persists the opt-out intervals of one BrimeLio project in the native crash preferences, keyed by the project token.
 * Closed intervals are stored as `start:end` records separated by `;`, and an open interval as its start time.
 */
internal class NativeCrashOptOutIntervalStore(
    context: Context,
    projectToken: String,
) {
    private val preferences = context.nativeCrashPreferences()
    private val openKey = OPEN_KEY_PREFIX + projectToken
    private val closedKey = CLOSED_KEY_PREFIX + projectToken

    /** Records that the instance is opted out from [nowMs]. Keeps the earlier start when already open. */
    fun open(nowMs: Long) {
        synchronized(lock) {
            val existing = openSince()
            if (existing != null && existing <= nowMs) return
            // Opening over an interval that starts after [nowMs] extends it backwards, so the window
            // between the two is known to have been opted out.
            if (existing != null) close(nowMs)
            preferences.edit().putLong(openKey, nowMs).commitOrThrow()
        }
    }

    /** Closes the open interval at [nowMs]. Does nothing when there is no open interval. */
    fun close(nowMs: Long) {
        synchronized(lock) {
            val start = openSince() ?: return
            val interval = min(start, nowMs)..max(start, nowMs)
            val intervals = bounded(parseIntervals(preferences.getString(closedKey, null)) + listOf(interval))
            preferences.edit()
                .putString(closedKey, serialize(intervals))
                .remove(openKey)
                .commitOrThrow()
        }
    }

    // A failed write throws instead of being silently lost.
    private fun SharedPreferences.Editor.commitOrThrow() {
        check(commit()) { "the native crash preferences could not be written" }
    }

    /** Returns every opted-out interval including an open one extended to [nowMs]. */
    fun intervals(nowMs: Long): List<LongRange> =
        synchronized(lock) {
            val all = preferences.all
            val closed = keysWithPrefix(all, CLOSED_KEY_PREFIX)
                .flatMap { parseIntervals(all[it] as? String) }
            val open = keysWithPrefix(all, OPEN_KEY_PREFIX)
                .mapNotNull { all[it] as? Long }
                .map { start -> min(start, nowMs)..max(start, nowMs) }
            closed + open
        }

    /** Drops the closed intervals that end at or before [watermarkMs]. */
    fun prune(watermarkMs: Long) {
        synchronized(lock) {
            val all = preferences.all
            val editor = preferences.edit()
            var changed = false
            keysWithPrefix(all, CLOSED_KEY_PREFIX).forEach { key ->
                val intervals = parseIntervals(all[key] as? String)
                val kept = intervals.filter { it.last > watermarkMs }
                if (kept.size != intervals.size) {
                    editor.putString(key, serialize(kept))
                    changed = true
                }
            }
            if (changed) editor.apply()
        }
    }

    private fun openSince(): Long? = if (preferences.contains(openKey)) preferences.getLong(openKey, 0) else null

    private fun keysWithPrefix(
        all: Map<String, *>,
        prefix: String,
    ): List<String> = all.keys.filter { it.startsWith(prefix) }

    private fun parseIntervals(serialized: String?): List<LongRange> {
        if (serialized == null) return emptyList()
        return serialized.split(';')
            .mapNotNull { record ->
                val parts = record.split(':')
                val start = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
                val end = parts.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
                start..end
            }
    }

    private fun serialize(intervals: List<LongRange>): String =
        intervals.joinToString(";") { "${it.first}:${it.last}" }

    private fun bounded(intervals: List<LongRange>): List<LongRange> {
        if (intervals.size <= MAX_INTERVALS) return intervals
        // Merges the two oldest intervals instead of dropping one, so no opted-out time is forgotten.
        val merged = min(intervals[0].first, intervals[1].first)..max(intervals[0].last, intervals[1].last)
        return listOf(merged) + intervals.drop(2)
    }

    private companion object {
        const val OPEN_KEY_PREFIX = "optOutSince:"
        const val CLOSED_KEY_PREFIX = "optOutIntervals:"
        const val MAX_INTERVALS = 32

        // Shared by every store instance so a read-modify-write cannot interleave.
        @JvmField
        val lock = Any()
    }
}
