/*
 * Unit checks for the relay's pure parts: RelayFrameBuffer assembling framed messages,
 * RelayTransport's frame sizes and read rule, RelayReadStarter's retry schedule, and
 * BleNonceCodec's choice between service data and name. frame() builds the header RelayFrameBuffer
 * reads: two big-endian bytes of index, two of total, then the body.
 */
package ai.evlalio.proximity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RelayRulesTest {
    private fun frame(index: Int, total: Int, body: ByteArray) =
        byteArrayOf((index shr 8).toByte(), index.toByte(), (total shr 8).toByte(), total.toByte()) + body

    @Test
    fun frameBufferTakesOnlyTheNextFrameOfOneMessage() {
        val text = "öğrenci".toByteArray()
        val buffer = RelayFrameBuffer()
        // payload() throws until a whole message is in.
        assertThrows(IllegalStateException::class.java) { buffer.payload() }
        // These are rejected: a first frame with index 1, a total of 0, a total of 4097, an empty
        // body and a 177-byte body.
        assertFalse(buffer.append(frame(1, 2, text)))
        assertFalse(buffer.append(frame(0, 0, text)))
        assertFalse(buffer.append(frame(0, 4097, text)))
        assertFalse(buffer.append(frame(0, 2, ByteArray(0))))
        assertFalse(buffer.append(frame(0, 2, ByteArray(177))))
        // The UTF-8 text is 9 bytes. Splitting after 3 cuts inside a character, which works
        // because decoding happens on the joined bytes.
        assertTrue(buffer.append(frame(0, 2, text.copyOf(3))))
        // A frame whose total differs from the first frame's is refused and does not advance the
        // buffer.
        assertFalse(buffer.append(frame(1, 3, text.copyOfRange(3, text.size))))
        assertTrue(buffer.append(frame(1, 2, text.copyOfRange(3, text.size))))
        assertEquals("öğrenci", buffer.payload())
        // Once the message is complete, nothing more is taken.
        assertFalse(buffer.append(frame(2, 2, text)))

        val big = RelayFrameBuffer()
        // Full 176-byte frames are accepted while the total stays within 65536 bytes: 372 frames
        // make 65472, and a 373rd would pass the limit.
        assertEquals(65536 / 176, (0 until 400).takeWhile { big.append(frame(it, 400, ByteArray(176))) }.size)
    }

    @Test
    fun transportSizesFramesFromTheMtuWithinTheAttLimits() {
        // Write size is the MTU minus 7 and read size the MTU minus 4, each clamped. 100 gives 93
        // and 96, 23 and below give 16 and 19, and large values stop at 176 and 178.
        assertEquals(listOf(16, 16, 93, 176, 176), listOf(0, 23, 100, 187, 517).map(RelayTransport::writeDataSize))
        assertEquals(listOf(19, 19, 96, 178, 178), listOf(0, 23, 100, 182, 517).map(RelayTransport::readDataSize))
        // The largest write size fits in one frame of the buffer.
        assertTrue(RelayFrameBuffer().append(frame(0, 1, ByteArray(RelayTransport.writeDataSize(517)))))
        // A read kind is accepted only when its own flag is set; a kind such as write is refused
        // even with both flags set.
        assertTrue(RelayTransport.acceptsRead("context", context = true, result = false))
        assertTrue(RelayTransport.acceptsRead("result", context = false, result = true))
        assertFalse(RelayTransport.acceptsRead("context", context = false, result = true))
        assertFalse(RelayTransport.acceptsRead("write", context = true, result = true))
    }

    @Test
    fun readStarterRetriesEvery200MsUpToSevenTriesUnlessSuperseded() {
        val delays = mutableListOf<Long>()
        // The scheduler runs each task at once and records its delay, so the whole retry chain
        // runs inside start.
        val starter = RelayReadStarter { delay, task -> delays += delay; task() }
        var tries = 0
        var unavailable = 0
        // Every try fails: seven tries with six 200 ms waits between them, then the third callback
        // once.
        starter.start({ true }, { tries++; false }, { unavailable++ })
        assertEquals(7, tries)
        assertEquals(List(6) { 200L }, delays)
        assertEquals(1, unavailable)
        tries = 0
        // Success on the third try stops the retries without calling the third callback.
        starter.start({ true }, { ++tries == 3 }, { unavailable++ })
        assertEquals(3, tries)
        tries = 0
        // Once the first callback returns false, retries stop and the third callback is not called
        // either.
        starter.start({ tries < 2 }, { tries++; false }, { unavailable++ })
        assertEquals(2, tries)
        assertEquals(1, unavailable)
    }

    @Test
    fun nonceCodecPrefersSixteenBytesOfServiceDataThenAWellFormedName() {
        val hex = "00112233445566778899aabbccddeeff"
        val bytes = ByteArray(16) { (it * 17).toByte() }
        // Sixteen bytes of service data win over the name.
        assertEquals(hex, BleNonceCodec.decode(bytes, "ffeeddccbbaa99887766554433221100"))
        // With 15 bytes the name is used instead, and uppercase hex comes back lowercase.
        assertEquals(hex, BleNonceCodec.decode(ByteArray(15), hex.uppercase()))
        assertNull(BleNonceCodec.decode(ByteArray(15), null))
        // A 31-character hex name and the two Base64-looking names below all give null.
        assertNull(BleNonceCodec.decode(null, hex.drop(1)))
        assertNull(BleNonceCodec.decode(null, "ABEiM0RVZneImaq7zN3u/w"))
        assertNull(BleNonceCodec.decode(null, "ABEiM0RVZneImaq7zN3u_w8"))
    }
}
