/*
 * Connects the Flutter method channel "ai.evlalio/izin" to Android runtime permissions. Dart can
 * read permission states, request the missing ones, or open the app's settings page. A request
 * stores its Result and its name list in the object's shared fields, then calls
 * requestPermissions. Later, izinSonucu, called from the activity's permission callback, answers
 * that stored Result with a map from each name to whether it is granted. A permission that has no
 * meaning on the device's SDK level always counts as granted.
 */
package ai.evlalio.teacher

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Runtime izinlerini motor istediği anda ister (`iste(liste)`); sistem yalnızca
 * verilmemiş izinleri sorar.
 */
object IzinKanali {
    private const val KANAL = "ai.evlalio/izin"
    /**
     * The activity's permission callback is shared with PushChannel, which uses 4021, so this
     * distinct code is how results are routed here.
     */
    private const val IZIN_KODU = 4025

    // Eşzamanlı iki istek birbirini ezmesin diye — önceki (yarım kalmışsa) önce cevaplanır.
    private var bekleyen: MethodChannel.Result? = null
    /**
     * Holds every requested name, including ones already granted, so the final map covers the
     * whole request.
     */
    private var bekleyenAdlar: List<String> = emptyList()

    fun kaydet(activity: Activity, engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, KANAL)
            .setMethodCallHandler { cagri, sonuc ->
                @Suppress("UNCHECKED_CAST")
                val adlar = cagri.arguments as? List<Any?> ?: emptyList()
                when (cagri.method) {
                    "iste" -> iste(activity, adlar, sonuc)
                    "durum" -> sonuc.success(durum(activity, adlar))
                    // Uygulamanın sistem ayarları sayfasını açar.
                    "ayarlariAc" -> ayarlariAc(activity, sonuc)
                    else -> sonuc.notImplemented()
                }
            }
    }

    private fun durum(activity: Activity, gelen: List<Any?>): Map<String, Boolean> =
        gelen.filterIsInstance<String>().associateWith { verilmisMi(activity, it) }

    private fun iste(activity: Activity, gelen: List<Any?>, sonuc: MethodChannel.Result) {
        val adlar = gelen.filterIsInstance<String>()
        // For example, on SDK 31 the list [CAMERA, POST_NOTIFICATIONS] can at most prompt for
        // CAMERA, because the notification permission is skipped below SDK 33.
        val eksik = adlar.filter { gecerliMi(it) && !verilmisMi(activity, it) }
        if (eksik.isEmpty()) {
            // Nothing is left to ask, so the call answers at once without a system dialog.
            sonuc.success(adlar.associateWith { verilmisMi(activity, it) })
            return
        }
        bekleyen?.success(bekleyenAdlar.associateWith { verilmisMi(activity, it) })
        bekleyen = sonuc
        bekleyenAdlar = adlar
        // The request is asynchronous; the stored Result is answered in izinSonucu.
        activity.requestPermissions(eksik.toTypedArray(), IZIN_KODU)
    }

    private fun ayarlariAc(activity: Activity, sonuc: MethodChannel.Result) {
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) {}
        // The answer is null whether or not the settings page opened, because failures are
        // swallowed.
        sonuc.success(null)
    }

    // Bu cihaz sürümünde anlamlı olmayan izinler atlanır.
    private fun gecerliMi(ad: String): Boolean = when (ad) {
        Manifest.permission.POST_NOTIFICATIONS -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        // From SDK 31 on, this permission is treated as granted and is never requested.
        Manifest.permission.ACCESS_FINE_LOCATION -> Build.VERSION.SDK_INT <= Build.VERSION_CODES.R
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        else -> true
    }

    private fun verilmisMi(activity: Activity, ad: String): Boolean =
        !gecerliMi(ad) ||
            activity.checkSelfPermission(ad) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns true for this code even when nothing is pending. The fields are read and cleared
     * before answering, so a Result is answered only once.
     */
    fun izinSonucu(activity: Activity, kod: Int): Boolean {
        if (kod != IZIN_KODU) return false
        val cevap = bekleyen
        val adlar = bekleyenAdlar
        bekleyen = null
        bekleyenAdlar = emptyList()
        cevap?.success(adlar.associateWith { verilmisMi(activity, it) })
        return true
    }
}
