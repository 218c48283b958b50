/*
 * Stand-in for the device's Android Keystore (the "AndroidKeyStore" JCA provider), which Robolectric
 * lacks. Keys are made by the JVM's own providers and kept in memory; EC keys get a self-signed
 * certificate with the key attestation extension (KeyDescription.kt), KeyInfo reports them as held
 * in secure hardware with the spec's settings, and keys that need user authentication are refused
 * while the device has no secure lock screen. Installed from the test side by DartSide.launch().
 */
package androidkeystore.standin

import android.app.KeyguardManager
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.ProviderException
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi

object AndroidKeyStoreStandIn {
    internal class Entry(val key: Key, val spec: KeyGenParameterSpec, val cert: X509Certificate?)

    internal val entries = ConcurrentHashMap<String, Entry>()
    internal lateinit var context: Context

    /** Puts a fresh, empty "AndroidKeyStore" provider in place of any earlier one. */
    fun install(context: Context) {
        this.context = context
        // Keys live only in this map until the next install, whereas the platform keystore keeps
        // them across processes.
        entries.clear()
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
        init {
            service("KeyStore", "AndroidKeyStore") { Store() }
            service("KeyPairGenerator", "EC") { EcGenerator() }
            service("KeyGenerator", "AES") { AesGenerator() }
            service("KeyFactory", "EC") { EcInfoFactory() }
            service("SecretKeyFactory", "AES") { AesInfoFactory() }
        }

        private fun service(type: String, algorithm: String, make: () -> Any) =
            putService(object : Service(this, type, algorithm, "androidkeystore.standin.$type", null, null) {
                override fun newInstance(constructorParameter: Any?) = make()
            })
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the stand-in")

    private class Store : KeyStoreSpi() {
        // Any stream and password are accepted and ignored; the platform store throws
        // IllegalArgumentException when either is non-null.
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        // Returns the JVM's own key, whose getEncoded gives the key material; keys from the
        // platform keystore give null there.
        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.key
        override fun engineGetCertificate(alias: String) = entries[alias]?.cert
        override fun engineGetCertificateChain(alias: String) = entries[alias]?.cert?.let { arrayOf<Certificate>(it) }
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        // The platform store serves calls such as creation date, aliases and size, which throw
        // here.
        override fun engineGetCreationDate(alias: String) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineAliases() = unsupported()
        override fun engineSize() = unsupported()
        override fun engineIsCertificateEntry(alias: String) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    private fun specOf(params: AlgorithmParameterSpec?) =
        params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    /** The platform refuses such keys while KeyguardManager reports no secure lock screen. */
    private fun refuseAuthWithoutLockScreen(spec: KeyGenParameterSpec) {
        if (spec.isUserAuthenticationRequired && !context.getSystemService(KeyguardManager::class.java)!!.isDeviceSecure) {
            throw IllegalStateException("Secure lock screen must be enabled to create keys requiring user authentication")
        }
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        /**
         * The platform throws IllegalArgumentException here, asking for a KeyGenParameterSpec;
         * this throws UnsupportedOperationException.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = specOf(params) }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            refuseAuthWithoutLockScreen(spec)
            // The attestation challenge of a KeyMint device is at most 128 bytes.
            if ((spec.attestationChallenge?.size ?: 0) > 128) throw ProviderException("attestation challenge too long")
            // The spec's key size is ignored: without a parameter spec the curve is always P-256,
            // where the platform picks the curve from a key size such as 384.
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val cert = KeyDescription.certificate(pair, spec, context)
            entries[spec.keystoreAlias] = Entry(pair.private, spec, cert)
            return KeyPair(cert.publicKey, pair.private)
        }
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = specOf(params) }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            refuseAuthWithoutLockScreen(spec)
            // A spec without a key size gives -1 here, which the JVM's AES generator refuses; the
            // platform defaults to 128 bits.
            val key = KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey()
            entries[spec.keystoreAlias] = Entry(key, spec, null)
            return key
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : KeySpec> keyInfo(key: Key, specClass: Class<T>): T {
        val (alias, entry) = entries.entries.firstOrNull { it.value.key === key }?.toPair()
            ?: throw InvalidKeySpecException("not an AndroidKeyStore key")
        if (specClass != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo")
        val s = entry.spec
        val auth = s.isUserAuthenticationRequired
        return KeyInfo(
            alias, true, KeyProperties.ORIGIN_GENERATED, if (s.keySize > 0) s.keySize else 256,
            s.keyValidityStart, s.keyValidityForOriginationEnd, s.keyValidityForConsumptionEnd, s.purposes,
            s.encryptionPaddings, s.signaturePaddings, if (s.isDigestsSpecified) s.digests else arrayOf(), s.blockModes,
            auth, s.userAuthenticationValidityDurationSeconds, if (auth) s.userAuthenticationType else 0, auth,
            s.isUserAuthenticationValidWhileOnBody, s.isUnlockedDeviceRequired, s.isUserPresenceRequired,
            auth && s.isInvalidatedByBiometricEnrollment, s.isUserConfirmationRequired,
            KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, KeyProperties.UNRESTRICTED_USAGE_COUNT,
        ) as T
    }

    private class EcInfoFactory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>) = keyInfo(key, keySpec)
        override fun engineGeneratePublic(keySpec: KeySpec?) = unsupported()
        override fun engineGeneratePrivate(keySpec: KeySpec?) = unsupported()
        override fun engineTranslateKey(key: Key?) = unsupported()
    }

    private class AesInfoFactory : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>) = keyInfo(key, keySpec as Class<out KeySpec>)
        override fun engineGenerateSecret(keySpec: KeySpec?) = unsupported()
        override fun engineTranslateKey(key: SecretKey?) = unsupported()
    }
}
