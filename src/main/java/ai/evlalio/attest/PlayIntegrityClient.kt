/*
 * Requests a Play Integrity token for a cloud project and passes the caller's request hash as the
 * nonce, so the token is bound to that request. It blocks the calling thread for up to 20 seconds.
 * A missing project number fails at once, and any failure from the request, including a timeout or
 * a null token, becomes an AttestError.
 */
package ai.evlalio.attest

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.util.concurrent.TimeUnit

/**
 * Obtains a Play Integrity token.
 */
internal class PlayIntegrityClient(private val context: Context) {

  /**
   * Returns a Play Integrity token bound to [requestHash].
   */
  @Throws(AttestError::class)
  fun requestToken(projectNumber: Long?, requestHash: String): String {
    // Null and zero both count as unconfigured, and this is checked before any Play services call
    // is made.
    if (projectNumber == null || projectNumber == 0L) {
      throw AttestError(
        "integrity_not_configured",
        "Play Integrity proje numarasi tanimli degil. Derlerken verin:\n" +
          "  flutter build apk --dart-define=ATTEST_PLAY_INTEGRITY_PROJECT=<numara>\n" +
          "Bkz. packages/attest/README.md",
      )
    }

    val manager = IntegrityManagerFactory.create(context)
    val tokenRequest = IntegrityTokenRequest.builder()
      .setCloudProjectNumber(projectNumber)
      .setNonce(requestHash)
      .build()

    // Tasks.await blocks the caller and throws when called on the main thread; that error, like a
    // timeout, ends up as integrity_request_failed.
    return try {
      val response = Tasks.await(
        manager.requestIntegrityToken(tokenRequest),
        20,
        TimeUnit.SECONDS,
      )
      response.token()!!
    } catch (e: Exception) {
      throw AttestError(
        "integrity_request_failed",
        "Play Integrity belirteci alinamadi: ${e.message}",
      )
    }
  }
}
