/*
 * Stand-in for ML Kit's document scanner options (play-services-mlkit-document-scanner is not
 * served): the result formats and the page limit that a scan asks for.
 */
package com.google.mlkit.vision.documentscanner

class GmsDocumentScannerOptions private constructor(val resultFormats: IntArray, val pageLimit: Int) {
    class Builder {
        private var resultFormats = intArrayOf(RESULT_FORMAT_JPEG)
        private var pageLimit = 0

        fun setResultFormats(vararg formats: Int) = apply { resultFormats = formats }

        fun setPageLimit(limit: Int) = apply { pageLimit = limit }

        fun build() = GmsDocumentScannerOptions(resultFormats, pageLimit)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
    }
}
