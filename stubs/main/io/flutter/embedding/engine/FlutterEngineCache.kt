/*
 * Stand-in for Flutter's FlutterEngineCache: the process-wide engines kept under an id.
 */
package io.flutter.embedding.engine

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    /**
     * Null is refused here; Flutter's put removes the entry on null.
     */
    fun put(engineId: String, engine: FlutterEngine) {
        engines[engineId] = engine
    }

    fun remove(engineId: String) {
        engines.remove(engineId)
    }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance() = instance
    }
}
