/*
 * Stand-in for Flutter's MethodCall: a method name and its arguments, as the codec decoded them.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The argument under [key] when the arguments are a map, null when there are none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException()
    }
}
