/*
 * Decodes the DER bytes with the Asn1 helpers by walking the outer sequence's first two sets. A
 * missing piece leaves its field null, while any thrown exception makes the whole result null.
 */
package ai.evlalio.attest

/**
 * AttestationApplicationId'yi yapisal okur: packageInfos (SET) ve signatureDigests (SET).
 * Ilk paketin adi (OCTET STRING) ve ilk imza ozeti (hex) dondurulur; cozumlenemezse null.
 */
internal object AppIdParser {

    data class AppId(val packageName: String?, val signatureSha256: String?)

    fun parse(bytes: ByteArray): AppId? = try {
        val seq = Asn1.readSequence(bytes)
        val packageInfos = Asn1.setAt(seq, 0)
        val signatures = Asn1.setAt(seq, 1)

        val packageName = packageInfos
            ?.let { Asn1.sequenceAt(it, 0) }
            ?.let { Asn1.octetStringAt(it, 0) }
            ?.let { String(it, Charsets.UTF_8) }

        val sigDigest = signatures?.let { Asn1.octetStringAt(it, 0) }
        AppId(
            packageName = packageName,
            signatureSha256 = sigDigest?.joinToString("") { "%02x".format(it) },
        )
    } catch (e: Exception) {
        null
    }
}
