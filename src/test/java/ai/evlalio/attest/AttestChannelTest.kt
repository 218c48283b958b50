/*
 * Drives the "ai.evlalio/attest" channel end to end. Each test launches the app afresh, sends
 * calls as Dart would and checks the replies. Robolectric shadows stand in for the lock screen,
 * biometrics, package signatures and the biometric prompt. One test each covers key creation, the
 * attestation chain, signing with and without a prompt, label-bound data wrapping, the user-auth
 * capability report and the integrity token errors. Signatures are verified separately with the
 * JCA against the public key the channel returned.
 */
package ai.evlalio.attest

import ai.evlalio.DartSide
import ai.evlalio.Reply
import android.app.KeyguardManager
import android.content.pm.Signature as PackageSignature
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AttestChannelTest {
    /**
     * Every call carries the fixed keyAlias; an extra pair with that same key would replace it,
     * because the later entry wins in mapOf.
     */
    private fun call(method: String, vararg args: Pair<String, Any>) =
        DartSide.call("ai.evlalio/attest", method, mapOf("keyAlias" to "ai.evlalio.device_key", *args))

    /**
     * Sends a two-byte challenge unless args supply their own. An error reply has a null value, so
     * the cast throws instead of returning a map.
     */
    private fun createKey(vararg args: Pair<String, Any>) =
        call("createKey", "challenge" to byteArrayOf(4, 2), *args).value as Map<*, *>

    /**
     * Joins the error code with the message up to its first colon, so a reply with code
     * "unexpected" whose message starts with the exception name compares as "unexpected
     * AEADBadTagException".
     */
    private fun failure(reply: Reply) = "${reply.code} ${reply.message?.substringBefore(':')}"

    @Before
    fun launch() {
        // Launching drops any cached "teacher" engine first, so keys and channel state do not
        // carry over between tests through the engine.
        DartSide.launch()
    }

    @Test
    fun createKeyWithoutLockScreenDropsUserAuthAndCurrentKeyFollowsIt() {
        // The lock screen is not made secure here, so the expected key carries no user
        // authentication.
        val key = createKey()
        val der = key["publicKeyDer"] as ByteArray
        val digest = MessageDigest.getInstance("SHA-256").digest(der)
        // keyId is the unpadded URL-safe Base64 of the SHA-256 of the DER public key.
        assertEquals(Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP).trimEnd('='), key["keyId"])
        // 32 digest bytes encode to 44 Base64 characters, one of them padding, so 43 remain after
        // trimming.
        assertEquals(43, (key["keyId"] as String).length)
        assertEquals("trustedEnvironment", key["securityLevel"])
        assertEquals(
            listOf(false, "none", false, true),
            listOf(key["userAuthRequired"], key["userAuthType"], key["userAuthPerUse"], key["unlockedDeviceRequired"]),
        )
        // currentKey reports the key just made; after deleteKey, it answers null rather than an
        // error.
        assertEquals(key["keyId"], (call("currentKey").value as Map<*, *>)["keyId"])
        call("deleteKey")
        assertNull(call("currentKey").value)
    }

    @Test
    fun attestationChainDescribesTheKeyAndNeedsTheExtension() {
        val app = RuntimeEnvironment.getApplication()
        // With a secure lock screen, the same createKey now yields a key that needs user
        // authentication on every use.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val signer = byteArrayOf(0x30, 3, 1, 2, 3)
        // Replaces the package signatures so the expected signingCertSha256 can be computed from
        // known bytes.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(PackageSignature(signer))
        val key = createKey()
        assertEquals(listOf(true, "biometricOrCredential", true), listOf(key["userAuthRequired"], key["userAuthType"], key["userAuthPerUse"]))
        val chain = call("attestationChain").value as Map<*, *>
        assertEquals(1, (chain["certificatesDer"] as List<*>).size)
        // Keeps the year and month digits of the patch string as one integer, the form
        // osPatchLevel is compared in.
        val patch = Build.VERSION.SECURITY_PATCH.replace("-", "").take(6).toInt()
        val signerSha256 = MessageDigest.getInstance("SHA-256").digest(signer).joinToString("") { "%02x".format(it) }
        assertEquals(
            listOf("trustedEnvironment", "Verified", "ai.evlalio.teacher", signerSha256, patch, true, "biometricOrCredential", null),
            listOf("securityLevel", "verifiedBootState", "packageName", "signingCertSha256", "osPatchLevel", "userAuthRequired",
                "userAuthType", "authTimeoutSeconds").map { chain[it] },
        )
        // A challenge over 128 bytes fails attestation; createKey retries without one.
        assertEquals("trustedEnvironment", createKey("challenge" to ByteArray(129))["securityLevel"])
        // The retried key has no attestation extension, so asking for its chain fails with
        // attestation_unavailable.
        assertEquals("attestation_unavailable", call("attestationChain").code)
    }

    /**
     * Decodes the DER as an X.509 public key and checks an ECDSA signature over SHA-256. A
     * non-ByteArray signature, such as the null of an error reply, fails the cast.
     */
    private fun verifies(der: ByteArray, payload: ByteArray, signature: Any?): Boolean {
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)))
        verifier.update(payload)
        return verifier.verify(signature as ByteArray)
    }

    @Test
    fun signAnswersASignatureOfThePublicKey() {
        val der = createKey()["publicKeyDer"] as ByteArray
        val payload = "yoklama".toByteArray()
        assertTrue(verifies(der, payload, call("sign", "payload" to payload).value))
    }

    /**
     * The shadow reads capabilities from the same BiometricManager instance the app gets from the
     * system service.
     */
    private fun biometrics() = Shadow.extract<ShadowBiometricManager>(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))

    /** A secure lock screen with strong biometrics and a device credential, as the shadows set them. */
    private fun secureWithBiometrics() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // Offers both strong biometrics and a device credential, matching the
        // "biometricOrCredential" type the tests expect.
        biometrics().setAuthenticatorType(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
    }

    /** Signs [payload] and, once the biometric prompt shows, lets the system side [answer] it. */
    private fun promptedSign(payload: ByteArray, answer: () -> Unit): Reply {
        // Uses send instead of call, because the reply cannot arrive until the prompt is answered,
        // and waiting first would only run out the timeout.
        val reply = DartSide.send("ai.evlalio/attest", "sign", mapOf("keyAlias" to "ai.evlalio.device_key", "payload" to payload))
        // The main looper must run for the prompt to appear, so idling here is what lets answer
        // act on a live session.
        DartSide.idleUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        answer()
        return reply.await()
    }

    @Test
    fun signOfAUserAuthKeyWaitsForTheBiometricPrompt() {
        secureWithBiometrics()
        val key = createKey()
        assertEquals(listOf(true, true), listOf(key["userAuthRequired"], key["userAuthPerUse"]))
        val payload = "yoklama".toByteArray()
        val signed = promptedSign(payload) { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertTrue(verifies(key["publicKeyDer"] as ByteArray, payload, signed.value))
        // The prompt is dismissed with a user cancel, which the channel reports as
        // user_auth_cancelled rather than a signature.
        val cancelled = promptedSign(payload) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "iptal")
        }
        assertEquals("user_auth_cancelled", cancelled.code)

        // The new key reuses the same alias, and the signature verifies against its public key, so
        // it replaces the earlier key under that alias.
        val plain = createKey("userAuthenticationRequired" to false)["publicKeyDer"] as ByteArray
        val reply = call("sign", "payload" to payload, "userAuthenticationRequired" to false)
        // No prompt is pending, so signing with a key that needs no authentication returns without
        // involving the biometric prompt.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertTrue(verifies(plain, payload, reply.value))
    }

    @Test
    fun wrappedDataOpensOnlyUnderItsLabelUntilTheTemplateKeyGoes() {
        createKey()
        val data = byteArrayOf(9, 8, 7)
        // The blob is produced under the "ai.evlalio.face" label, and that label alone opens it
        // again.
        val blob = call("wrapData", "label" to "ai.evlalio.face", "data" to data).value as ByteArray
        assertArrayEquals(data, call("unwrapData", "label" to "ai.evlalio.face", "data" to blob).value as ByteArray)
        call("wrapData", "label" to "ai.evlalio.other", "data" to data)
        // Changing one byte of the blob breaks the AEAD tag, just as opening it under a different
        // label does.
        val altered = blob.copyOf().also { it[20] = (it[20] + 1).toByte() }
        for ((label, bytes) in listOf("ai.evlalio.other" to blob, "ai.evlalio.face" to altered)) {
            assertEquals("unexpected AEADBadTagException", failure(call("unwrapData", "label" to label, "data" to bytes)))
        }
        // After the label's template key is deleted, unwrapping fails with a distinct code, not a
        // tag error.
        call("deleteTemplateKey", "label" to "ai.evlalio.face")
        assertEquals("template_key_missing", call("unwrapData", "label" to "ai.evlalio.face", "data" to blob).code)
        // The label "face" is rejected before any wrapping, while the "ai.evlalio." labels above
        // succeed.
        assertEquals("unexpected IllegalArgumentException", failure(call("wrapData", "label" to "face", "data" to data)))
    }

    @Test
    fun userAuthCapabilityFollowsTheLockScreenAndBiometrics() {
        secureWithBiometrics()
        // A secure lock screen with both authenticators reports available, with reason "ok".
        assertEquals(
            mapOf("available" to true, "biometricStrong" to true, "deviceCredential" to true, "reason" to "ok",
                "allowedAuthenticators" to "biometricOrCredential"),
            call("userAuthCapability").value,
        )
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        // Removing the lock screen and all biometrics changes the reason to "no_hardware", and no
        // authenticator is allowed.
        biometrics().apply { setAuthenticatorType(0); setCanAuthenticate(false) }
        assertEquals(listOf(false, "no_hardware", "none"),
            (call("userAuthCapability").value as Map<*, *>).let { listOf(it["available"], it["reason"], it["allowedAuthenticators"]) })
        createKey()
        // A key created without user authentication leaves prepareUserAuthentication nothing to
        // do: it succeeds with a null value.
        val reply = call("prepareUserAuthentication")
        assertEquals(listOf(null, null), listOf(reply.code, reply.value))
    }

    @Test
    fun integrityTokenNeedsAProjectNumberAndGooglePlay() {
        // Without a projectNumber, the call fails before any Play Integrity request is made.
        assertEquals("integrity_not_configured", call("integrityToken", "requestHash" to "h").code)
        // The served client finds no Play Store here and fails at once.
        assertEquals("integrity_request_failed", call("integrityToken", "requestHash" to "h", "projectNumber" to 42L).code)
    }
}
