/*
 * Stand-in for ML Kit's text recognition client (the served recogniser needs a native library built
 * only for devices). It hands the image's bitmap, as PNG, to Debian's Tesseract (the `tesseract`
 * command, TSV output) on the recognizer's own thread, and groups the words into blocks and lines
 * as Tesseract numbers them: a line's text is its words joined by single spaces, its box the union
 * of theirs, in the bitmap's pixels. When Tesseract fails, so does the Task.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {
    private val worker = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> = Tasks.call(worker) { read(image) }

    private fun read(image: InputImage): Text {
        val bitmap = checkNotNull(image.bitmapInternal) { "Only bitmap images are read" }
        val png = File.createTempFile("text", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val tesseract = ProcessBuilder("tesseract", png.path, "-", "tsv").start()
            val tsv = tesseract.inputStream.bufferedReader().readLines()
            val error = tesseract.errorStream.bufferedReader().readText()
            if (tesseract.waitFor() != 0) throw IOException("tesseract: $error")
            // level page block paragraph line word left top width height confidence text
            val blocks = LinkedHashMap<String, LinkedHashMap<String, MutableList<Pair<String, Rect>>>>()
            for (row in tsv.drop(1).map { it.split('\t') }) {
                if (row.size < 12 || row[0] != "5" || row[11].isBlank()) continue
                val (left, top, width, height) = row.subList(6, 10).map(String::toInt)
                blocks.getOrPut("${row[1]}.${row[2]}") { LinkedHashMap() }
                    .getOrPut("${row[3]}.${row[4]}") { ArrayList() } += row[11] to Rect(left, top, left + width, top + height)
            }
            return Text(blocks.values.map { lines ->
                Text.TextBlock(lines.values.map { words ->
                    Text.Line(words.joinToString(" ") { it.first }, Rect(words[0].second).apply { words.forEach { union(it.second) } })
                })
            })
        } finally {
            png.delete()
        }
    }

    override fun close() = worker.shutdown()
}
