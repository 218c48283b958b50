package ai.evlalio.proximity

/**
 * Bluetooth isleminin Dart'a kodu ve mesajiyla donen hatasi.
 */
class ProximityError(val code: String, message: String) : Exception(message)
