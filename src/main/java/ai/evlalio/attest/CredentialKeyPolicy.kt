package ai.evlalio.attest

/**
 * Kimlik anahtarinin korumasini secen karar, Android'den bagimsiz mantik
 * olarak ayri tutulur.
 */
object CredentialKeyPolicy {
    /** true = API 28-29'da, guvenli kilit ekrani olup guclu biyometri yoksa PIN kullanilir. */
    fun usePin(sdk: Int, secure: Boolean, strongBiometric: Boolean): Boolean =
        sdk in 28..29 && secure && !strongBiometric
}
