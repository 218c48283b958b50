/*
 * Bridges the "ai.evlalio/attest" Flutter method channel to Android key storage: each call runs on
 * one background thread, is dispatched by method name in handle, and its result or error is posted
 * back on the main looper. Key-related methods first resolve the Dart-side alias through alias(),
 * which may remap it once, persistently, to a ".credential.v1" alias when CredentialKeyPolicy
 * selects device-credential keys. Signing picks between a timed credential prompt, a plain
 * signature or a per-use prompt tied to the Signature object. Template wrap, unwrap and delete are
 * sealed against the keyId of the mapped key, and onAttachedToEngine must run first because
 * context and channel are lateinit.
 */
package ai.evlalio.attest

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.Serializable
import java.util.concurrent.Executors

// Flutter <-> Android köprüsü: cihaz anahtarını üretir, imzalar ve şablonları
// AndroidKeyStore anahtarına bağlı olarak mühürler.
class AttestPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  /**
   * Null when no activity is attached or the host activity is not a FragmentActivity; it is passed
   * as is to UserAuthGate.
   */
  private var activity: FragmentActivity? = null
  private val keyStore = HardwareKeyStore()
  private val templates = HardwareTemplateStore()
  /**
   * A single thread runs calls one at a time in arrival order, so alias mapping, key creation and
   * prompts never overlap.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "ai.evlalio/attest")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // After shutdown the executor rejects new work, so this instance handles no further calls.
    executor.shutdown()
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity as? FragmentActivity
    binding.addActivityResultListener(UserAuthGate)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Çağrılar arka plan iş parçacığında çalışır; sonuç ana iş parçacığına döner.
    executor.execute {
      try {
        val value = handle(call)
        // Flutter replies are sent through the main-looper handler, never from the worker thread.
        main.post { result.success(value) }
      } catch (error: AttestError) {
        Log.w("EvlalioAttest", "${call.method}: ${error.code}: ${error.message}")
        main.post { result.error(error.code, error.message, null) }
      } catch (error: Exception) {
        main.post {
          result.error("unexpected", "${error.javaClass.simpleName}: ${error.message}", null)
        }
      }
    }
  }

  private fun deviceSecure(): Boolean {
    val keyguard =
      context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // A missing keyguard service counts as an insecure device.
    return keyguard?.isDeviceSecure ?: false
  }

  private fun alias(call: MethodCall): String {
    val requested = call.argument<String>("keyAlias")!!
    // Only an explicit false skips the mapping; a missing argument is treated as requiring user
    // authentication.
    if (call.argument<Any>("userAuthenticationRequired") == false) {
      return requested
    }

    val prefs = context.getSharedPreferences("attest_aliases", Context.MODE_PRIVATE)
    // A stored mapping wins, so the choice made on first use stays fixed even if capability or
    // device security change later.
    prefs.getString(requested, null)?.let { return it }

    val capability = UserAuthGate.capability(activity)
    val sdk = Build.VERSION.SDK_INT
    if (CredentialKeyPolicy.usePin(sdk, deviceSecure(), capability["biometricStrong"] == true)) {
      // For example "ai.evlalio.device_key" becomes "ai.evlalio.device_key.credential.v1"; this
      // suffix is what createKey and timedCredential test for.
      val compatible = "$requested.credential.v1"
      // Eşlemeyi eşzamanlı olarak kalıcı yaz.
      prefs.edit().putString(requested, compatible).commit()
      return compatible
    }
    return requested
  }

  private fun handle(call: MethodCall): Any? {
    when (call.method) {
      "userAuthCapability" -> return UserAuthGate.capability(activity)
      "prepareUserAuthentication" -> {
        val alias = alias(call)
        // describe reads an existing key without creating one; only
        // timed-credential keys get the credential prompt here, ahead of the later sign call.
        val initial = keyStore.describe(alias, strongBoxRequested = false)
        if (timedCredential(alias, initial)) {
          UserAuthGate.authenticateCredential(
            activity,
            title = "Evlalio kimlik doğrulaması",
            subtitle = "Karekodu okutmadan önce telefon kilidinizi doğrulayın",
          )
        }
        return null
      }
      "currentKey" -> {
        val alias = alias(call)
        // Returns null rather than an error when no key exists under the resolved alias.
        if (!keyStore.exists(alias)) return null
        return keyMap(keyStore.describe(alias, strongBoxRequested = false))
      }
      "createKey" -> {
        keyStore.deviceSecure = deviceSecure()
        keyStore.strongBoxAvailable = (
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        )
        // Credential authentication is enabled when the alias already carries the credential
        // suffix or the policy would choose it now; the first alias(call) here may itself store
        // that mapping.
        keyStore.credentialAuthentication = (
          alias(call).endsWith(".credential.v1") ||
            CredentialKeyPolicy.usePin(
              Build.VERSION.SDK_INT,
              deviceSecure(),
              UserAuthGate.capability(activity)["biometricStrong"] == true,
            )
        )
        // Unset flags default to true, except requireStrongBox, which defaults to false.
        return keyMap(
          keyStore.createKey(
            alias = alias(call),
            challenge = call.argument<ByteArray>("challenge")!!,
            requireStrongBox = call.argument<Boolean>("requireStrongBox") ?: false,
            invalidateOnBiometricEnrollment =
              call.argument<Boolean>("invalidateOnBiometricEnrollment") ?: true,
            unlockedDeviceRequired = call.argument<Boolean>("unlockedDeviceRequired") ?: true,
            userAuthenticationRequired =
              call.argument<Boolean>("userAuthenticationRequired") ?: true,
          ),
        )
      }
      "attestationChain" -> {
        val keyResult = keyStore.describe(alias(call), strongBoxRequested = false)
        // Fails with attestation_unavailable when the key has no attestation; otherwise the DER
        // chain is returned with the parsed attestation fields.
        if (!keyStore.hasAttestation(alias(call))) {
          throw AttestError(
            "attestation_unavailable",
            "Cihaz tasdik sertifikasi saglayamiyor",
          )
        }
        return mapOf(
          "certificatesDer" to keyResult.certificatesDer,
          "challenge" to emptyList<Int>(),
          "securityLevel" to keyResult.parsed.securityLevel,
          "verifiedBootState" to keyResult.parsed.verifiedBootState,
          "packageName" to keyResult.parsed.packageName,
          "signingCertSha256" to keyResult.parsed.signingCertSha256,
          "osPatchLevel" to keyResult.parsed.osPatchLevel,
          "userAuthRequired" to keyResult.parsed.userAuthRequired,
          "userAuthType" to keyResult.parsed.userAuthType,
          "authTimeoutSeconds" to keyResult.parsed.authTimeoutSeconds,
        )
      }
      "deleteKey" -> {
        keyStore.deleteKey(alias(call))
        return null
      }
      "deleteTemplateKey", "wrapData", "unwrapData" -> {}
      "sign" ->
        return signPayload(
          alias = alias(call),
          payload = call.argument<ByteArray>("payload")!!,
          title = call.argument<String>("promptTitle") ?: "Evlalio imzası",
          subtitle = call.argument<String>("promptSubtitle")
            ?: "Yoklamanızı imzalamak için kimliğinizi doğrulayın",
        )
      "integrityToken" ->
        return mapOf(
          "token" to PlayIntegrityClient(context).requestToken(
            projectNumber = call.argument<Number>("projectNumber")?.toLong(),
            requestHash = call.argument<String>("requestHash")!!,
          ),
          "provider" to "play_integrity",
        )
      else -> throw AttestError("not_implemented", "bilinmeyen metot: ${call.method}")
    }

    // Only the template methods reach this point, since every other branch returns or throws
    // above. The raw keyAlias, defaulting to "ai.evlalio.device_key", is looked up in the same
    // preferences alias() writes and falls back to itself when unmapped.
    val alias = call.argument<String>("keyAlias") ?: "ai.evlalio.device_key"
    // Şablonlar, eşlenmiş anahtarın kimliğine bağlanarak mühürlenir.
    val actualAlias = context.getSharedPreferences("attest_aliases", Context.MODE_PRIVATE)
      .getString(alias, alias)!!
    val keyId = keyStore.describe(actualAlias, strongBoxRequested = false).keyId
    val label = call.argument<String>("label")!!
    // deleteTemplateKey takes the else branch and returns null.
    return when (call.method) {
      "wrapData" -> templates.wrap(label, keyId, call.argument<ByteArray>("data")!!)
      "unwrapData" -> templates.unwrap(label, keyId, call.argument<ByteArray>("data")!!)
      else -> {
        templates.delete(label, keyId)
        null
      }
    }
  }

  private fun signPayload(
    alias: String,
    payload: ByteArray,
    title: String,
    subtitle: String,
  ): ByteArray {
    val initial = keyStore.describe(alias, strongBoxRequested = false)
    // Timed keys are unlocked by one credential prompt and then signed directly, without tying the
    // prompt to a Signature object.
    if (timedCredential(alias, initial)) {
      UserAuthGate.authenticateCredential(activity, title, subtitle)
      return keyStore.sign(alias, payload)
    }

    // A key described as not requiring authentication is signed directly; only a
    // user_auth_required failure falls back to the prompted path, and any other error propagates.
    if (!initial.userAuthRequired) {
      try {
        return keyStore.sign(alias, payload)
      } catch (error: AttestError) {
        if (error.code != "user_auth_required") throw error
        return promptAndSign(alias, payload, title, subtitle)
      }
    }

    // Her imza tek kullanımlık kimlik doğrulamadan geçer.
    return promptAndSign(alias, payload, title, subtitle)
  }

  /**
   * True before API 30 (R) for any credential-suffixed alias, or when the key requires
   * authentication and userAuthPerUse is exactly false; a null userAuthPerUse does not count as
   * timed.
   */
  private fun timedCredential(alias: String, keyResult: KeyResult): Boolean {
    // Süreye bağlı (her kullanımda değil) kimlik doğrulaması isteyen anahtarlar.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
      alias.endsWith(".credential.v1")) ||
      (keyResult.userAuthRequired && keyResult.userAuthPerUse == false)
  }

  private fun promptAndSign(
    alias: String,
    payload: ByteArray,
    title: String,
    subtitle: String,
  ): ByteArray {
    // The prepared Signature goes to UserAuthGate, and the payload is fed to the object returned
    // by the prompt rather than to the prepared one.
    val signature = keyStore.prepareSignature(alias)
    val authorized = UserAuthGate.authenticate(activity, signature, title, subtitle)
    authorized.update(payload)
    return authorized.sign()
  }

  /**
   * Builds the channel reply from a KeyResult; createdAtMs is read from the clock when this map is
   * built.
   */
  private fun keyMap(result: KeyResult): Map<String, Serializable?> = mapOf(
    "keyId" to result.keyId,
    "publicKeyDer" to result.publicKeyDer,
    "securityLevel" to result.securityLevel,
    "strongBoxRequested" to result.strongBoxRequested,
    "invalidatedByBiometricEnrollment" to result.invalidatedByBiometricEnrollment,
    "unlockedDeviceRequired" to result.unlockedDeviceRequired,
    "userAuthRequired" to result.userAuthRequired,
    "userAuthType" to result.userAuthType,
    "userAuthPerUse" to result.userAuthPerUse,
    "userAuthEnforcedByHardware" to result.userAuthEnforcedByHardware,
    "createdAtMs" to System.currentTimeMillis(),
  )
}
