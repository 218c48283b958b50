/*
 * Reads a whole stream into memory in 32 KB chunks and throws IllegalArgumentException if it
 * exceeds LIMIT bytes or is empty.
 */
package ai.evlalio.classroom_tools

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

object BoundedDocumentReader {
    const val LIMIT = 5 * 1024 * 1024

    @Throws(IOException::class)
    fun read(input: InputStream): ByteArray {
        val buffer = ByteArrayOutputStream()
        val data = ByteArray(32 * 1024)
        while (true) {
            val count = input.read(data)
            if (count < 0) {
                break
            }
            // Checked before writing, so the buffer never holds more than LIMIT bytes.
            require(buffer.size() + count <= LIMIT) { "Dosya en fazla 5 MB olabilir." }
            buffer.write(data, 0, count)
        }
        // An empty stream is only detected here, after reading reaches the end.
        require(buffer.size() > 0) { "Dosya boş." }
        return buffer.toByteArray()
    }
}
