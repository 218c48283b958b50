/*
 * Derives per-frame data sizes from an MTU, raised to at least 23 and capped at 180 before
 * headers. For example, MTU 100 gives 93 bytes per write and 96 bytes per read.
 */
package ai.evlalio.proximity

object RelayTransport {
  /**
   * A read is accepted only when the flag for its own phase is set.
   */
  fun acceptsRead(phase: String, context: Boolean, result: Boolean) =
    (phase == "context" && context) || (phase == "result" && result)

  // Data bytes per written frame after the 4-byte index/total header.
  fun writeDataSize(mtu: Int) = minOf(180, maxOf(23, mtu) - 3) - 4

  fun readDataSize(mtu: Int) = minOf(180, maxOf(23, mtu) - 2) - 2
}
