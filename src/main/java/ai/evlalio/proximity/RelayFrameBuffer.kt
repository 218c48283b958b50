/*
 * Reassembles one relay message from ordered frames. Each frame is a 4-byte header (a big-endian
 * 16-bit index, then the total count) followed by data. The text is readable as UTF-8 only after
 * every frame has arrived.
 */
package ai.evlalio.proximity

import java.io.ByteArrayOutputStream

class RelayFrameBuffer {
  private val bytes = ByteArrayOutputStream()
  private var count = 0
  private var next = 0

  val complete get() = count > 0 && next == count

  fun append(value: ByteArray): Boolean {
    if (value.size < 5 || value.size >= 181 || complete) return false
    val index = ((value[0].toInt() and 0xff) shl 8) or (value[1].toInt() and 0xff)
    val total = ((value[2].toInt() and 0xff) shl 8) or (value[3].toInt() and 0xff)
    // Frame 0 fixes the total, and later frames must repeat it; with total 3, indexes 0, 1 and 2
    // complete the message.
    if (index != next || total !in 1..4096 || (index != 0 && total != count)) return false
    if (bytes.size() + value.size - 4 > 64 * 1024) return false
    count = total
    next += 1
    bytes.write(value, 4, value.size - 4)
    return true
  }

  fun payload(): String {
    check(complete)
    return bytes.toString("UTF-8")
  }
}
