/*
 * Stand-in for Flutter's ActivityPluginBinding: the host activity and the plugins' listeners for
 * its results; a result goes to each listener until one claims it.
 */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val activityResultListeners = LinkedHashSet<PluginRegistry.ActivityResultListener>()
    private val permissionsResultListeners = LinkedHashSet<PluginRegistry.RequestPermissionsResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.remove(listener)
    }

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionsResultListeners.add(listener)
    }

    /**
     * Listeners after the first that returns true are skipped, here and below; Flutter's binding
     * calls every listener and returns whether any returned true.
     */
    internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityResultListeners.toList().any { it.onActivityResult(requestCode, resultCode, data) }

    internal fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        permissionsResultListeners.toList().any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
