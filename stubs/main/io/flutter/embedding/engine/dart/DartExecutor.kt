/*
 * Stand-in for Flutter's DartExecutor: no Dart VM runs here; executing an entrypoint marks the
 * executor as running Dart, and its messenger is where the Dart side (tests, the start example)
 * talks to the platform channels.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()

    var isExecutingDart = false
        private set

    class DartEntrypoint private constructor() {
        companion object {
            @JvmStatic
            fun createDefault() = DartEntrypoint()
        }
    }

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        isExecutingDart = true
    }
}
