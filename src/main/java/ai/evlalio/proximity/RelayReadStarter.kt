/*
 * Tries to start a read up to seven times, scheduling each retry 200 later, and stops silently if
 * isCurrent turns false. If the last try fails, it calls unavailable.
 */
package ai.evlalio.proximity

class RelayReadStarter(private val schedule: (Long, () -> Unit) -> Unit) {
  fun start(isCurrent: () -> Boolean, tryStart: () -> Boolean, unavailable: () -> Unit) {
    fun attempt(retries: Int) {
      if (!isCurrent()) return
      if (tryStart()) return
      if (retries == 6) unavailable() else schedule(200) { attempt(retries + 1) }
    }
    attempt(0)
  }
}
