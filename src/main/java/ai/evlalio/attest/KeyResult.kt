/*
 * Holds the outcome of creating a key: its id, public key, certificate chain with its parsed form,
 * and user-authentication settings; equality compares the ByteArray fields by reference.
 */
package ai.evlalio.attest

data class KeyResult(
    val keyId: String,
    val publicKeyDer: ByteArray,
    val securityLevel: String,
    val strongBoxRequested: Boolean,
    val certificatesDer: List<ByteArray>,
    val parsed: ParsedAttestation,
    val userAuthRequired: Boolean,
    val userAuthType: String,
    val userAuthPerUse: Boolean?,
    val userAuthEnforcedByHardware: Boolean?,
    val invalidatedByBiometricEnrollment: Boolean?,
    val unlockedDeviceRequired: Boolean?,
)
