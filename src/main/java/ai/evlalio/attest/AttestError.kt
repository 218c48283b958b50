package ai.evlalio.attest

/**
 * Bir attest isleminin Dart'a kodu ve mesajiyla donen hatasi.
 */
class AttestError(val code: String, message: String) : Exception(message)
