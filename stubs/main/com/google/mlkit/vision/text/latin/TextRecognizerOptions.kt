/*
 * Stand-in for ML Kit's Latin TextRecognizerOptions (the served recogniser needs a native library
 * built only for devices); Tesseract reads with its default language data.
 */
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
