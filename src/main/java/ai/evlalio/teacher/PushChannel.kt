/*
 * Gives Dart the Firebase Cloud Messaging token and a notification-permission request over
 * "ai.evlalio/push". A permission request keeps a single pending Result in a shared field.
 * MainActivity forwards results carrying request code 4021 to izinSonucu, which answers that
 * Result with a boolean.
 */
package ai.evlalio.teacher

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

object PushChannel {
    private const val KANAL = "ai.evlalio/push"
    private const val IZIN_KODU = 4021

    // Yanıt bekleyen bildirim izni isteği; yenisi gelirse önceki false ile tamamlanır.
    private var bekleyen: MethodChannel.Result? = null

    fun kaydet(activity: Activity, engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, KANAL)
            .setMethodCallHandler { cagri, sonuc ->
                when (cagri.method) {
                    "token" -> jeton(sonuc)
                    "requestPermission" -> izinIste(activity, sonuc)
                    else -> sonuc.notImplemented()
                }
            }
    }

    // FCM jetonunu döndürür; alınamazsa null.
    private fun jeton(sonuc: MethodChannel.Result) {
        try {
            // The token arrives asynchronously in the listener, and a failed task yields null.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { gorev ->
                sonuc.success(if (gorev.isSuccessful) gorev.result else null)
            }
        } catch (_: Throwable) {
            // Firebase kullanılamıyorsa jeton yok sayılır.
            sonuc.success(null)
        }
    }

    // SDK 33'ten önce bildirimler çalışma zamanı izni gerektirmez.
    private fun izinIste(activity: Activity, sonuc: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            sonuc.success(true)
            return
        }
        // If the permission is already granted, the call answers true without showing a dialog.
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            sonuc.success(true)
            return
        }
        bekleyen?.success(false)  // yarım kalan önceki çağrıyı sonlandır
        bekleyen = sonuc
        // The answer comes later through izinSonucu.
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), IZIN_KODU)
    }

    // İstek kodu bu kanala aitse sonucu bekleyen çağrıya iletir ve true döner.
    fun izinSonucu(kod: Int, sonuclar: IntArray): Boolean {
        if (kod != IZIN_KODU) return false
        val cevap = bekleyen
        bekleyen = null
        // Only the first entry is read because one permission was requested; an empty array counts
        // as denied.
        cevap?.success(sonuclar.isNotEmpty() && sonuclar[0] == PackageManager.PERMISSION_GRANTED)
        return true
    }
}
