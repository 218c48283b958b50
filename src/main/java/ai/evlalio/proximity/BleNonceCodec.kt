/*
 * Turns an anchor advertisement into a nonce string for BleScanner. It never throws, and
 * unreadable input simply gives null.
 */
package ai.evlalio.proximity

import java.util.Base64

/**
 * BLE reklamından 16 baytlık oturum nonce'unu küçük harfli hex olarak
 * çözer. Önce 16 baytlık service data denenir; yoksa cihaz adı 32
 * karakterlik hex ya da 22 karakterlik base64url (16 bayt) olarak
 * okunur. Hiçbiri tanınmazsa null döner.
 */
internal object BleNonceCodec {
    fun decode(data: ByteArray?, name: String?): String? {
        if (data != null && data.size == 16) {
            // %02x on a Byte prints its unsigned value, so -1 becomes "ff".
            return data.joinToString("") { "%02x".format(it) }
        }
        val value = name ?: return null
        if (value.matches(Regex("^[0-9a-fA-F]{32}$"))) return value.lowercase()
        if (!value.matches(Regex("^[A-Za-z0-9_-]{22}$"))) return null
        return try {
            // Two padding characters make 24 characters. A result other than 16 bytes, or a
            // decoding error, gives null.
            val bytes = Base64.getUrlDecoder().decode("$value==")
            if (bytes.size == 16) {
                bytes.joinToString("") { "%02x".format(it) }
            } else {
                null
            }
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
