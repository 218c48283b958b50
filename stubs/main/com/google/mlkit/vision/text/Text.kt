/*
 * Stand-in for ML Kit's Text (the served recogniser needs a native library built only for devices):
 * blocks of lines, each line with its text and its box in the image's pixels.
 */
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}
