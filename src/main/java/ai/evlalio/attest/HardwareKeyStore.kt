/*
 * Generates hardware-backed P-256 signing keys in the Android Keystore, reports what the platform
 * and the certificate say about them, and signs with them. createKey clears the alias and tries
 * StrongBox first, then the TEE. Each attempt goes through generateWithAuthFallback, which may
 * drop the user-authentication requirement, and then generate, which builds the spec and turns
 * provider failures into AttestError codes. describe merges KeyInfo with AttestationParser output
 * into a KeyResult. The public vars are read while a key is being generated, so they must be set
 * before createKey; prepareSignature and sign need an alias that createKey has already filled.
 */
package ai.evlalio.attest

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPairGenerator
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

/**
 * Android Keystore uzerinde donanim destekli EC anahtarlarinin uretimi,
 * attestation bilgisinin okunmasi ve imzalama.
 */
class HardwareKeyStore {
    /** Ekran kilidi dahil cihaz emniyeti. Anahtar uretimi basarisiz olursa
     *  hata kodunu (secure_lock_screen_required) belirler. */
    var deviceSecure: Boolean = true

    /** KeyStore engine'inin strongbox yolunu kabul edip etmedigi. SDK>=28 tek
     *  basina yetmez. */
    var strongBoxAvailable: Boolean = true

    /** API 30 altinda kullanici dogrulamali anahtarlar icin: true ise dogrulama
     *  30 saniye gecerli kalir, false ise her kullanimda dogrulama gerekir. */
    var credentialAuthentication: Boolean = false

    /**
     * Loaded once when the object is built, because the AndroidKeyStore instance has to be loaded
     * before aliases, keys or certificates can be read from it; every method below shares this one
     * instance.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    // Sinifa dogrudan referans vermek yerine hiyerarsi boyunca adina bakiyoruz.
    private fun ProviderException.isStrongBoxUnavailable(): Boolean {
        // Walks from the thrown class up through its superclasses, so a subclass of the named
        // exception also matches; the loop ends when Object's superclass comes back null.
        var c: Class<*>? = javaClass
        while (c != null) {
            if (c.name == "android.security.keystore.StrongBoxUnavailableException") return true
            c = c.superclass
        }
        return false
    }

    /**
     * Alias icin yeni bir anahtar uretir: once StrongBox'ta (varsa), olmazsa
     * TEE'de. TEE'de attestation basarisiz olursa challenge'siz bir kez daha dener.
     */
    fun createKey(
        alias: String,
        challenge: ByteArray,
        requireStrongBox: Boolean,
        invalidateOnBiometricEnrollment: Boolean,
        unlockedDeviceRequired: Boolean,
        userAuthenticationRequired: Boolean,
    ): KeyResult {
        // Clearing the alias first means no later branch can read a stale key or certificate left
        // over from an earlier call.
        deleteKey(alias)
        // StrongBox is tried only when both the SDK check and the strongBoxAvailable flag pass. An
        // AttestError from this attempt is not caught here, so it ends createKey without a TEE
        // retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBoxAvailable) {
            try {
                val requestedAuth = generateWithAuthFallback(
                    alias,
                    challenge,
                    inStrongBox = true,
                    invalidateOnBiometricEnrollment = invalidateOnBiometricEnrollment,
                    unlockedDeviceRequired = unlockedDeviceRequired,
                    userAuthenticationRequired = userAuthenticationRequired,
                )
                return describe(alias, strongBoxRequested = true, userAuthRequested = requestedAuth)
            } catch (e: ProviderException) {
                // Only the StrongBox-unavailable case falls through to the TEE path; any other
                // ProviderException leaves createKey unchanged.
                if (!e.isStrongBoxUnavailable()) throw e
                // With requireStrongBox set there is no fallback, so the caller gets a distinct
                // code instead of a TEE key.
                if (requireStrongBox) throw AttestError(
                    "strongbox_unavailable",
                    "Bu cihazda StrongBox yok. requireStrongBox=false ile TEE'ye dusulebilir; TEE Android 8+ cihazlarda neredeyse evrenseldir.",
                )
            }
        } else if (requireStrongBox) {
            throw AttestError("strongbox_unsupported", "StrongBox Android 9+ gerektirir, cihaz: ${Build.VERSION.SDK_INT}")
        }
        // This is the TEE attempt, with the attestation challenge included. It is reached when
        // StrongBox was skipped, or when StrongBox was unavailable and not required.
        val requestedAuth = try {
            generateWithAuthFallback(
                alias,
                challenge,
                inStrongBox = false,
                invalidateOnBiometricEnrollment = invalidateOnBiometricEnrollment,
                unlockedDeviceRequired = unlockedDeviceRequired,
                userAuthenticationRequired = userAuthenticationRequired,
                includeAttestationChallenge = true,
            )
        } catch (e: AttestError) {
            // Only attestation_unavailable earns a retry; secure_lock_screen_required and the
            // other codes go straight to the caller.
            if (requireStrongBox || e.code != "attestation_unavailable") throw e
            // Attestation ile uretim basarisiz: ayni politikayla, attestation
            // challenge'i olmadan bir kez daha dene. Anahtar donanimda degilse
            // silinir ve hata verilir.
            deleteKey(alias)
            // The same policy is used as in the first TEE try, but no challenge is set. The
            // returned flag is kept so describe still knows whether user authentication was
            // applied.
            val retryRequestedAuth = generateWithAuthFallback(
                alias,
                challenge,
                inStrongBox = false,
                invalidateOnBiometricEnrollment = invalidateOnBiometricEnrollment,
                unlockedDeviceRequired = unlockedDeviceRequired,
                userAuthenticationRequired = userAuthenticationRequired,
                includeAttestationChallenge = false,
            )
            val info = keyInfo(alias)
            // Without attestation, KeyInfo is the only evidence of where the key lives. A key that
            // KeyInfo cannot describe, or that is outside secure hardware, is removed so that no
            // software key stays under the alias.
            if (info == null || !info.isInsideSecureHardware) {
                deleteKey(alias)
                throw AttestError("hardware_unavailable", "Donanim destekli anahtar uretilemedi")
            }
            retryRequestedAuth
        }
        // When this line is reached from the retry path, the certificate may lack the attestation
        // extension, and describe handles that case through KeyInfo.
        return describe(alias, strongBoxRequested = false, userAuthRequested = requestedAuth)
    }

    /** Kullanici dogrulamasi isteniyorsa once onunla uretmeyi dener; parametre
     *  hatasi olursa alias'i silip dogrulamasiz uretir. Dogrulama uygulandiysa
     *  true doner. */
    private fun generateWithAuthFallback(
        alias: String,
        challenge: ByteArray,
        inStrongBox: Boolean,
        invalidateOnBiometricEnrollment: Boolean,
        unlockedDeviceRequired: Boolean,
        userAuthenticationRequired: Boolean,
        includeAttestationChallenge: Boolean = true,
    ): Boolean {
        // Callers that did not ask for user authentication skip straight to the plain generation,
        // and the method returns false.
        if (userAuthenticationRequired) {
            try {
                generate(
                    alias,
                    challenge,
                    inStrongBox,
                    invalidateOnBiometricEnrollment,
                    unlockedDeviceRequired,
                    true,
                    includeAttestationChallenge,
                )
                return true
            } catch (_: InvalidAlgorithmParameterException) {
                // A failed attempt can leave a partial entry under the alias, so it is removed
                // before the second generate reuses the same alias.
                deleteKey(alias)
            } catch (_: IllegalStateException) {
                deleteKey(alias)
            }
        }
        // Runs either when no user authentication was asked for or when the first attempt threw
        // one of the two caught exceptions. A ProviderException-based AttestError from the first
        // attempt is not caught and never reaches this line.
        generate(
            alias,
            challenge,
            inStrongBox,
            invalidateOnBiometricEnrollment,
            unlockedDeviceRequired,
            false,
            includeAttestationChallenge,
        )
        return false
    }

    private fun generate(
        alias: String,
        challenge: ByteArray,
        inStrongBox: Boolean,
        invalidateOnBiometricEnrollment: Boolean,
        unlockedDeviceRequired: Boolean,
        userAuthenticationRequired: Boolean,
        includeAttestationChallenge: Boolean,
    ) {
        // The key is EC on CURVE with SHA-256 digests and can both sign and verify. The chained
        // apply blocks add the optional settings only when their flags and the SDK level allow.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .apply { if (includeAttestationChallenge) setAttestationChallenge(challenge) }
            .setInvalidatedByBiometricEnrollment(invalidateOnBiometricEnrollment)
            .apply {
                // Below API 28 the unlocked-device and StrongBox requests are silently left out,
                // not rejected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setUnlockedDeviceRequired(unlockedDeviceRequired)
                    if (inStrongBox) setIsStrongBoxBacked(true)
                }
            }
            .apply {
                if (userAuthenticationRequired) {
                    setUserAuthenticationRequired(true)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // API 30+: her kullanimda (timeout 0) guclu biyometri
                        // veya cihaz kimlik bilgisi ile dogrulama.
                        setUserAuthenticationParameters(
                            0,
                            KeyProperties.AUTH_BIOMETRIC_STRONG or
                                KeyProperties.AUTH_DEVICE_CREDENTIAL,
                        )
                    } else {
                        // This path covers API 29 and below. For example,
                        // credentialAuthentication=true gives a 30-second validity window after
                        // one unlock, while -1 asks for authentication on every use; authPerUseOf
                        // later reads the value back through KeyInfo.
                        setUserAuthenticationValidityDurationSeconds(
                            if (credentialAuthentication) 30 else -1,
                        )
                    }
                }
            }
            .build()
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        try {
            generator.initialize(spec)
            generator.generateKeyPair()
        } catch (e: ProviderException) {
            // StrongBox unavailability is rethrown raw so that createKey's catch can recognise it
            // and fall back to the TEE.
            if (e.isStrongBoxUnavailable()) throw e
            // StrongBox disindaki saglayici hatalari koda cevrilir; cihazda
            // ekran kilidi yoksa bu ayrica belirtilir.
            throw AttestError(
                if (!deviceSecure) "secure_lock_screen_required" else "attestation_unavailable",
                "Anahtar uretilemedi: ${e.message}",
            )
        }
    }

    /**
     * Anahtarin sertifikasi, sertifika zinciri ve KeyInfo'sundan KeyResult olusturur.
     *
     * @param strongBoxRequested anahtarin StrongBox'ta uretilmesinin istenip istenmedigi.
     * @param userAuthRequested KeyInfo ve attestation bilgi vermezse kullanilan
     *   kullanici dogrulamasi degeri.
     */
    fun describe(alias: String, strongBoxRequested: Boolean, userAuthRequested: Boolean? = null): KeyResult {
        // A missing or non-X.509 certificate is treated as no key at all, so describe fails with
        // no_key and never builds a partial result.
        val cert = keyStore.getCertificate(alias) as? X509Certificate
            ?: throw AttestError("no_key", "Anahtar bulunamadi: $alias")
        // A missing chain becomes an empty list, so certChain in the result is empty rather than
        // null.
        val chain = keyStore.getCertificateChain(alias)
            ?.filterIsInstance<X509Certificate>() ?: emptyList()
        val parsed = AttestationParser.parse(cert)
        val info = keyInfo(alias)
        // Key attestation uzantisi yoksa, donanimda tutulan anahtar
        // trustedEnvironment olarak raporlanir.
        val hasAttestationExtension = cert.getExtensionValue(AttestationParser.ATTESTATION_OID) != null
        // For example, if the certificate carries no extension with this OID but KeyInfo reports
        // secure hardware, the level is trustedEnvironment; in every other case the parser's value
        // is used unchanged.
        val securityLevel =
            if (!hasAttestationExtension && info?.isInsideSecureHardware == true) {
                "trustedEnvironment"
            } else {
                parsed.securityLevel
            }
        // For userAuthenticationRequired, KeyInfo takes priority, then the parsed attestation,
        // then the flag returned by generation, then false. For example, with KeyInfo unreadable,
        // parsed null and userAuthRequested=true, the result is true.
        return KeyResult(
            keyId = AttestationParser.keyId(cert),
            publicKeyDer = cert.publicKey.encoded,
            securityLevel = securityLevel,
            strongBoxRequested = strongBoxRequested,
            certificatesDer = chain.map { it.encoded },
            parsed = parsed,
            userAuthRequired = info?.isUserAuthenticationRequired
                ?: (parsed.userAuthRequired ?: userAuthRequested ?: false),
            userAuthType = userAuthTypeOf(info, parsed),
            userAuthPerUse = authPerUseOf(info, parsed),
            userAuthEnforcedByHardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                info?.isUserAuthenticationRequirementEnforcedBySecureHardware else null,
            invalidatedByBiometricEnrollment = info?.isInvalidatedByBiometricEnrollment,
            unlockedDeviceRequired = parsed.unlockedDeviceRequired,
        )
    }

    /** Sertifikada key attestation uzantisi var mi? Sertifika yoksa false. */
    fun hasAttestation(alias: String): Boolean {
        // Returns false when there is no certificate, so a missing alias and a key without
        // attestation look the same here.
        val cert = keyStore.getCertificate(alias) as? X509Certificate ?: return false
        return cert.getExtensionValue(AttestationParser.ATTESTATION_OID) != null
    }

    /**
     * Anahtarin private key'inden KeyInfo'yu okur; anahtar yoksa ya da
     * okunamazsa null doner.
     */
    private fun keyInfo(alias: String): KeyInfo? {
        // Any failure while reading the key or its KeyInfo, such as a missing alias or an
        // unsupported key spec, becomes null. Callers then fall back to attestation data.
        return try {
            val privateKey = keyStore.getKey(alias, null) as? PrivateKey
            if (privateKey != null) {
                KeyFactory.getInstance(privateKey.algorithm, PROVIDER)
                    .getKeySpec(privateKey, KeyInfo::class.java)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Resolution order is: KeyInfo saying no auth gives none; on API 30+ the KeyInfo auth-type
     * bits decide; below 30 the validity period decides; without KeyInfo the parsed attestation
     * value is used.
     */
    private fun userAuthTypeOf(info: KeyInfo?, parsed: ParsedAttestation): String {
        if (info != null && !info.isUserAuthenticationRequired) return "none"
        if (info != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val biometric =
                (info.userAuthenticationType and KeyProperties.AUTH_BIOMETRIC_STRONG) != 0
            val credential =
                (info.userAuthenticationType and KeyProperties.AUTH_DEVICE_CREDENTIAL) != 0
            // For example, a key generated on API 30+ with both bits set reports
            // biometricOrCredential. If neither bit is set, the parsed attestation value is used.
            return when {
                biometric && credential -> "biometricOrCredential"
                biometric -> "biometricStrong"
                credential -> "deviceCredential"
                else -> parsed.userAuthType
            }
        }
        if (info != null) {
            // This mirrors generate's pre-30 settings. A 30-second window maps to
            // deviceCredential, while -1 or 0 maps to biometricStrong.
            return if (info.userAuthenticationValidityDurationSeconds > 0) {
                "deviceCredential"
            } else {
                "biometricStrong"
            }
        }
        return parsed.userAuthType
    }

    /**
     * Returns true when authentication is needed for every use, false when it is not required or
     * is time-limited, and null when neither source says whether auth is required.
     */
    private fun authPerUseOf(info: KeyInfo?, parsed: ParsedAttestation): Boolean? {
        if (info != null) {
            if (!info.isUserAuthenticationRequired) return false
            // For example, the API 30+ timeout of 0 and the pre-30 value of -1 both give true,
            // while 30 gives false.
            return info.userAuthenticationValidityDurationSeconds <= 0
        }
        val parsedRequired = parsed.userAuthRequired ?: return null
        if (!parsedRequired) return false
        // With no timeout in the attestation, a key that requires auth is taken to require it on
        // every use.
        return parsed.authTimeoutSeconds == null
    }

    fun exists(alias: String): Boolean = keyStore.containsAlias(alias)

    fun deleteKey(alias: String) {
        // Deleting an absent alias is a no-op, which lets createKey call this freely before and
        // between attempts.
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias)
        }
    }

    /**
     * Anahtarla imzalamaya hazir (initSign yapilmis) bir SHA256withECDSA
     * Signature dondurur; ornegin BiometricPrompt CryptoObject'i icin.
     * Anahtar yoksa no_key, gecersizlesmisse key_invalidated hatasi verir.
     */
    fun prepareSignature(alias: String): Signature {
        val key = keyStore.getKey(alias, null) as? PrivateKey
            ?: throw AttestError("no_key", "Imzalama anahtari bulunamadi: $alias")
        return try {
            // initSign is where the keystore checks that the key is still valid, so invalidation
            // shows up here and not at signing time.
            Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
        } catch (_: KeyPermanentlyInvalidatedException) {
            // Cihaza yeni bir biyometri eklenince anahtar kalici olarak
            // gecersizlesir; bu ayri bir koda cevrilir.
            throw AttestError("key_invalidated",
                "Cihaza yeni bir biyometri eklendigi icin anahtar gecersiz oldu; yeniden baglama gerekiyor")
        }
    }

    /**
     * Payload'i anahtarla dogrudan imzalar. Her kullanimda kullanici
     * dogrulamasi isteyen anahtarlar icin [prepareSignature] + CryptoObject
     * kullanilmalidir.
     */
    fun sign(alias: String, payload: ByteArray): ByteArray {
        // prepareSignature's own no_key and key_invalidated errors pass straight through. Only the
        // auth failure from initSign, update or sign is mapped here.
        return try {
            val signature = prepareSignature(alias).apply { update(payload) }
            signature.sign()
        } catch (_: UserNotAuthenticatedException) {
            // Kullanici dogrulamasi gereken anahtar dogrudan imzalayamaz.
            throw AttestError("user_auth_required",
                "Bu anahtar her kullanimda kullanici dogrulamasi istiyor; imzalama BiometricPrompt uzerinden yapilmali")
        }
    }

    /**
     * PROVIDER is shared by the KeyStore, the KeyPairGenerator and the KeyFactory, so all of them
     * read and write the same Android Keystore. CURVE is the NIST P-256 curve name passed to
     * ECGenParameterSpec.
     */
    companion object {
        private const val PROVIDER = "AndroidKeyStore"
        private const val CURVE = "secp256r1"
    }
}
