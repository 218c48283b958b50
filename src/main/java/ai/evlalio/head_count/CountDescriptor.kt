/*
 * Wraps an ONNX Runtime session, built from a bundled model asset, that turns one aligned
 * 3x112x112 sample into a normalized 128-value descriptor; close releases the session.
 */
package ai.evlalio.head_count

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.IOException
import java.nio.FloatBuffer

class CountDescriptor @Throws(OrtException::class, IOException::class) constructor(context: Context) : AutoCloseable {
    private val environment = OrtEnvironment.getEnvironment()
    private val session: OrtSession = OrtSession.SessionOptions().use { options ->
        try {
            // NNAPI is tried first; any failure is ignored and the session keeps the default
            // provider.
            options.addNnapi()
        } catch (_: Exception) {
        }
        options.setIntraOpNumThreads(2)
        options.setInterOpNumThreads(1)
        context.assets.open("face_recognition_sface_2021dec.onnx").use { input ->
            environment.createSession(input.readBytes(), options)
        }
    }

    @Throws(OrtException::class)
    fun describe(input: FloatArray): FloatArray? {
        return OnnxTensor.createTensor(environment, FloatBuffer.wrap(input), longArrayOf(1, 3, 112, 112)).use { tensor ->
            session.run(mapOf(session.inputNames.first() to tensor)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val values = (result.get(0).value as Array<FloatArray>)[0]
                try {
                    // Output of any other length yields null; the raw row is zeroed afterwards
                    // even if normalization throws.
                    if (values.size != 128) null else CountMemory.normalized(values)
                } finally {
                    values.fill(0f)
                }
            }
        }
    }

    override fun close() {
        session.close()
    }
}
