/*
 * Broadcasts a session nonce over BLE so nearby scanners can find this phone. Setup problems are
 * thrown at once as ProximityError, while the result of the actual start arrives later through
 * onStarted. The advertiser and callback fields hold the running advertisement between a start and
 * a stop, so each restart first stops the one before.
 */
package ai.evlalio.proximity

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid
import java.util.UUID

/**
 * Öğretmen telefonu BLE ankrajı.
 *
 * Ankraj servis UUID'si altında oturum nonce'unu service data olarak
 * yayımlar; cihaz adı yayına eklenmez.
 */
class BleAnchor(private val context: Context) {
    private var advertiser: BluetoothLeAdvertiser? = null
    private var callback: AdvertiseCallback? = null

    /**
     * This is null when the system has no Bluetooth service, and startAdvertising then reports
     * unsupported.
     */
    private val manager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    /** nonceHex çift uzunlukta bir hex dizisi olmalı. */
    @Throws(ProximityError::class)
    fun startAdvertising(
        nonceHex: String,
        onStarted: (ProximityError?) -> Unit = {},
    ) {
        // The error codes unsupported, bluetooth_off, advertising_failed and permission_denied let
        // the caller choose a fallback. Per its message, unsupported advertising means switching
        // to QR mode.
        val adapter = manager?.adapter
            ?: throw ProximityError("unsupported", "Cihazda Bluetooth yok")
        if (!adapter.isEnabled) {
            throw ProximityError("bluetooth_off", "Bluetooth kapali")
        }
        if (!adapter.isMultipleAdvertisementSupported) {
            throw ProximityError(
                "unsupported",
                "Bu cihaz BLE yayinini desteklemiyor - QR moduna dusulmeli",
            )
        }
        val bleAdvertiser = adapter.bluetoothLeAdvertiser
            ?: throw ProximityError("unsupported", "BLE yayinci alinamadi")
        // The advertiser is stored before stopAdvertising runs, so the previous callback is
        // stopped through the current advertiser.
        advertiser = bleAdvertiser

        stopAdvertising()

        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .build()

        // At this point the old advertisement is already stopped. An odd-length or non-hex nonce
        // throws IllegalArgumentException, and no advertisement runs after that.
        val nonceBytes = hexToBytes(nonceHex)
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .addServiceData(ParcelUuid(SERVICE_UUID), nonceBytes)
            .build()

        // The system calls these later. onStarted gets null on success or an advertising_failed
        // error that includes the platform error code.
        val cb = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                onStarted(null)
            }

            override fun onStartFailure(errorCode: Int) {
                onStarted(
                    ProximityError(
                        "advertising_failed",
                        "Bluetooth yay\u0131n\u0131 ba\u015flat\u0131lamad\u0131 ($errorCode)",
                    ),
                )
            }
        }
        callback = cb

        // A missing BLUETOOTH_ADVERTISE permission surfaces as a SecurityException and becomes
        // permission_denied. The callback is already stored at that point.
        try {
            advertiser?.startAdvertising(settings, data, cb)
        } catch (se: SecurityException) {
            throw ProximityError("permission_denied", "BLUETOOTH_ADVERTISE izni yok")
        }
    }

    /** Nonce yenilenince eski yayını durdur, yenisini başlat. */
    @Throws(ProximityError::class)
    fun updateAdvertisement(nonceHex: String, onStarted: (ProximityError?) -> Unit = {}) {
        startAdvertising(nonceHex, onStarted)
    }

    fun stopAdvertising() {
        // A second call, or a call before any start, returns here. callback is cleared even when
        // the stop call is refused.
        val cb = callback ?: return
        try {
            advertiser?.stopAdvertising(cb)
        } catch (e: SecurityException) {
            // izin yoksa yok sayılır
        }
        callback = null
    }

    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.trim()
        require(clean.length % 2 == 0) { "hex uzunlugu cift olmali" }
        val out = ByteArray(clean.length / 2)
        for (i in out.indices) {
            // Each pair of characters is parsed in base 16 and narrowed to a byte, so "ff" becomes
            // -1.
            out[i] = clean.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    companion object {
        // Ankraj servis UUID'si - tarayıcı da bununla filtreler.
        val SERVICE_UUID: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
    }
}
