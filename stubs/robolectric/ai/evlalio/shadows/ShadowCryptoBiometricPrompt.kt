/*
 * Stand-in for the device's biometric service at the end of a prompt. Robolectric's
 * ShadowBiometricPrompt shows android.hardware.biometrics.BiometricPrompt and lets the system side
 * answer it, but its success carries no CryptoObject, where a device hands back the CryptoObject
 * that the app passed to authenticate. This shadow (registered in robolectric.properties) answers
 * success with that CryptoObject; errors and failed attempts pass through unchanged.
 */
package ai.evlalio.shadows

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt

@Implements(BiometricPrompt::class)
class ShadowCryptoBiometricPrompt : ShadowBiometricPrompt() {
    @Implementation
    override fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, result.authenticationType))

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                callback.onAuthenticationError(errorCode, errString)

            override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
        })
    }
}
