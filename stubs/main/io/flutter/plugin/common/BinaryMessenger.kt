/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine is a host that is not served). It
 * carries channel traffic in process as values, the way Flutter's standard codec hands them over
 * (Int or Long, Double, String, ByteArray, List, Map), without encoding them to bytes. Its public
 * members are the Dart side: tests and the start example send calls through them, answer calls
 * that the platform invokes, and listen to event channels and stop listening.
 */
package io.flutter.plugin.common

import android.util.Log

class BinaryMessenger {
    internal val methodHandlers = LinkedHashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = LinkedHashMap<String, EventChannel.StreamHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The channels that have a platform handler, method and event channels alike. */
    val channels: Set<String> get() = methodHandlers.keys + streamHandlers.keys

    /**
     * Dart calls [method] on [channel]; without a platform handler the reply is notImplemented, and
     * a RuntimeException thrown by the handler is answered as error "error" with its stack trace.
     */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return reply.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            reply.error("error", e.message, Log.getStackTraceString(e))
        }
    }

    /** Dart's handler for the calls that the platform invokes on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** Dart starts listening to the event [channel]. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        checkNotNull(streamHandlers[channel]) { "No stream handler on $channel" }.onListen(arguments, sink)
    }

    /** Dart stops listening to the event [channel]. */
    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }

    internal fun invokeDart(channel: String, call: MethodCall, reply: MethodChannel.Result?) {
        val result = reply ?: object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        dartHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
