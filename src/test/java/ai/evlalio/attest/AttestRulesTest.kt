/*
 * Checks the parsing and policy rules with no app running. The test builds self-signed EC
 * certificates that carry a hand-made attestation extension, then compares the fields
 * AttestationParser reads from them. A second test drives Asn1 over raw DER: high tag numbers,
 * long-form lengths, explicit and implicit tagging, and inputs that must be rejected. A last test
 * tabulates when CredentialKeyPolicy chooses a PIN-bound key.
 */
package ai.evlalio.attest

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Date
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AttestRulesTest {
    /**
     * Reads pairs of hex digits and skips spaces, so "30 05" and "3005" give the same two bytes.
     */
    private fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Signs with the certificate's own key and puts the optional extension under a fixed OID,
     * non-critical. With null, the certificate has no extension at all.
     */
    private fun cert(extension: ByteArray?) = KeyPairGenerator.getInstance("EC").generateKeyPair().let { pair ->
        val name = X500Name("CN=k")
        val builder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(0), Date(), name, pair.public)
        extension?.let { builder.addExtension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, it) }
        JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)))
    }

    /**
     * Places level in the second and fourth fields and leaves the octet strings and the seventh
     * sequence empty. The eighth element is present only when hardware entries are passed, each
     * wrapped in an explicit context tag of its number.
     */
    private fun description(level: Int, vararg hardware: Pair<Int, ASN1Encodable>?) = DERSequence(
        listOf(ASN1Integer(300), ASN1Enumerated(level), ASN1Integer(300), ASN1Enumerated(level), DEROctetString(byteArrayOf()),
            DEROctetString(byteArrayOf()), DERSequence()).plus(
            if (hardware.isEmpty()) listOf() else listOf(DERSequence(hardware.filterNotNull().map { DERTaggedObject(true, it.first, it.second) }.toTypedArray())),
        ).toTypedArray(),
    )

    /**
     * Returns a tag-and-value pair for description, with state as the third field of the inner
     * sequence.
     */
    private fun boot(state: Int) = 704 to DERSequence(arrayOf(DEROctetString(byteArrayOf()), ASN1Enumerated(0), ASN1Enumerated(state)))
    private fun auth(mask: Long) = 504 to ASN1Integer(mask)

    @Test
    fun parserMapsLevelsBootStatesAndAuthMasks() {
        // Each case is traced to its expected fields. Level 2 with boot 3 and mask 2 gives
        // strongBox, Failed and biometricStrong. A [503] NULL makes userAuthRequired false with
        // type none, even with mask 3. Level 5 falls back to software. Mask 4 gives unknown. An
        // empty hardware list gives true, and a missing one gives null.
        val cases = listOf(
            description(2, boot(3), auth(2)) to listOf("strongBox", "Failed", true, "biometricStrong"),
            description(1, 503 to DERNull.INSTANCE, auth(3), boot(0)) to listOf("trustedEnvironment", "Verified", false, "none"),
            description(0, auth(0xFFFFFFFF)) to listOf("software", "unknown", true, "biometricOrCredential"),
            description(5, auth(1)) to listOf("software", "unknown", true, "deviceCredential"),
            description(1, auth(4)) to listOf("trustedEnvironment", "unknown", true, "unknown"),
            description(1, null) to listOf("trustedEnvironment", "unknown", true, "unknown"),
            description(1) to listOf("trustedEnvironment", "unknown", null, "unknown"),
        )
        // Every well-formed case must parse without a note, the note being reserved for
        // certificates the parser cannot read.
        for ((extension, expected) in cases) {
            val parsed = AttestationParser.parse(cert(extension.encoded))
            assertEquals(expected, listOf(parsed.securityLevel, parsed.verifiedBootState, parsed.userAuthRequired, parsed.userAuthType))
            assertEquals(null, parsed.note)
        }
        // A [505] integer becomes authTimeoutSeconds, and a [509] NULL alone sets
        // unlockedDeviceRequired to true.
        val timed = AttestationParser.parse(cert(description(1, auth(1), 505 to ASN1Integer(30), 509 to DERNull.INSTANCE).encoded))
        assertEquals(listOf(30, true), listOf(timed.authTimeoutSeconds, timed.unlockedDeviceRequired))
        // A missing or unreadable extension does not throw; parse falls back to software and
        // unknown values with a non-empty note.
        for (extension in listOf(null, hex("30 05 02 01"))) {
            val parsed = AttestationParser.parse(cert(extension))
            assertEquals(listOf("software", "unknown", null, "unknown"), listOf(parsed.securityLevel, parsed.verifiedBootState, parsed.userAuthRequired, parsed.userAuthType))
            assertTrue(parsed.note!!.isNotEmpty())
        }
    }

    @Test
    fun asn1ReadsHighTagsLongLengthsAndBothTagForms() {
        // [504] EXPLICIT INTEGER 5, [504] IMPLICIT 5, ENUMERATED 01 00 (256), a 256-byte OCTET STRING.
        val seq = Asn1.readSequence(hex("30 82 01 14 BF 83 78 03 02 01 05 9F 83 78 01 05 0A 02 01 00 04 82 01 00") + ByteArray(256))
        // Both forms of [504] report tag number 504, so the explicit and implicit encodings are
        // told apart only by the accessors that read them.
        assertEquals(listOf(504, 504, 10, 4), seq.map { it.tagNumber })
        assertEquals(5L, Asn1.taggedLong(seq.take(1), 504))
        assertEquals(5, Asn1.taggedInteger(seq.drop(1), 504))
        // Two content bytes, 01 then 00, read big-endian as 1 * 256 + 0 = 256.
        assertEquals(256, Asn1.enumeratedAt(seq, 2))
        // The string's length uses the long form with two length bytes, so exactly the 256
        // appended zero bytes are returned.
        assertEquals(256, Asn1.octetStringAt(seq, 3)!!.size)
        // [1] holding a SEQUENCE is unwrapped; [2] holding the fields directly gives them as they are.
        val tagged = Asn1.readSequence(hex("30 0C A1 05 30 03 02 01 07 A2 03 02 01 08"))
        // Both tagged forms must yield the same shape, a list whose single element holds the
        // integer.
        assertEquals(7, Asn1.taggedSequence(tagged, 1)!!.single().content.single().toInt())
        assertEquals(8, Asn1.taggedSequence(tagged, 2)!!.single().content.single().toInt())
        // Each malformed input must fail with IllegalArgumentException rather than return a
        // partial sequence.
        for (bad in listOf("30 05 02 01", "30 80 02 01 05 00 00", "30 85 00 00 00 00 01")) {
            assertThrows(IllegalArgumentException::class.java) { Asn1.readSequence(hex(bad)) }
        }
    }

    @Test
    fun pinKeysOnlyOnSecureApi28And29WithoutStrongBiometrics() {
        // Only API 28 or 29 with a secure lock screen and no strong biometrics pins the key. Level
        // 27 or 30, an insecure lock screen, or strong biometrics at 28 each give false.
        assertEquals(
            listOf(false, true, true, false, false, false),
            listOf(27 to true, 28 to true, 29 to true, 30 to true, 28 to false).map { (sdk, secure) ->
                CredentialKeyPolicy.usePin(sdk, secure, false)
            } + CredentialKeyPolicy.usePin(28, true, true),
        )
    }
}
