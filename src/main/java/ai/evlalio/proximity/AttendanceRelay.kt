/*
 * Runs both ends of a Bluetooth LE relay between two phones and reports to Flutter over a
 * MethodChannel. As host, a GATT server publishes a context JSON, collects framed proof writes
 * from up to eight peers, passes each finished payload to Dart as "relayProof" and serves Dart's
 * reply back through polled reads. As client, connect walks the phases mtu, discover, optionally
 * refresh, then context, and submit walks write and then result, each finishing one pending
 * Result. All callbacks hop onto the main looper, so the shared state is only touched there. The
 * generation counter and the phase string let delayed tasks detect that they are stale.
 */
package ai.evlalio.proximity

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Holds one GATT server with its per-device peers and, separately, at most one outgoing client
 * connection with exactly one pending Dart call at a time.
 */
class AttendanceRelay(
    private val context: Context,
    private val channel: MethodChannel
) {
    /**
     * Per-connection host state: input gathers proof frames, busy marks that a proof has already
     * gone to Dart, contextSnapshot freezes the context for a multi-part read, and reply and
     * offset track how much of Dart's answer has been served.
     */
    private data class Peer(
        val device: BluetoothDevice,
        val input: RelayFrameBuffer = RelayFrameBuffer(),
        var busy: Boolean = false,
        var mtu: Int = 23,
        var contextSnapshot: ByteArray = ByteArray(0),
        var reply: ByteArray? = null,
        var offset: Int = 0
    )

    /**
     * Every Bluetooth callback reposts its work here, so peers, pending, phase and the other
     * fields are only read and written on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE)
        as BluetoothManager
    private val serviceId = BleAnchor.SERVICE_UUID
    private val proofId = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
    private val resultId = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb")
    private val contextId = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb")

    /**
     * Non-null exactly while hosting, which is why host() returns early on a second call and only
     * refreshes the context.
     */
    private var server: BluetoothGattServer? = null
    /**
     * The context served to clients, at most 500 bytes, replaced by update() and cleared by
     * stopHost().
     */
    private var hostContext = ByteArray(0)
    /**
     * Keyed by device address; a reconnect from the same address replaces the old Peer object.
     */
    private val peers = linkedMapOf<String, Peer>()

    /**
     * The only outgoing connection; each client callback compares its gatt with this, so callbacks
     * from a closed connection are ignored.
     */
    private var client: BluetoothGatt? = null
    /**
     * Bumped by begin() and disconnect(); delayed polls capture it and do nothing if it has
     * changed since they were scheduled.
     */
    private var generation = 0L
    private var refreshedServices = false
    /**
     * Client phase: connect, mtu, discover, refresh, context, write or result; each callback acts
     * only when the phase matches what it expects.
     */
    private var phase = ""
    /**
     * Schedules retried read starts through the main handler, so read() can check canStart again
     * after each delay.
     */
    private val readStarter = RelayReadStarter { delay, task ->
        main.postDelayed({ task() }, delay)
    }
    /**
     * The single outstanding Dart call; begin() refuses to start while it is set, and complete()
     * or fail() clear it before answering so it is answered once.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * Framed proof chunks built by submit(); writeIndex points at the one being written, and the
     * next write starts only from onCharacteristicWrite.
     */
    private var outgoing = emptyList<ByteArray>()
    private var writeIndex = 0
    /**
     * Client ATT MTU, reset to the minimum 23 by connect() and raised only by a successful MTU
     * exchange; it sets the chunk size in submit().
     */
    private var mtu = 23
    /**
     * Collects the result chunks of one reply; submit() resets it, and its total is capped at
     * 65536 bytes.
     */
    private val incoming = ByteArrayOutputStream()
    /**
     * Posted by begin() for 45 seconds and removed by complete() and disconnect(), so any phase
     * that stalls ends in fail().
     */
    private val deadline = Runnable {
        fail("Bluetooth aktarimi zaman asimina ugradi")
    }

    /**
     * Refuses contexts over 500 bytes with IllegalArgumentException; a client reading from offset
     * 0 gets the new bytes, while a read already in progress keeps its snapshot.
     */
    fun update(json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        require(bytes.size <= 500) { "relay context too large" }
        hostContext = bytes
    }

    /**
     * Opens the server once, then adds the service; a repeated call only replaces the context.
     * Throws if the server cannot be opened or the service is rejected.
     */
    fun host(json: String) {
        update(json)
        if (server != null) return
        server = manager.openGattServer(
            context,
            object : BluetoothGattServerCallback() {
                override fun onConnectionStateChange(
                    device: BluetoothDevice,
                    status: Int,
                    newState: Int
                ) {
                    // When eight peers are already tracked, the new device is disconnected at once
                    // instead of being recorded.
                    main.post {
                        when (newState) {
                            BluetoothProfile.STATE_CONNECTED -> {
                                if (peers.size >= 8) {
                                    server?.cancelConnection(device)
                                } else {
                                    val peer = Peer(device)
                                    peers[device.address] = peer
                                    // Each peer gets 120 seconds. The identity check makes sure
                                    // that a timer left from an earlier connection of the same
                                    // address does not evict the newer Peer object.
                                    main.postDelayed({
                                        if (peers[device.address] === peer) {
                                            peers.remove(device.address)
                                            server?.cancelConnection(device)
                                        }
                                    }, 120_000L)
                                }
                            }
                            BluetoothProfile.STATE_DISCONNECTED -> {
                                peers.remove(device.address)
                            }
                        }
                    }
                }

                // A peer's MTU is kept at least 23, the ATT minimum, and only for devices that are
                // already tracked.
                override fun onMtuChanged(
                    device: BluetoothDevice,
                    mtu: Int
                ) {
                    main.post {
                        peers[device.address]?.let {
                            it.mtu = maxOf(23, mtu)
                        }
                    }
                }

                override fun onCharacteristicReadRequest(
                    device: BluetoothDevice,
                    requestId: Int,
                    offset: Int,
                    characteristic: BluetoothGattCharacteristic
                ) {
                    // Only the context characteristic supports offset reads; the result
                    // characteristic must always be read from offset 0, and an unknown device is
                    // always refused.
                    main.post {
                        val peer = peers[device.address]
                        if (peer == null || offset < 0 ||
                            (offset != 0 &&
                                characteristic.uuid != contextId)
                        ) {
                            server?.sendResponse(
                                device,
                                requestId,
                                BluetoothGatt.GATT_FAILURE,
                                offset,
                                null
                            )
                            return@post
                        }
                        val data = if (characteristic.uuid == contextId) {
                            if (offset == 0) {
                                // A read at offset 0 copies the context, so later offsets of the
                                // same long read return slices of the same bytes even if update()
                                // runs in between.
                                peer.contextSnapshot = hostContext.copyOf()
                            }
                            // An offset equal to the size is allowed and yields an empty slice,
                            // which ends the long read; a larger offset gets GATT_INVALID_OFFSET.
                            if (offset > peer.contextSnapshot.size) {
                                server?.sendResponse(
                                    device,
                                    requestId,
                                    BluetoothGatt.GATT_INVALID_OFFSET,
                                    offset,
                                    null
                                )
                                return@post
                            }
                            // Returns at most mtu minus 1 bytes. With mtu 23 and a 50-byte
                            // context, offsets 0, 22 and 44 return 22, 22 and 6 bytes.
                            peer.contextSnapshot.copyOfRange(
                                offset,
                                minOf(
                                    offset + peer.mtu -
                                        1,
                                    peer.contextSnapshot.size
                                )
                            )
                        } else {
                            // The reply is served from peer.offset onward, in pieces whose size
                            // RelayTransport.readDataSize derives from the peer's MTU.
                            peer.reply?.let { reply ->
                                val end = minOf(
                                    peer.offset +
                                        RelayTransport.readDataSize(
                                            peer.mtu
                                        ),
                                    reply.size
                                )
                                // Result frame: byte 1 marks data, the next byte is 1 on the final
                                // piece and 0 otherwise, followed by the piece; while Dart has not
                                // answered yet, the single byte 0 is returned.
                                byteArrayOf(
                                    1,
                                    if (end == reply.size) 1 else 0
                                ) + reply.copyOfRange(
                                    peer.offset,
                                    end
                                ).also { peer.offset = end }
                            } ?: byteArrayOf(0)
                        }
                        server?.sendResponse(
                            device,
                            requestId,
                            BluetoothGatt.GATT_SUCCESS,
                            offset,
                            data
                        )
                    }
                }

                override fun onCharacteristicWriteRequest(
                    device: BluetoothDevice,
                    requestId: Int,
                    characteristic: BluetoothGattCharacteristic,
                    preparedWrite: Boolean,
                    responseNeeded: Boolean,
                    offset: Int,
                    value: ByteArray
                ) {
                    main.post {
                        val peer = peers[device.address]
                        // A write counts only for a tracked peer and the proof characteristic, as
                        // a plain write at offset 0 with 5 to 180 bytes, before any proof has gone
                        // to Dart, and only if the frame buffer takes it.
                        val accepted = peer != null &&
                            characteristic.uuid == proofId &&
                            !preparedWrite &&
                            offset == 0 &&
                            value.size in 5..180 &&
                            !peer.busy &&
                            peer.input.append(value)
                        // Dart is called once, when the buffer reports a complete payload; writes
                        // that only add frames are acknowledged and do nothing more.
                        if (accepted &&
                            peer.input.complete
                        ) {
                            // Set before the call and never cleared on this Peer, so later proof
                            // writes on the same connection are refused.
                            peer.busy = true
                            val payload = peer.input.payload()
                            channel.invokeMethod(
                                "relayProof",
                                mapOf("payload" to payload),
                                object : MethodChannel.Result {
                                    override fun success(result: Any?) {
                                        main.post {
                                            // A reply that is not a String becomes a refusal JSON.
                                            // A reply over 65536 bytes is also replaced, which
                                            // matches the client's 65536-byte cap.
                                            val body = (result as? String)
                                                ?: "{\"accepted\":false}"
                                            val bytes = body.toByteArray(
                                                Charsets.UTF_8
                                            )
                                            // Setting reply is what turns the client's result
                                            // polling from the byte 0 into data frames.
                                            peer.reply = if (
                                                bytes.size <= 65536
                                            )
                                                bytes
                                            else "{\"accepted\":false}"
                                                .toByteArray(Charsets.UTF_8)
                                        }
                                    }

                                    // A Dart error is turned into a refusal JSON with a message,
                                    // so the polling client always gets a reply instead of waiting
                                    // until its deadline.
                                    override fun error(
                                        code: String,
                                        message: String?,
                                        details: Any?
                                    ) {
                                        success(
                                            "{\"accepted\":false," +
                                                "\"message\":\"Ogretmenin " +
                                                "sunucu baglantisi " +
                                                "kullanilamiyor. " +
                                                "Yeniden deneyin.\"}"
                                        )
                                    }

                                    // notImplemented routes through error, so it produces the same
                                    // refusal reply.
                                    override fun notImplemented() {
                                        error("unavailable", null, null)
                                    }
                                }
                            )
                        }
                        // The response status reports only whether the frame was accepted; what
                        // Dart decides comes back later through the result characteristic.
                        if (responseNeeded) {
                            server?.sendResponse(
                                device,
                                requestId,
                                if (accepted) {
                                    BluetoothGatt.GATT_SUCCESS
                                } else {
                                    BluetoothGatt.GATT_FAILURE
                                },
                                0,
                                null
                            )
                        }
                    }
                }
            }
        ) ?: throw IllegalStateException("GATT sunucusu acilamadi")

        // One primary service: proofId can only be written, while resultId and contextId can only
        // be read.
        val service = BluetoothGattService(
            serviceId,
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        )
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                proofId,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
        listOf(resultId, contextId).forEach { id ->
            service.addCharacteristic(
                BluetoothGattCharacteristic(
                    id,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ
                )
            )
        }
        // If the stack rejects the service, the server is closed and cleared before this throws
        // IllegalStateException, so a later host() call opens a fresh one.
        if (!server!!.addService(service)) {
            server?.close()
            server = null
            throw IllegalStateException("GATT servisi eklenemedi")
        }
    }

    /**
     * Closes the server and forgets every peer and the context, so the next host() call opens a
     * fresh server.
     */
    fun stopHost() {
        server?.close()
        server = null
        peers.clear()
        hostContext = ByteArray(0)
    }

    /**
     * Ends both roles; each half only touches its own fields.
     */
    fun close() {
        stopHost()
        disconnect()
    }

    /**
     * The generation bump cancels every delayed poll and refresh; pending is answered with
     * relay_disconnected before the link is dropped.
     */
    fun disconnect() {
        generation++
        main.removeCallbacks(deadline)
        pending?.error(
            "relay_disconnected",
            "Bluetooth baglantisi kapandi",
            null
        )
        pending = null
        client?.disconnect()
        client?.close()
        client = null
    }

    /**
     * Answers pending with relay_failed, including the phase, MTU and optional GATT status, then
     * clears it so that disconnect() does not answer it a second time.
     */
    private fun fail(message: String, status: Int? = null) {
        pending?.error(
            "relay_failed",
            message,
            mapOf(
                "stage" to phase,
                "mtu" to mtu,
                "gattStatus" to status
            )
        )
        pending = null
        disconnect()
    }

    /**
     * Starts one client operation: it throws if another is pending, invalidates older delayed
     * tasks and restarts the 45-second deadline.
     */
    private fun begin(result: MethodChannel.Result, next: String) {
        check(pending == null) { "Bluetooth islemi zaten suruyor" }
        generation++
        pending = result
        phase = next
        main.removeCallbacks(deadline)
        main.postDelayed(deadline, 45_000L)
    }

    /**
     * Clears pending and the deadline before answering, so a late callback finds nothing to
     * complete.
     */
    private fun complete(bytes: ByteArray) {
        val reply = pending
        pending = null
        main.removeCallbacks(deadline)
        reply?.success(String(bytes, Charsets.UTF_8))
    }

    /**
     * Needs an existing connection; if the characteristic cannot be read, read() fails the call or
     * tries one service refresh.
     */
    fun readContext(result: MethodChannel.Result) {
        begin(result, "context")
        read(contextId)
    }

    /**
     * The Result passed in is answered with the context JSON once the whole connect chain works,
     * or fails through fail() or the deadline.
     */
    fun connect(address: String, result: MethodChannel.Result) {
        // Drops any earlier connection and answers its pending call before this one begins, since
        // begin() refuses a second pending.
        disconnect()
        mtu = 23
        refreshedServices = false
        begin(result, "connect")
        client = manager.adapter.getRemoteDevice(address).connectGatt(
            context,
            false,
            object : BluetoothGattCallback() {
                override fun onConnectionStateChange(
                    gatt: BluetoothGatt,
                    status: Int,
                    newState: Int
                ) {
                    main.post {
                        if (client !== gatt) return@post
                        // A failed status, or disconnecting at any phase, ends the pending call
                        // with the GATT status attached.
                        if (status != BluetoothGatt.GATT_SUCCESS ||
                            newState == BluetoothProfile.STATE_DISCONNECTED
                        ) {
                            fail(
                                "Ogretmenle Bluetooth baglantisi kurulamadi. " +
                                    "Iki telefonda da Bluetooth acik ve " +
                                    "ogretmenin evlalio ekrani acik olmali. " +
                                    "Yaklasarak yeniden deneyin.",
                                status
                            )
                        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                            phase = "mtu"
                            // Asks for the largest MTU. If the request cannot start, discovery
                            // runs at once; otherwise discovery waits for onMtuChanged or for 1.5
                            // seconds, whichever comes first, and the phase check stops it from
                            // running twice.
                            if (!gatt.requestMtu(
                                    517
                                )
                            ) {
                                discover(gatt)
                            } else {
                                main.postDelayed({
                                    if (
                                        client === gatt &&
                                        phase == "mtu"
                                    ) {
                                        discover(gatt)
                                    }
                                }, 1_500L)
                            }
                        }
                    }
                }

                override fun onMtuChanged(
                    gatt: BluetoothGatt,
                    newMtu: Int,
                    status: Int
                ) {
                    main.post {
                        if (client !== gatt) return@post
                        // A failed exchange keeps the previous MTU, but discovery still goes
                        // ahead.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            mtu = maxOf(23, newMtu)
                        }
                        if (phase == "mtu") discover(gatt)
                    }
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    main.post {
                        // Ignores results from old connections, or when no call is waiting, or
                        // outside the discover phase, for example after a refresh has moved the
                        // phase on.
                        if (client !== gatt || pending == null || phase != "discover") {
                            return@post
                        }
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            fail("Ogretmen servisi bulunamadi")
                        } else {
                            phase = "context"
                            read(contextId)
                        }
                    }
                }

                override fun onCharacteristicRead(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int
                ) {
                    // Copies the value on the callback thread, so the posted work uses this read's
                    // bytes even if the characteristic's value changes first.
                    val bytes = characteristic.value?.copyOf() ?: ByteArray(0)
                    main.post {
                        // RelayTransport.acceptsRead decides from the phase and from which
                        // characteristic this is whether the read belongs to the current step.
                        if (
                            client !== gatt ||
                            pending == null ||
                            !RelayTransport.acceptsRead(
                                phase,
                                characteristic.uuid == contextId,
                                characteristic.uuid == resultId
                            )
                        ) return@post
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            fail("Bluetooth okuma hatasi", status)
                        } else if (
                            phase == "context" &&
                            characteristic.uuid == contextId
                        ) {
                            complete(bytes)
                        } else if (
                            phase == "result" &&
                            characteristic.uuid == resultId
                        ) {
                            // A lone 0 byte means the host has no reply yet; poll again shortly.
                            if (bytes.size == 1 && bytes[0] == 0.toByte()) {
                                // The 300-millisecond poll captures the generation, so a
                                // disconnect or a new operation in between stops the loop.
                                val active = generation
                                main.postDelayed({
                                    if (
                                        client === gatt &&
                                        pending != null &&
                                        generation == active &&
                                        phase == "result"
                                    ) read(resultId)
                                }, 300L)
                            } else if (
                                bytes.size >= 2 &&
                                bytes[0] == 1.toByte() &&
                                incoming.size() + bytes.size - 2 <=
                                65536
                            ) {
                                // The two frame bytes are dropped. Pieces are appended in the
                                // order they arrive, and that order holds because each read starts
                                // only after the previous one has finished.
                                incoming.write(bytes, 2, bytes.size - 2)
                                // A final flag of 1 hands the whole reply to Dart as UTF-8; a flag
                                // of 0 reads the next piece at once.
                                if (bytes[1] == 1.toByte()) {
                                    complete(incoming.toByteArray())
                                } else {
                                    read(resultId)
                                }
                            } else {
                                fail("Bluetooth yaniti gecersiz")
                            }
                        }
                    }
                }

                // Proof chunks go out one at a time: each successful write triggers the next, and
                // after the last one the client switches to polling the result.
                override fun onCharacteristicWrite(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int
                ) {
                    main.post {
                        if (
                            client !== gatt ||
                            pending == null ||
                            phase != "write" ||
                            characteristic.uuid != proofId
                        ) return@post
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            fail("Bluetooth gonderim hatasi")
                        } else {
                            writeIndex++
                            if (writeIndex < outgoing.size) {
                                writeNext()
                            } else {
                                phase = "result"
                                read(resultId)
                            }
                        }
                    }
                }
            },
            BluetoothDevice.TRANSPORT_LE
        )
    }

    /**
     * Requires a connection and no pending call. The proof must be 1 to 65536 bytes, and the
     * Result is answered with the host's reply JSON.
     */
    fun submit(json: String, result: MethodChannel.Result) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        require(
            bytes.isNotEmpty() &&
                bytes.size <= 65536
        ) { "relay payload too large" }
        check(client != null) { "Ogretmene baglanilmadi" }
        begin(result, "write")
        incoming.reset()
        writeIndex = 0
        // The chunk size comes from RelayTransport.writeDataSize for the current MTU, so a bigger
        // MTU means fewer writes.
        val parts = bytes.toList().chunked(
            RelayTransport.writeDataSize(mtu)
        )
        // Each chunk starts with its index and the chunk count, each as two big-endian bytes. If
        // writeDataSize gave 100, 300 bytes would become 3 chunks, and the first header would be
        // 0,0,0,3. Because the host needs at least 5 bytes, every chunk carries at least one
        // payload byte.
        outgoing = parts.mapIndexed { index, part ->
            byteArrayOf(
                (index shr 8).toByte(),
                index.toByte(),
                (parts.size shr 8).toByte(),
                parts.size.toByte()
            ) + part.toByteArray()
        }
        writeNext()
    }

    /**
     * The phase is set before the call, so onServicesDiscovered accepts the answer; if discovery
     * cannot start, the call fails at once.
     */
    private fun discover(gatt: BluetoothGatt) {
        phase = "discover"
        if (!gatt.discoverServices()) fail("Ogretmenin Bluetooth servisi okunamadi")
    }

    /**
     * Tries at most once per connect to clear the cached service table through a refresh method
     * looked up by reflection. If it returns true, discovery runs again after 700 milliseconds; if
     * the method is missing or refused, it gives false.
     */
    private fun refreshServices(gatt: BluetoothGatt): Boolean {
        if (refreshedServices) return false
        refreshedServices = true
        val started = try {
            gatt.javaClass.getMethod("refresh").invoke(gatt) == true
        } catch (e: ReflectiveOperationException) {
            false
        } catch (e: SecurityException) {
            false
        }
        if (!started) return false
        val active = generation
        phase = "refresh"
        // Rediscovery runs only if the connection, the call, the generation and the refresh phase
        // are all unchanged.
        main.postDelayed({
            if (
                client === gatt &&
                pending != null &&
                generation == active &&
                phase == "refresh"
            ) discover(gatt)
        }, 700L)
        return true
    }

    /**
     * Reads one characteristic of the relay service, on the current connection, for the current
     * step.
     */
    private fun read(id: UUID) {
        val gatt = client
        val characteristic = gatt
            ?.getService(serviceId)
            ?.getCharacteristic(id)
        if (
            gatt == null ||
            characteristic == null ||
            characteristic.properties and
            BluetoothGattCharacteristic.PROPERTY_READ == 0
        ) {
            val discovered = gatt?.services?.joinToString {
                "${it.uuid}:" +
                    it.characteristics.joinToString {
                        item -> "${item.uuid}/${item.properties}"
                    }
            }
            Log.w(
                "EvlalioRelay",
                "Missing readable characteristic $id; services=$discovered"
            )
            // Only a missing context characteristic gets one service refresh; any other missing
            // characteristic fails the pending call.
            if (
                gatt != null &&
                phase == "context" &&
                refreshServices(gatt)
            ) return
            fail(
                "Ogretmenin Bluetooth okuma servisi bulunamadi. " +
                    "Ogretmen uygulamasini guncelleyip yoklamayi " +
                    "yeniden acin."
            )
            return
        }
        // Captures the generation and phase, so a start that RelayReadStarter retries after a
        // delay is dropped once the operation has moved on.
        val active = generation
        val activePhase = phase
        readStarter.start(
            isCurrent = {
                client === gatt &&
                    pending != null &&
                    generation == active &&
                    phase == activePhase
            },
            tryStart = { gatt.readCharacteristic(characteristic) },
            unavailable = {
                Log.w("EvlalioRelay", "GATT read start remained busy; phase=$phase")
                fail(
                    "Bluetooth okuma kanali mesgul. Iki telefonda da " +
                        "evlalio ekranini acik tutup yeniden deneyin."
                )
            }
        )
    }

    /**
     * Writes outgoing[writeIndex]; submit() and onCharacteristicWrite are the only callers, so one
     * write is in flight at a time.
     */
    private fun writeNext() {
        val characteristic = client?.getService(serviceId)?.getCharacteristic(proofId)
        if (characteristic == null) {
            fail("Ogretmen servisi bulunamadi")
            return
        }
        // Default write type means the host acknowledges each chunk, and that acknowledgement is
        // what onCharacteristicWrite waits for.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = outgoing[writeIndex]
        if (client?.writeCharacteristic(characteristic) != true) {
            fail("Bluetooth yazma baslatilamadi")
        }
    }
}
