/*
 * Reads the Android Key Attestation extension from a certificate into a ParsedAttestation of
 * readable labels and nullable values, and derives a key identifier from the public key. parse
 * gets the key description through the Asn1 helpers. It picks the security level and boot state
 * from enumerated fields and reads the patch level and application identity from the authorization
 * lists. It also passes the user-authentication tags to describeAuthType. A missing extension or a
 * thrown Exception yields a fallback result with parseError set instead of propagating.
 */
package ai.evlalio.attest

import android.util.Base64

import java.security.MessageDigest
import java.security.cert.X509Certificate

/**
 * Anahtar sertifikasindaki Android Key Attestation uzantisini
 * (OID 1.3.6.1.4.1.11129.2.1.17) ayriştirir.
 *
 * Bu katman yalnizca gozlemi cikarir; ham sertifikalar sunucuya gonderilir
 * ve dogrulama orada yapilir.
 */
object AttestationParser {
    internal const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"
    private const val LEVEL_SOFTWARE = 0
    private const val LEVEL_TRUSTED_ENVIRONMENT = 1
    private const val LEVEL_STRONGBOX = 2
    private const val BOOT_VERIFIED = 0
    private const val BOOT_SELF_SIGNED = 1
    private const val BOOT_UNVERIFIED = 2
    private const val BOOT_FAILED = 3

    // KeyMint etiket numaralari.
    private const val TAG_NO_AUTH_REQUIRED = 503
    private const val TAG_USER_AUTH_TYPE = 504
    private const val TAG_AUTH_TIMEOUT = 505
    private const val TAG_UNLOCKED_DEVICE_REQUIRED = 509

    // HardwareAuthenticatorType bit alanlari.
    private const val AUTH_PASSWORD = 1L
    private const val AUTH_FINGERPRINT = 2L
    private const val AUTH_ANY = 0xFFFFFFFFL

    fun parse(cert: X509Certificate): ParsedAttestation {
        // Without the extension, the result reports software level and unknown boot and auth
        // state, with explanatory parseError text.
        val ext = cert.getExtensionValue(ATTESTATION_OID)
            ?: return ParsedAttestation(
                securityLevel = "software",
                verifiedBootState = "unknown",
                packageName = null,
                signingCertSha256 = null,
                osPatchLevel = null,
                userAuthRequired = null,
                userAuthType = "unknown",
                authTimeoutSeconds = null,
                note = "attestation uzantisi yok - anahtar yazilimda uretilmis olabilir",
            )

        // Exceptions from the ASN.1 walk or AppIdParser are caught below, so a malformed extension
        // gives a fallback naming the exception class.
        return try {
            val key = Asn1.readOctetStringWrappedSequence(ext)
            // Element 1 of the key description holds the security level; any unlisted value maps
            // to software, e.g. 2 gives strongBox and 5 gives software.
            val attestationSecurityLevel = when (Asn1.enumeratedAt(key, 1)) {
                LEVEL_STRONGBOX -> "strongBox"
                LEVEL_TRUSTED_ENVIRONMENT -> "trustedEnvironment"
                LEVEL_SOFTWARE -> "software"
                else -> "software"
            }

            // Element 7 is read as the hardware list; if it is absent, boot state and auth type
            // become unknown and the other fields derived from it become null.
            val teeEnforced = Asn1.sequenceAt(key, 7)
            val rootOfTrust = teeEnforced?.let { Asn1.taggedSequence(it, 704) }
            // Boot state is element 2 of the sequence under tag 704; a missing sequence or an
            // unlisted value gives unknown.
            val bootState = when (rootOfTrust?.let { Asn1.enumeratedAt(it, 2) }) {
                BOOT_VERIFIED -> "Verified"
                BOOT_SELF_SIGNED -> "SelfSigned"
                BOOT_UNVERIFIED -> "Unverified"
                BOOT_FAILED -> "Failed"
                else -> "unknown"
            }

            val osPatchLevel = teeEnforced?.let { Asn1.taggedInteger(it, 706) }
            // The application identity comes from element 6 under tag 709, and AppIdParser pulls
            // the package name and signing digest from those bytes.
            val softwareEnforced = Asn1.sequenceAt(key, 6)
            val attestationAppId = softwareEnforced?.let { Asn1.taggedOctets(it, 709) }
            val appId = attestationAppId?.let { AppIdParser.parse(it) }

            // hasNoAuth is true when tag 503 is present; userAuthenticationRequired is its
            // negation and stays null without the hardware list.
            val hasNoAuth = teeEnforced?.let { Asn1.hasTag(it, TAG_NO_AUTH_REQUIRED) }
            val userAuthType = teeEnforced?.let { Asn1.taggedLong(it, TAG_USER_AUTH_TYPE) }
            val authTimeout = teeEnforced?.let { Asn1.taggedLong(it, TAG_AUTH_TIMEOUT) }

            ParsedAttestation(
                securityLevel = attestationSecurityLevel,
                verifiedBootState = bootState,
                packageName = appId?.packageName,
                signingCertSha256 = appId?.signatureSha256,
                osPatchLevel = osPatchLevel,
                userAuthRequired = hasNoAuth?.not(),
                userAuthType = describeAuthType(hasNoAuth, userAuthType),
                authTimeoutSeconds = authTimeout?.toInt(),
                unlockedDeviceRequired = teeEnforced?.let { Asn1.hasTag(it, TAG_UNLOCKED_DEVICE_REQUIRED) },
                note = null,
            )
        } catch (e: Exception) {
            ParsedAttestation(
                securityLevel = "software",
                verifiedBootState = "unknown",
                packageName = null,
                signingCertSha256 = null,
                osPatchLevel = null,
                userAuthRequired = null,
                userAuthType = "unknown",
                authTimeoutSeconds = null,
                note = "uzanti cozulemedi: ${e.javaClass.simpleName} " +
                    "- ham sertifikalar sunucuya gonderiliyor, dogrulama orada",
            )
        }
    }

    /**
     * Acik anahtarin SubjectPublicKeyInfo DER'inin SHA-256'si; sonundaki '='
     * padding'i kirpilmis, satir sonu olmayan URL-safe Base64.
     */
    fun keyId(cert: X509Certificate): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded)
        // A SHA-256 digest is 32 bytes, encoding to 44 Base64 characters ending in one '=';
        // trimming leaves 43.
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP).trimEnd('=')
    }

    /**
     * Presence of tag 503 wins over any mask, and AUTH_ANY is checked before single bits: mask 3
     * gives biometricOrCredential, 2 gives biometricStrong, 1 gives deviceCredential, and 0 gives
     * unknown.
     */
    private fun describeAuthType(hasNoAuth: Boolean?, mask: Long?): String = when {
        hasNoAuth == null -> "unknown"
        hasNoAuth -> "none"
        mask == null -> "unknown"
        mask == AUTH_ANY -> "biometricOrCredential"
        else -> {
            val hasFingerprint = (mask and AUTH_FINGERPRINT) != 0L
            val hasPassword = (mask and AUTH_PASSWORD) != 0L
            when {
                hasFingerprint && hasPassword -> "biometricOrCredential"
                hasFingerprint -> "biometricStrong"
                hasPassword -> "deviceCredential"
                else -> "unknown"
            }
        }
    }
}
