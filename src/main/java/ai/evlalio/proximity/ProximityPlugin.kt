/*
 * Bridges Flutter method calls to Bluetooth advertising, scanning and the relay, and streams scan
 * sightings back to Dart through the event channel. onAttachedToEngine must run before any call,
 * because it sets the context, both channels and the relay that the call handlers use. Each start
 * call stops the advertiser or scanner before it, creates a new one and stores it in a field, so
 * that later stop and update calls can reach it. Detaching stops all three. Callbacks from
 * Bluetooth work are posted to the main looper before they touch a result or the sink.
 */
package ai.evlalio.proximity

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter köprüsü. Yöntem kanalı (ai.evlalio/proximity) Bluetooth yayını
 * (startAdvertising), taraması (startScanning) ve aktarma çağrılarını taşır.
 * Tarama sonuçları tek bir EventChannel üzerinden akar.
 */
class ProximityPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel
  private lateinit var context: Context

  private var anchor: BleAnchor? = null
  private var scanner: BleScanner? = null
  // Yerel aktarma bağlantısı (relay* çağrıları).
  private var relay: AttendanceRelay? = null

  /**
   * Null until Dart listens and again after cancel; sightings that arrive while it is null are
   * dropped.
   */
  private var events: EventChannel.EventSink? = null
  /**
   * Flutter replies and events are sent from the main thread, so asynchronous callbacks are posted
   * through this handler.
   */
  private val main = Handler(Looper.getMainLooper())

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    methodChannel = MethodChannel(binding.binaryMessenger, "ai.evlalio/proximity")
    methodChannel.setMethodCallHandler(this)
    // The relay is built once per attachment and is given the same method channel; the relay*
    // calls below reach it only after this point.
    relay = AttendanceRelay(context, methodChannel)
    eventChannel = EventChannel(binding.binaryMessenger, "ai.evlalio/proximity/events")
    eventChannel.setStreamHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    anchor?.stopAdvertising()
    scanner?.stopScanning()
    relay?.close()
  }

  // EventChannel — tarama sonuçları
  override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) { events = sink }
  override fun onCancel(arguments: Any?) { events = null }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    try {
      when (call.method) {
        "startAdvertising" -> {
          val newAnchor = BleAnchor(context)
          // If the nonce is missing, the !! throws, and the handler reports the error as
          // "unexpected".
          val nonce = call.argument<String>("nonce")!!
          anchor?.stopAdvertising()
          // The result is answered later, inside the callback, so the method returns before
          // advertising is confirmed.
          newAnchor.startAdvertising(nonce) { err ->
            main.post { if (err == null) result.success(null) else result.error(err.code, err.message, null) }
          }
          anchor = newAnchor
        }
        "stopAdvertising" -> {
          anchor?.stopAdvertising()
          // Clearing the field makes a later updateAdvertisement call reply "not_started".
          anchor = null
          result.success(null)
        }
        "updateAdvertisement" -> {
          // Copying the field to a local ensures the null check and the call use the same
          // advertiser.
          val current = anchor
          if (current == null) {
            result.error("not_started", "Bluetooth yayını açık değil", null)
          } else {
            val nonce = call.argument<String>("nonce")!!
            current.updateAdvertisement(nonce) { err ->
              main.post { if (err == null) result.success(null) else result.error(err.code, err.message, null) }
            }
          }
        }

        "startScanning" -> {
          // Each sighting becomes a map stamped with the wall-clock time at which it reached the
          // main thread, for example nonce, rssi -60, deviceId and seenAtMs.
          val newScanner = BleScanner(context) { nonce, rssi, deviceId ->
            main.post {
              events?.success(mapOf(
                "nonce" to nonce,
                "rssi" to rssi,
                "deviceId" to deviceId,
                "seenAtMs" to System.currentTimeMillis(),
              ))
            }
          }
          scanner?.stopScanning()
          newScanner.startScanning()
          scanner = newScanner
          result.success(null)
        }
        "stopScanning" -> {
          scanner?.stopScanning()
          scanner = null
          result.success(null)
        }

        "writeLocalChannel" ->
          result.error("not_implemented", "Yerel kanal GATT sunucusu henuz baglanmadi. Cevrimici yol calisiyor.", null)
        "relayHost" -> { relay!!.host(call.argument<String>("context")!!); result.success(null) }
        "relayHostUpdate" -> { relay!!.update(call.argument<String>("context")!!); result.success(null) }
        "relayHostStop" -> { relay?.stopHost(); result.success(null) }
        "relayContext" -> relay!!.readContext(result)
        "relayConnect" -> relay!!.connect(call.argument<String>("deviceId")!!, result)
        "relaySubmit" -> relay!!.submit(call.argument<String>("payload")!!, result)
        "relayDisconnect" -> { relay?.disconnect(); result.success(null) }

        else -> result.notImplemented()
      }
    } catch (e: ProximityError) {
      // A ProximityError passes its own code through, while any other exception is reported as
      // "unexpected" with its class name and message.
      result.error(e.code, e.message, null)
    } catch (e: Exception) {
      result.error("unexpected", "${e::class.java.simpleName}: ${e.message}", null)
    }
  }
}
