package ai.evlalio.attest

/**
 * Fields read from a parsed attestation.
 */
data class ParsedAttestation(
  val securityLevel: String,
  val verifiedBootState: String,
  val packageName: String?,
  val signingCertSha256: String?,
  val osPatchLevel: Int?,
  val userAuthRequired: Boolean?,
  val userAuthType: String,
  val authTimeoutSeconds: Int?,
  val unlockedDeviceRequired: Boolean? = null,
  val note: String?,
)
