/*
 * Drives the proximity channel against Robolectric's Bluetooth shadows. It covers advertising a
 * nonce, scanning anchors into an event stream, hosting a GATT relay that serves a context and
 * passes proofs to Dart, and the client side that reads the context and submits a proof in frames.
 * Before any call, setUp launches the app, grants the three Bluetooth permissions and enables the
 * adapter. Many steps run only on the main looper, so the tests idle it after triggering
 * callbacks. ids[0] names the service, and ids[1], ids[2] and ids[3] name the proof, result and
 * context characteristics.
 */
package ai.evlalio.proximity

import ai.evlalio.DartSide
import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.os.ParcelUuid
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Base64
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ProximityPluginTest {
    private val ch = "ai.evlalio/proximity"
    private val nonce = "00112233445566778899aabbccddeeff"
    /**
     * Four UUIDs that differ in one digit.
     */
    private val ids = (1..4).map { UUID.fromString("0000ff0$it-0000-1000-8000-00805f9b34fb") }
    private lateinit var adapter: BluetoothAdapter

    @Before
    fun setUp() {
        DartSide.launch()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE)
        adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
    }

    private fun call(method: String, vararg args: Pair<String, Any?>) = DartSide.call(ch, method, mapOf(*args))
    private fun send(method: String, vararg args: Pair<String, Any?>) = DartSide.send(ch, method, mapOf(*args))
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    /**
     * Reads a private field by reflection; used to reach the relay server inside the plugin.
     */
    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun advertisingStartsUpdatesAndStopsTheNonce() {
        val started = call("startAdvertising", "nonce" to nonce)
        // done with no code and no value means the call answered success with null.
        assertTrue(started.done && started.code == null && started.value == null)
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        // The service data under ids[0] holds the nonce's 16 bytes, and hex() turns them back into
        // the 32-character string.
        fun advertised() = advertiser.lastAdvertisingData.serviceData[ParcelUuid(ids[0])]!!.hex()
        assertEquals(nonce, advertised())
        assertNull(call("updateAdvertisement", "nonce" to "ff".repeat(16)).code)
        assertEquals("ff".repeat(16), advertised())
        // An update replaces the data without a new advertising request, and a repeated start is
        // accepted without one either.
        assertEquals(1, advertiser.advertisementRequestCount)
        assertNull(call("startAdvertising", "nonce" to nonce).code)
        assertEquals(1, advertiser.advertisementRequestCount)
        call("stopAdvertising")
        assertEquals(0, advertiser.advertisementRequestCount)
        assertEquals("not_started", call("updateAdvertisement", "nonce" to nonce).code)
        // A three-character nonce is refused as unexpected.
        assertEquals("unexpected", call("startAdvertising", "nonce" to "abc").code)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false)
        assertEquals("unsupported", call("startAdvertising", "nonce" to nonce).code)
        // The adapter is turned off while multiple advertisement is still unsupported, and the
        // answer is bluetooth_off, so that check comes first.
        shadowOf(adapter).setEnabled(false)
        assertEquals("bluetooth_off", call("startAdvertising", "nonce" to nonce).code)
    }

    @Test
    fun scanningSendsTheNonceOfEachAnchorSighting() {
        val events = mutableListOf<Map<*, *>>()
        DartSide.messenger.listen("$ch/events", null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event as Map<*, *> }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        // Builds one advertising record: a length byte that counts the type byte and the body,
        // then the type, then the body.
        fun field(type: Int, body: ByteArray) = byteArrayOf((body.size + 1).toByte(), type.toByte()) + body
        val anchor = field(3, byteArrayOf(1, -1))
        fun data(bytes: ByteArray) = field(0x16, byteArrayOf(1, -1) + bytes)
        fun name(text: String) = field(9, text.toByteArray())
        val bytes = ByteArray(16) { (it * 17).toByte() }
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Device i gets rssi -50 - i. Records 0 to 2 each pair the anchor with a nonce in a
        // different form: 16 data bytes, an uppercase hex name, and a URL-safe Base64 name of 16
        // bytes. Record 3 has only 8 data bytes and a plain name, and record 4 has a nonce name
        // but no anchor; neither yields an event.
        listOf(
            anchor + data(bytes), anchor + name(nonce.uppercase()),
            anchor + name(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.reversedArray())),
            anchor + data(ByteArray(8)) + name("classroom"), name(nonce),
        ).forEachIndexed { i, record ->
            val device = adapter.getRemoteDevice("00:11:22:33:44:0$i")
            scanner.addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -50 - i, 0))
        }
        assertNull(call("startScanning").code)
        idle()
        // Every form is reported as lowercase hex, one event per device.
        assertEquals(
            mapOf("00:11:22:33:44:00" to bytes.hex(), "00:11:22:33:44:01" to nonce, "00:11:22:33:44:02" to bytes.reversedArray().hex()),
            events.associate { it["deviceId"] to it["nonce"] },
        )
        val first = events.single { it["deviceId"] == "00:11:22:33:44:00" }
        assertEquals(-50, first["rssi"])
        assertTrue(first["seenAtMs"] is Long)
        // Scanning registers exactly one callback with the scanner.
        assertEquals(1, scanner.scanCallbacks.size)
        // After the event stream is cancelled, a further result still reaches the callback but
        // produces no event.
        DartSide.messenger.cancel("$ch/events", null)
        val late = adapter.getRemoteDevice("00:11:22:33:44:09")
        scanner.scanCallbacks.single().onScanResult(1, ScanResult(late, ScanRecord.parseFromBytes(anchor + data(bytes)), -40, 0))
        idle()
        assertEquals(3, events.size)
        // A second startScanning while scanning succeeds without registering another callback.
        assertNull(call("startScanning").code)
        assertEquals(1, scanner.scanCallbacks.size)
        call("stopScanning")
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun relayHostServesTheContextAndAnswersAProofWithDartsReply() {
        val proofs = mutableListOf<Pair<String, String?>>()
        var answer: MethodChannel.Result? = null
        // Stands in for Dart: records each method and payload the plugin sends on the channel and
        // keeps the result object, so the test can answer later.
        DartSide.messenger.setDartHandler(ch) { c, r -> proofs += c.method to c.argument<String>("payload"); answer = r }
        // 11 prefix characters, 37 x and 2 closing characters: 50 bytes.
        val context = "{\"lesson\":\"${"x".repeat(37)}\"}"
        assertNull(call("relayHost", "context" to context).code)
        val plugin = FlutterEngineCache.getInstance().get("teacher")!!.plugins.get(ProximityPlugin::class.java)!!
        // The GATT server sits in the plugin's private relay field.
        val server = plugin.field("relay")!!.field("server") as BluetoothGattServer
        val host = shadowOf(server)
        val service = server.getService(ids[0])
        // Proof is writable; result and context are readable.
        assertEquals(listOf(PROPERTY_WRITE, PROPERTY_READ, PROPERTY_READ), ids.drop(1).map { service.getCharacteristic(it).properties })
        val peer = adapter.getRemoteDevice("00:11:22:33:44:55")
        host.notifyConnection(peer)
        idle()
        // Issues a read request at offset and returns the last response the host sent.
        fun read(id: UUID, offset: Int = 0): ByteArray {
            host.gattServerCallback.onCharacteristicReadRequest(peer, 1, offset, service.getCharacteristic(id))
            idle()
            return host.responses.last()
        }
        // Each read returns at most 22 bytes from its offset, so 50 bytes take reads at 0, 22 and
        // 44.
        val pieces = listOf(0, 22, 44).map { read(ids[3], it) }
        assertEquals(listOf(22, 22, 6), pieces.map { it.size })
        assertEquals(context, pieces.reduce(ByteArray::plus).decodeToString())
        // A 501-character context is refused, while a short one replaces what later reads return.
        assertEquals("unexpected", call("relayHostUpdate", "context" to "x".repeat(501)).code)
        call("relayHostUpdate", "context" to "{}")
        assertEquals("{}", read(ids[3]).decodeToString())

        // Each write has a 4-byte header, two bytes of index and two of total, then a body; index
        // 0 and index 1 of 2 join into proof-one before Dart is called.
        listOf(byteArrayOf(0, 0, 0, 2) + "proof-".toByteArray(), byteArrayOf(0, 1, 0, 2) + "one".toByteArray()).forEach {
            host.notifyOnCharacteristicWriteRequest(peer, 2, service.getCharacteristic(ids[1]), false, true, 0, it)
        }
        idle()
        assertEquals(listOf("relayProof" to "proof-one"), proofs)
        // Until Dart answers, the result characteristic reads as the single byte 0.
        assertArrayEquals(byteArrayOf(0), read(ids[2]))
        val reply = "{\"accepted\":true,\"name\":\"Ada\"}"
        answer!!.success(reply)
        idle()
        val frames = listOf(read(ids[2]), read(ids[2]))
        // After Dart's reply, the result is read in two frames headed 1, 0 and 1, 1, and their
        // bodies join into the reply text.
        assertEquals(listOf(listOf<Byte>(1, 0), listOf<Byte>(1, 1)), frames.map { it.take(2) })
        assertEquals(reply, frames.map { it.drop(2) }.flatten().toByteArray().decodeToString())

        val others = (1..8).map { adapter.getRemoteDevice("00:11:22:33:44:0$it") }
        others.forEach(host::notifyConnection)
        idle()
        // With peer already connected, others[6] is the eighth connection and is kept, while
        // others[7], the ninth, is cancelled.
        assertFalse(host.isConnectionCancelled(others[6]))
        assertTrue(host.isConnectionCancelled(others[7]))
        call("relayHostStop")
        // Stopping closes the server.
        assertTrue(host.isClosed)
    }

    /**
     * The request goes first because the plugin opens the GATT connection while handling it;
     * services are added before the connection is reported, so discovery finds them.
     */
    private fun connect(address: String, vararg services: BluetoothGattService) = send("relayConnect", "deviceId" to address).also {
        val gatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()
        services.forEach(shadowOf(gatt)::addDiscoverableService)
        shadowOf(gatt).notifyConnection(address)
    }

    @Test
    fun relayClientReadsTheContextAndSubmitsTheProofInFrames() {
        val (proof, result, context) = ids.drop(1).zip(listOf(PROPERTY_WRITE, PROPERTY_READ, PROPERTY_READ)) { id, p ->
            BluetoothGattCharacteristic(id, p, 0)
        }
        val service = BluetoothGattService(ids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY)
        listOf(proof, result, context).forEach(service::addCharacteristic)
        context.value = "{\"lesson\":\"7A\"}".toByteArray()
        val address = "00:11:22:33:44:55"
        // Connecting reads the context characteristic and answers with its text.
        assertEquals("{\"lesson\":\"7A\"}", connect(address, service).await().value)

        val gatt = shadowOf(shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last())
        val app = gatt.gattCallback
        val received = RelayFrameBuffer()
        var writes = 0
        // Each read reaches the plugin with the current value before the next queued frame is put
        // in place, so the first read sees 0 and later reads see the reply frames in order.
        val replies = ArrayDeque(listOf(byteArrayOf(1, 0) + "{\"ok\":".toByteArray(), byteArrayOf(1, 1) + "true}".toByteArray()))
        result.value = byteArrayOf(0)
        // Wraps the plugin's callback so each write is counted and checked by a RelayFrameBuffer,
        // which accepts only the next frame, before the plugin sees it.
        gatt.setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                writes++
                assertTrue(received.append(c.value))
                app.onCharacteristicWrite(g, c, status)
            }

            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicRead(g, c, status)
                replies.removeFirstOrNull()?.let { c.value = it }
            }
        })
        val payload = "p".repeat(400)
        val submit = send("relaySubmit", "payload" to payload)
        // idle() runs only tasks already due; advancing the clock in 100 ms steps also runs
        // delayed ones, until the submit completes.
        while (!submit.done) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("{\"ok\":true}", submit.value)
        // The 400 bytes went out in three frames, and the buffer rebuilt the exact payload.
        assertEquals(3, writes)
        assertEquals(payload, received.payload())

        // With the plugin's own callback back and the result at 0, this submit has no reply to
        // read, and the disconnect fails it as relay_failed.
        gatt.setGattCallback(app)
        result.value = byteArrayOf(0)
        val lost = send("relaySubmit", "payload" to payload)
        idle()
        gatt.notifyDisconnection(address)
        assertEquals("relay_failed", lost.await().code)
    }

    @Test
    fun relayClientFailsWithoutTheServiceAndRefusesOverlappingCalls() {
        val address = "00:11:22:33:44:55"
        // Without the service, the connect fails as relay_failed.
        assertEquals("relay_failed", connect(address).await().code)
        val pending = send("relayConnect", "deviceId" to address)
        // While a connect is pending, another relay call is refused as unexpected.
        val refused = call("relayContext")
        assertEquals("unexpected", refused.code)
        assertTrue(refused.message!!.endsWith("zaten suruyor"))
        call("relayDisconnect")
        // Disconnecting settles the pending connect with relay_disconnected.
        assertEquals("relay_disconnected", pending.await().code)
    }

    @Test
    fun writeLocalChannelIsNotImplemented() {
        assertEquals("not_implemented", call("writeLocalChannel").code)
    }
}
