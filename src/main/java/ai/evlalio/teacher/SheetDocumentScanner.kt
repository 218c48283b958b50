/*
 * Gives Dart ML Kit's document scanner over "ai.evlalio/sheet_scanner". A scan starts the
 * scanner screen for one JPEG page and keeps its Result until MainActivity forwards the result
 * carrying request code 4031 to onActivityResult, which answers the page image's file path (the
 * value "ai.evlalio/sheet_text" takes as path), or null when the user cancels. Only the scanner
 * attached last holds the channel; detaching it ends a pending scan.
 */
package ai.evlalio.teacher

import android.app.Activity
import android.content.Intent
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class SheetDocumentScanner private constructor(private val kanal: MethodChannel) {
    // Yanıt bekleyen tarama; aynı anda yalnızca bir tane olabilir.
    private var bekleyen: MethodChannel.Result? = null

    private fun tara(activity: Activity, sonuc: MethodChannel.Result) {
        if (bekleyen != null) {
            sonuc.error("scan_busy", "Belge taranıyor", null)
            return
        }
        bekleyen = sonuc
        val secenekler = GmsDocumentScannerOptions.Builder()
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setPageLimit(1)
            .build()
        // The scanner screen answers later through onActivityResult.
        GmsDocumentScanning.getClient(secenekler).getStartScanIntent(activity)
            .addOnSuccessListener { gonderen ->
                try {
                    activity.startIntentSenderForResult(gonderen, TARAMA_KODU, null, 0, 0, 0)
                } catch (hata: Exception) {
                    baslatilamadi(hata)
                }
            }
            .addOnFailureListener(::baslatilamadi)
    }

    private fun baslatilamadi(hata: Exception) {
        val cevap = bekleyen
        bekleyen = null
        cevap?.error("scan_unavailable", "Belge tarayıcı açılamadı: ${hata.message}", null)
    }

    // İstek kodu bu tarayıcıya aitse bekleyen çağrıyı sayfanın dosya yoluyla (iptalde null) yanıtlar.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != TARAMA_KODU) return false
        val cevap = bekleyen
        bekleyen = null
        val sayfa = if (resultCode == Activity.RESULT_OK) {
            GmsDocumentScanningResult.fromActivityResultIntent(data)?.pages?.firstOrNull()
        } else {
            null
        }
        cevap?.success(sayfa?.imageUri?.path)
        return true
    }

    fun detach(activity: Activity) {
        if (etkin === this) {
            kanal.setMethodCallHandler(null)
            etkin = null
        }
        val cevap = bekleyen
        bekleyen = null
        cevap?.error("scan_cancelled", "Belge taraması kapandı", null)
    }

    companion object {
        private const val KANAL = "ai.evlalio/sheet_scanner"
        private const val TARAMA_KODU = 4031

        // Kanalı tutan, en son bağlanan tarayıcı.
        private var etkin: SheetDocumentScanner? = null

        fun attach(activity: Activity, engine: FlutterEngine): SheetDocumentScanner {
            val kanal = MethodChannel(engine.dartExecutor.binaryMessenger, KANAL)
            val tarayici = SheetDocumentScanner(kanal)
            kanal.setMethodCallHandler { cagri, sonuc ->
                when (cagri.method) {
                    "scan" -> tarayici.tara(activity, sonuc)
                    else -> sonuc.notImplemented()
                }
            }
            etkin = tarayici
            return tarayici
        }
    }
}
