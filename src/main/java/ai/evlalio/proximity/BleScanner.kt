/*
 * Listens for anchor advertisements and passes each decoded nonce to the callback. startScanning
 * checks Bluetooth and installs one ScanCallback, and stopScanning removes it. The callback field
 * is the only state kept, so at most one scan from this object runs at a time.
 */
package ai.evlalio.proximity

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid

/**
 * Öğrenci telefonu BLE tarayıcısı. Yalnız ankraj service UUID'sine
 * filtreler; çözebildiği nonce'ları RSSI ve cihaz adresiyle birlikte
 * onSighting'e bildirir.
 */
class BleScanner(
    private val context: Context,
    private val onSighting: (nonceHex: String, rssi: Int, address: String) -> Unit,
) {
    private var callback: ScanCallback? = null
    private val manager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    @Throws(ProximityError::class)
    fun startScanning() {
        val adapter = manager?.adapter
            ?: throw ProximityError("unsupported", "Cihazda Bluetooth yok")
        if (!adapter.isEnabled) {
            throw ProximityError("bluetooth_off", "Bluetooth kapali")
        }
        val scanner = adapter.bluetoothLeScanner
            ?: throw ProximityError("unsupported", "BLE tarayici alinamadi")

        // Stopping first means calling start again replaces the running scan instead of adding a
        // second one.
        stopScanning()

        val filters = listOf(
            ScanFilter.Builder()
                .setServiceUuid(
                    ParcelUuid(BleAnchor.SERVICE_UUID),
                )
                .build(),
        )
        // With ALL_MATCHES every received packet is reported, so onSighting fires repeatedly for
        // the same anchor and the caller sees a stream of RSSI readings.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()

        val newCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results without a scan record, or whose nonce cannot be decoded, are dropped
                // without any report.
                val scanRecord = result.scanRecord ?: return
                val nonce = BleNonceCodec.decode(
                    scanRecord.getServiceData(ParcelUuid(BleAnchor.SERVICE_UUID)),
                    scanRecord.deviceName,
                ) ?: return
                val address = result.device.address
                onSighting(nonce, result.rssi, address)
            }
        }
        callback = newCallback

        // A missing BLUETOOTH_SCAN permission surfaces as a SecurityException and becomes
        // permission_denied, after the callback has been stored.
        try {
            scanner.startScan(filters, settings, newCallback)
        } catch (se: SecurityException) {
            throw ProximityError("permission_denied", "BLUETOOTH_SCAN izni yok")
        }
    }

    fun stopScanning() {
        val cb = callback ?: return
        try {
            // The scanner is fetched from the adapter again here because no reference to it is
            // kept between calls.
            manager?.adapter?.bluetoothLeScanner?.stopScan(cb)
        } catch (e: SecurityException) {
            // izin yoksa yok sayılır
        }
        callback = null
    }
}
