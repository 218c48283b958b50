/*
 * Counts distinct people across frames by matching unit-length descriptors, using the dot product
 * as similarity. A new descriptor starts as pending and is counted only once a later frame matches
 * it again, while pending entries go stale after 20 unmatched frames. Discarded descriptors and
 * samples are zeroed, and each person is matched at most once per frame.
 */
package ai.evlalio.head_count

import kotlin.math.sqrt

class CountMemory {
    private val confirmed = mutableListOf<Person>()
    private val pending = mutableListOf<Person>()
    private var frame = 0L
    val total: Int get() = confirmed.size

    /**
     * Returns the confirmed count after this frame, so repeated sightings of the same person do
     * not raise it.
     */
    fun addFrame(descriptors: List<FloatArray>): Int {
        frame += 1
        pending.removeAll { person ->
            val stale = frame - person.lastFrame > 20L
            if (stale) eraseSamples(person)
            stale
        }
        val used = mutableSetOf<Person>()
        for (rawDescriptor in descriptors) {
            // Descriptors that are empty, non-finite or near zero are skipped, and zeroing below
            // touches only the normalized copy, never the caller's array.
            val descriptor = normalized(rawDescriptor) ?: continue
            val confirmedMatch = confirmed.filter { it !in used }
                .maxByOrNull { it.score(descriptor) }
            val confirmedSimilarity = confirmedMatch?.score(descriptor) ?: -1f
            if (confirmedMatch != null && confirmedSimilarity >= MATCH) {
                used.add(confirmedMatch)
                if (confirmedSimilarity >= CONFIRM && confirmedMatch.samples.size < 3) {
                    confirmedMatch.samples.add(descriptor)
                } else {
                    descriptor.fill(0f)
                }
                continue
            }
            // Too close to someone already counted to be treated as a new person.
            if (confirmed.any { it.score(descriptor) >= UNCERTAIN }) {
                descriptor.fill(0f)
                continue
            }
            val pendingMatch =
                pending.filter { it !in used }.maxByOrNull { it.score(descriptor) }
                    ?.takeIf { it.score(descriptor) >= CONFIRM }
            if (pendingMatch != null) {
                used.add(pendingMatch)
                pendingMatch.lastFrame = frame
                pendingMatch.hits += 1
                if (pendingMatch.samples.size < 3) pendingMatch.samples.add(descriptor)
                else descriptor.fill(0f)
                // A new entry starts with one hit and is marked used in its own frame, so
                // promotion needs a match in a later frame.
                if (pendingMatch.hits >= 2) {
                    pending.remove(pendingMatch)
                    if (confirmed.size < MAX_PEOPLE) confirmed.add(pendingMatch)
                    else eraseSamples(pendingMatch)
                }
            } else if (pending.size < MAX_PENDING && confirmed.size < MAX_PEOPLE) {
                val person = Person(mutableListOf(descriptor), frame)
                pending.add(person)
                used.add(person)
            } else {
                descriptor.fill(0f)
            }
        }
        return total
    }

    fun clear() {
        (confirmed + pending).forEach(::eraseSamples)
        confirmed.clear()
        pending.clear()
        frame = 0L
    }

    private fun eraseSamples(person: Person) {
        person.samples.forEach { it.fill(0f) }
    }

    private class Person(
        val samples: MutableList<FloatArray>,
        var lastFrame: Long,
        var hits: Int = 1,
    ) {
        /**
         * Best dot product over up to three samples; a length mismatch scores -1 and never
         * matches.
         */
        fun score(value: FloatArray): Float =
            samples.maxOf { sample ->
                if (sample.size != value.size) -1f
                else sample.indices.sumOf { (sample[it] * value[it]).toDouble() }.toFloat()
            }
    }

    companion object {
        private const val MAX_PEOPLE = 500
        private const val MAX_PENDING = 64
        const val CONFIRM = 0.55f
        const val MATCH = 0.40f
        const val UNCERTAIN = 0.25f

        /**
         * For example, [3, 4] has norm 5 and becomes [0.6, 0.8].
         */
        fun normalized(raw: FloatArray): FloatArray? {
            if (raw.isEmpty() || raw.any { !it.isFinite() }) return null
            val norm = sqrt(raw.sumOf { (it * it).toDouble() }).toFloat()
            if (norm < 0.000001f) return null
            return FloatArray(raw.size) { raw[it] / norm }
        }
    }
}
