/*
 * Stand-in for Flutter's FlutterEngine (a host that is not served): a Dart executor with its
 * messenger, and the registry of the plugins added to it.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext, dartExecutor.binaryMessenger)

    fun destroy() {
        plugins.removeAll()
    }
}
