/*
 * Stand-in for ML Kit's document scanning result (not served): the scanned pages' image URIs, as
 * the scanner screen hands them back in its result intent under EXTRA_PAGES.
 */
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        const val EXTRA_PAGES = "pages"

        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            @Suppress("DEPRECATION")
            val uris = intent?.getParcelableArrayListExtra<Uri>(EXTRA_PAGES) ?: return null
            return GmsDocumentScanningResult(uris.map(::Page))
        }
    }
}
