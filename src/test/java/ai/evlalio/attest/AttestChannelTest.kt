package ai.evlalio.attest

import ai.evlalio.DartSide
import ai.evlalio.Reply
import android.app.KeyguardManager
import android.content.pm.Signature as PackageSignature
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

@RunWith(RobolectricTestRunner::class)
class AttestChannelTest {
    private fun call(method: String, vararg args: Pair<String, Any>) =
        DartSide.call("ai.evlalio/attest", method, mapOf("keyAlias" to "ai.evlalio.device_key", *args))

    private fun createKey(vararg args: Pair<String, Any>) =
        call("createKey", "challenge" to byteArrayOf(4, 2), *args).value as Map<*, *>

    private fun failure(reply: Reply) = "${reply.code} ${reply.message?.substringBefore(':')}"

    @Before
    fun launch() {
        DartSide.launch()
    }

    @Test
    fun createKeyWithoutLockScreenDropsUserAuthAndCurrentKeyFollowsIt() {
        val key = createKey()
        val der = key["publicKeyDer"] as ByteArray
        val digest = MessageDigest.getInstance("SHA-256").digest(der)
        assertEquals(Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP).trimEnd('='), key["keyId"])
        assertEquals(43, (key["keyId"] as String).length)
        assertEquals("trustedEnvironment", key["securityLevel"])
        assertEquals(
            listOf(false, "none", false, true),
            listOf(key["userAuthRequired"], key["userAuthType"], key["userAuthPerUse"], key["unlockedDeviceRequired"]),
        )
        assertEquals(key["keyId"], (call("currentKey").value as Map<*, *>)["keyId"])
        call("deleteKey")
        assertNull(call("currentKey").value)
    }

    @Test
    fun attestationChainDescribesTheKeyAndNeedsTheExtension() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val signer = byteArrayOf(0x30, 3, 1, 2, 3)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(PackageSignature(signer))
        val key = createKey()
        assertEquals(listOf(true, "biometricOrCredential", true), listOf(key["userAuthRequired"], key["userAuthType"], key["userAuthPerUse"]))
        val chain = call("attestationChain").value as Map<*, *>
        assertEquals(1, (chain["certificatesDer"] as List<*>).size)
        val patch = Build.VERSION.SECURITY_PATCH.replace("-", "").take(6).toInt()
        val signerSha256 = MessageDigest.getInstance("SHA-256").digest(signer).joinToString("") { "%02x".format(it) }
        assertEquals(
            listOf("trustedEnvironment", "Verified", "ai.evlalio.teacher", signerSha256, patch, true, "biometricOrCredential", null),
            listOf("securityLevel", "verifiedBootState", "packageName", "signingCertSha256", "osPatchLevel", "userAuthRequired",
                "userAuthType", "authTimeoutSeconds").map { chain[it] },
        )
        // A challenge over 128 bytes fails attestation; createKey retries without one.
        assertEquals("trustedEnvironment", createKey("challenge" to ByteArray(129))["securityLevel"])
        assertEquals("attestation_unavailable", call("attestationChain").code)
    }

    @Test
    fun signAnswersASignatureOfThePublicKey() {
        val der = createKey()["publicKeyDer"] as ByteArray
        val payload = "yoklama".toByteArray()
        val signature = call("sign", "payload" to payload).value as ByteArray
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)))
        verifier.update(payload)
        assertTrue(verifier.verify(signature))
    }

    @Test
    fun wrappedDataOpensOnlyUnderItsLabelUntilTheTemplateKeyGoes() {
        createKey()
        val data = byteArrayOf(9, 8, 7)
        val blob = call("wrapData", "label" to "ai.evlalio.face", "data" to data).value as ByteArray
        assertArrayEquals(data, call("unwrapData", "label" to "ai.evlalio.face", "data" to blob).value as ByteArray)
        call("wrapData", "label" to "ai.evlalio.other", "data" to data)
        val altered = blob.copyOf().also { it[20] = (it[20] + 1).toByte() }
        for ((label, bytes) in listOf("ai.evlalio.other" to blob, "ai.evlalio.face" to altered)) {
            assertEquals("unexpected AEADBadTagException", failure(call("unwrapData", "label" to label, "data" to bytes)))
        }
        call("deleteTemplateKey", "label" to "ai.evlalio.face")
        assertEquals("template_key_missing", call("unwrapData", "label" to "ai.evlalio.face", "data" to blob).code)
        assertEquals("unexpected IllegalArgumentException", failure(call("wrapData", "label" to "face", "data" to data)))
    }

    @Test
    fun userAuthAnswersForAnActivityWithoutFragments() {
        assertEquals(
            mapOf("available" to null, "reason" to "no_activity", "allowedAuthenticators" to "none"),
            call("userAuthCapability").value,
        )
        createKey()
        val reply = call("prepareUserAuthentication")
        assertEquals(listOf(null, null), listOf(reply.code, reply.value))
    }

    @Test
    fun integrityTokenNeedsAProjectNumberAndGooglePlay() {
        assertEquals("integrity_not_configured", call("integrityToken", "requestHash" to "h").code)
        // The served client finds no Play Store here and fails at once.
        assertEquals("integrity_request_failed", call("integrityToken", "requestHash" to "h", "projectNumber" to 42L).code)
    }
}
