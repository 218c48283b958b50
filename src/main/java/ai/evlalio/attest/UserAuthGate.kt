/*
 * Blocks a worker thread while a user-authentication screen runs on the UI thread, and returns
 * once the user confirms, cancels or fails, or after 60 seconds. authenticateCredential starts the
 * system device-credential screen as an activity and waits for onActivityResult, so this object
 * must be registered as the activity-result listener. authenticate shows a BiometricPrompt bound
 * to a Signature and returns the unlocked signature. capability reports which authenticators are
 * usable. Both waiting paths pass results across threads with a CountDownLatch and turn every
 * outcome into an AttestError code.
 */
package ai.evlalio.attest

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.flutter.plugin.common.PluginRegistry
import java.security.Signature
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Strong-biometric / device-credential gating through BiometricPrompt and the
 * KeyguardManager device credential screen.
 */
internal object UserAuthGate : PluginRegistry.ActivityResultListener {
  private const val CREDENTIAL_REQUEST = 8143
  private const val TIMEOUT_SECONDS = 60L

  /**
   * Non-null only while an authenticateCredential call is waiting; it blocks a second request and
   * lets onActivityResult wake the waiter.
   */
  private var credentialLatch: CountDownLatch? = null
  private var credentialAccepted = false
  /**
   * Deadline on the elapsedRealtime clock, which is monotonic and unaffected by changes to
   * wall-clock time.
   */
  private var credentialUntil = 0L

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ): Boolean {
    // Returning false leaves results for other request codes to other listeners.
    if (requestCode != CREDENTIAL_REQUEST) return false
    synchronized(this) {
      // Any result other than RESULT_OK, including a back press, counts as refused.
      credentialAccepted = resultCode == Activity.RESULT_OK
      if (credentialAccepted) {
        // A confirmed device credential is reused for the next 25 seconds.
        credentialUntil = SystemClock.elapsedRealtime() + 25_000L
      }
      // The null-safe call covers a result that arrives after the waiter has timed out and cleared
      // the latch.
      credentialLatch?.countDown()
    }
    return true
  }

  fun authenticateCredential(
    activity: FragmentActivity?,
    title: String,
    subtitle: String,
  ) {
    val host = activity ?: throw AttestError("no_activity", "Dogrulama ekrani yok")
    // Inside the reuse window it returns without prompting; for example, a confirmation at 100000
    // ms lets a call at 110000 ms pass, because 110000 is below 125000.
    if (SystemClock.elapsedRealtime() < credentialUntil) return
    val latch = CountDownLatch(1)
    synchronized(this) {
      // Only one credential screen can be open at a time; a second caller fails with
      // user_auth_busy instead of sharing the latch.
      if (credentialLatch != null) {
        throw AttestError("user_auth_busy", "Dogrulama zaten acik")
      }
      // Cleared so that an acceptance from an earlier round cannot satisfy this one.
      credentialAccepted = false
      credentialLatch = latch
    }
    var launchError: Exception? = null
    // The activity has to be started on the UI thread; a launch failure counts the latch down at
    // once, so the waiter does not sit out the full timeout.
    host.runOnUiThread {
      try {
        val keyguard = host.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        @Suppress("DEPRECATION")
        val intent = keyguard.createConfirmDeviceCredentialIntent(title, subtitle)
          ?: throw IllegalStateException("Guvenli ekran kilidi yok")
        @Suppress("DEPRECATION")
        host.startActivityForResult(intent, CREDENTIAL_REQUEST)
      } catch (e: Exception) {
        launchError = e
        latch.countDown()
      }
    }
    try {
      if (!latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        throw AttestError("user_auth_timeout", "Kimlik dogrulamasi zaman asimina ugradi")
      }
      // Launch errors are checked before acceptance, so they report user_auth_unavailable rather
      // than cancelled.
      launchError?.let { error ->
        throw AttestError(
          "user_auth_unavailable",
          error.message ?: "Istemet acilamadi",
        )
      }
      if (!credentialAccepted) {
        throw AttestError("user_auth_cancelled", "Kimlik dogrulamasi iptal edildi")
      }
    } finally {
      // Runs on every exit, including timeouts, so the next call is not rejected as busy.
      synchronized(this) { credentialLatch = null }
    }
  }

  fun capability(activity: FragmentActivity?): Map<String, Any?> {
    // Without an activity, availability is unknown (null) rather than false.
    val host = activity ?: return mapOf(
      "available" to null,
      "reason" to "no_activity",
      "allowedAuthenticators" to "none",
    )
    val manager = BiometricManager.from(host)
    val strongStatus = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    // On API 30 and above BiometricManager can check DEVICE_CREDENTIAL alone; below that, a secure
    // keyguard is reported as success and its absence as none enrolled.
    val credentialStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      manager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
    } else {
      val keyguard = host.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
      if (keyguard.isDeviceSecure) BiometricManager.BIOMETRIC_SUCCESS
      else BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
    }
    val strong = strongStatus == BiometricManager.BIOMETRIC_SUCCESS
    val credential = credentialStatus == BiometricManager.BIOMETRIC_SUCCESS
    return mapOf(
      "available" to (strong || credential),
      "biometricStrong" to strong,
      "deviceCredential" to credential,
      "reason" to reasonOf(strongStatus),
      "allowedAuthenticators" to when {
        strong && credential -> "biometricOrCredential"
        strong -> "biometricStrong"
        credential -> "deviceCredential"
        else -> "none"
      },
    )
  }

  /**
   * Status codes not listed here map to unknown.
   */
  private fun reasonOf(code: Int): String = when (code) {
    BiometricManager.BIOMETRIC_SUCCESS -> "ok"
    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware"
    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "hw_unavailable"
    BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "unsupported"
    BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "update_required"
    else -> "unknown"
  }

  /**
   * Shows the prompt with [signature] as the CryptoObject and blocks until the
   * outcome. Call off the platform thread; the prompt itself is raised on the
   * UI thread. On success returns the authorized Signature (never null).
   */
  @Throws(AttestError::class)
  fun authenticate(
    activity: FragmentActivity?,
    signature: Signature,
    title: String,
    subtitle: String,
  ): Signature {
    if (activity == null) {
      throw AttestError(
        "no_activity",
        "Kullanici dogrulamasi icin ekran yok; uygulama on planda degil",
      )
    }

    // These are written by callbacks on the main thread and read by the waiter only after the
    // latch opens.
    var authorized: Signature? = null
    var failure: AttestError? = null
    val latch = CountDownLatch(1)

    activity.runOnUiThread {
      val executor = ContextCompat.getMainExecutor(activity)
      val prompt = BiometricPrompt(
        activity,
        executor,
        object : BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            // A success that carries no signature is recorded as a failure, and authorized stays
            // null.
            authorized = result.cryptoObject?.signature ?: run {
              failure = AttestError("user_auth_failed", "Dogrulama basarili ama imza islemi geri donmedi")
              null
            }
            latch.countDown()
          }

          override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            failure = mapError(errorCode, errString.toString())
            latch.countDown()
          }

          // The latch is not counted down here, so waiting goes on until success, an error or the
          // timeout.
          override fun onAuthenticationFailed() {
            // Single attempt failed; the prompt stays open. No action.
          }
        },
      )

      // BiometricPrompt cannot combine strong biometrics with device credential below API 30, so
      // those versions allow biometrics only.
      val strongOnly = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
      val infoBuilder = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)

      if (strongOnly) {
        infoBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        // A negative button is required when device credential is not allowed, and it must not be
        // set when it is allowed.
        infoBuilder.setNegativeButtonText("Vazgeç")
      } else {
        infoBuilder.setAllowedAuthenticators(
          BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        )
      }

      // Building or showing the prompt can throw, for example on an unsupported authenticator set;
      // catching it releases the waiter at once.
      try {
        prompt.authenticate(
          infoBuilder.build(),
          BiometricPrompt.CryptoObject(signature),
        )
      } catch (e: Exception) {
        failure = AttestError(
          "user_auth_unavailable",
          "Dogrulama istemi acilamadi: ${e.javaClass.simpleName}: ${e.message}",
        )
        latch.countDown()
      }
    }

    val ok = latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)
    if (!ok) {
      throw AttestError("user_auth_timeout", "Kullanici dogrulamasi zaman asimina ugradi")
    }
    // A recorded failure takes precedence over any signature.
    failure?.let { throw it }
    return authorized
      ?: throw AttestError("user_auth_failed", "Kullanici dogrulamasi tamamlanmadi")
  }

  /**
   * Maps BiometricPrompt error codes onto this object's AttestError codes; ERROR_LOCKOUT_PERMANENT
   * becomes user_auth_lockout, and unlisted codes become user_auth_failed with the numeric code
   * put before the message.
   */
  internal fun mapError(code: Int, message: String): AttestError = when (code) {
    BiometricPrompt.ERROR_USER_CANCELED,
    BiometricPrompt.ERROR_CANCELED,
    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
    -> AttestError("user_auth_cancelled", message)

    BiometricPrompt.ERROR_TIMEOUT ->
      AttestError("user_auth_timeout", message)

    BiometricPrompt.ERROR_HW_NOT_PRESENT,
    BiometricPrompt.ERROR_HW_UNAVAILABLE,
    BiometricPrompt.ERROR_NO_BIOMETRICS,
    BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL,
    ->
      AttestError("user_auth_unavailable", message)

    BiometricPrompt.ERROR_LOCKOUT,
    BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
    ->
      AttestError("user_auth_lockout", message)

    else -> AttestError("user_auth_failed", "$code: $message")
  }
}
