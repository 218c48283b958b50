/*
 * Stand-in for ML Kit's document scanner client (not served). The scanner screen is Google Play
 * services' own UI, a host: the stand-in's start intent names that screen by ACTION_SCAN with the
 * options as extras, and whoever plays the screen answers with GmsDocumentScanningResult's intent.
 */
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GmsDocumentScanning {
    const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN"

    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val intent = Intent(GmsDocumentScanning.ACTION_SCAN)
            .putExtra("resultFormats", options.resultFormats)
            .putExtra("pageLimit", options.pageLimit)
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE).intentSender)
    }
}
