/*
 * Stand-in for the Android Keystore's key certificate: a self-signed X.509 certificate that, when
 * the spec sets an attestation challenge, carries the key attestation extension
 * (1.3.6.1.4.1.11129.2.1.17) in the published KeyDescription layout, filled from the spec and the
 * device (TEE security level, verified boot, OS patch level, the app's package and signing
 * certificate digests from PackageManager).
 */
package androidkeystore.standin

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import java.security.KeyPair
import java.security.MessageDigest
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.ASN1Boolean
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

internal object KeyDescription {
    private const val KEYMINT_VERSION = 300L
    private const val TRUSTED_ENVIRONMENT = 1
    private const val VERIFIED = 0

    fun certificate(pair: KeyPair, spec: KeyGenParameterSpec, context: Context): X509Certificate {
        val builder = JcaX509v3CertificateBuilder(
            spec.certificateSubject, spec.certificateSerialNumber, spec.certificateNotBefore,
            spec.certificateNotAfter, spec.certificateSubject, pair.public,
        )
        spec.attestationChallenge?.let {
            builder.addExtension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, describe(spec, it, context))
        }
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    private fun seq(vararg items: ASN1Encodable) = DERSequence(items)
    private fun tagged(tag: Int, value: ASN1Encodable) = DERTaggedObject(true, tag, value)

    private fun describe(spec: KeyGenParameterSpec, challenge: ByteArray, context: Context): ASN1Encodable {
        val hardware = mutableListOf<ASN1Encodable>()
        if (!spec.isUserAuthenticationRequired) {
            hardware += tagged(503, DERNull.INSTANCE)
        } else {
            hardware += tagged(504, ASN1Integer(spec.userAuthenticationType.toLong()))
            val timeout = spec.userAuthenticationValidityDurationSeconds
            if (timeout > 0) hardware += tagged(505, ASN1Integer(timeout.toLong()))
        }
        if (spec.isUnlockedDeviceRequired) hardware += tagged(509, DERNull.INSTANCE)
        // RootOfTrust: this device has no boot key of its own, so key and hash are all zeros.
        hardware += tagged(704, seq(DEROctetString(ByteArray(32)), ASN1Boolean.TRUE, ASN1Enumerated(VERIFIED), DEROctetString(ByteArray(32))))
        hardware += tagged(706, ASN1Integer(Build.VERSION.SECURITY_PATCH.replace("-", "").take(6).toLong()))
        val software = seq(tagged(709, DEROctetString(applicationId(context))))
        return seq(
            ASN1Integer(KEYMINT_VERSION), ASN1Enumerated(TRUSTED_ENVIRONMENT),
            ASN1Integer(KEYMINT_VERSION), ASN1Enumerated(TRUSTED_ENVIRONMENT),
            DEROctetString(challenge), DEROctetString(ByteArray(0)),
            software, DERSequence(hardware.toTypedArray()),
        )
    }

    /** AttestationApplicationId: the package (name, version) and the SHA-256 of each signing certificate. */
    @Suppress("DEPRECATION")
    private fun applicationId(context: Context): ByteArray {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val digests = info.signatures.orEmpty().map {
            DEROctetString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
        }
        return seq(
            DERSet(seq(DEROctetString(context.packageName.toByteArray()), ASN1Integer(info.longVersionCode))),
            DERSet(digests.toTypedArray<ASN1Encodable>()),
        ).encoded
    }
}
