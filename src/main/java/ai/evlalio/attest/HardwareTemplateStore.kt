/*
 * Encrypts and decrypts byte blobs with one AES-256-GCM key per label and signing-key pair, kept
 * in the Android Keystore and accepted only when it sits in secure hardware. wrap creates the key
 * on first use, but unwrap needs it to exist already, so a blob can be read only after wrap has
 * run for the same pair and before delete removes the key.
 */
package ai.evlalio.attest

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/** Encrypts templates with a hardware-backed AES-GCM key kept in the Android Keystore. */
class HardwareTemplateStore {
    /**
     * Opened once per instance; load(null) is how the Android Keystore is initialised, since it
     * takes no file or password.
     */
    private val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun alias(label: String, signingKey: String): String {
        // Labels must start with the ai.evlalio. prefix and be at most 128 characters, or require
        // throws IllegalArgumentException before any key is touched.
        require(label.startsWith("ai.evlalio.") && label.length <= 128)
        return "$label.aes.v1.$signingKey"
    }

    private fun key(label: String, signingKey: String, create: Boolean): SecretKey {
        // setUnlockedDeviceRequired, used below, exists only from API 28 (P), so older devices are
        // refused outright.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            throw AttestError("hardware_unavailable", "Android 8 icin guvenli sablon anahtari destegi gerekli")
        }
        val keyAlias = alias(label, signingKey)
        if (!store.containsAlias(keyAlias)) {
            if (!create) throw AttestError("template_key_missing", "Sablon anahtari bulunamadi")
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUnlockedDeviceRequired(true)
                    .build()
            )
            generator.generateKey()
        }
        val entry = store.getKey(keyAlias, null) as SecretKey
        val info = SecretKeyFactory.getInstance(entry.algorithm, "AndroidKeyStore")
            .getKeySpec(entry, KeyInfo::class.java) as KeyInfo
        // A key held only in software is deleted, so a later call generates a fresh one instead of
        // reusing it, and this call fails.
        if (!info.isInsideSecureHardware) {
            store.deleteEntry(keyAlias)
            throw AttestError("hardware_unavailable", "Sablon icin donanim anahtari kullanilamiyor")
        }
        return entry
    }

    // Output layout: version byte (1), 12-byte IV, then ciphertext with the GCM tag.
    fun wrap(label: String, signingKey: String, bytes: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(label, signingKey, true))
        // Binding the label and signing key as associated data means a blob only decrypts under
        // the same pair it was wrapped with.
        cipher.updateAAD("$label:$signingKey".toByteArray())
        check(cipher.iv.size == 12)
        return byteArrayOf(1) + cipher.iv + cipher.doFinal(bytes)
    }

    fun unwrap(label: String, signingKey: String, bytes: ByteArray): ByteArray {
        // The 29-byte minimum is 1 version byte, a 12-byte IV and the 16-byte (128-bit) GCM tag,
        // which is what wrap produces for empty plaintext.
        require(bytes.size >= 29 && bytes[0] == 1.toByte()) { "Gecersiz sablon bicimi" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(label, signingKey, false), GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
        cipher.updateAAD("$label:$signingKey".toByteArray())
        // doFinal throws if the tag does not verify, for example when label or signingKey differ
        // from those used in wrap or the bytes were altered.
        return cipher.doFinal(bytes.copyOfRange(13, bytes.size))
    }

    fun delete(label: String, signingKey: String) = store.deleteEntry(alias(label, signingKey))
}
