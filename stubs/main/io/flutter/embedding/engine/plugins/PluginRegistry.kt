/*
 * Stand-in for the plugin registry of Flutter's engine: plugins added once per class, attached to
 * the engine at once and to the host activity while one is attached, which receives the results
 * that the activity forwards.
 */
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class PluginRegistry(context: Context, messenger: BinaryMessenger) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
    private val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
    private var activityBinding: ActivityPluginBinding? = null

    /** The activity attached to the engine, if any. */
    val activity: Activity? get() = activityBinding?.activity

    fun has(pluginClass: Class<out FlutterPlugin>) = plugins.containsKey(pluginClass)

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

    fun add(plugin: FlutterPlugin) {
        if (has(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
        val attached = activityBinding
        if (plugin is ActivityAware && attached != null) plugin.onAttachedToActivity(attached)
    }

    fun removeAll() {
        detachFromActivity()
        plugins.values.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }

    fun attachToActivity(activity: Activity) {
        detachFromActivity()
        val attached = ActivityPluginBinding(activity)
        activityBinding = attached
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(attached) }
    }

    /**
     * This always reports a full detach, and neither config-change callback of ActivityAware is
     * ever called; Flutter's engine instead calls onDetachedFromActivityForConfigChanges and then
     * onReattachedToActivityForConfigChanges when the activity is recreated for a configuration
     * change.
     */
    fun detachFromActivity() {
        activityBinding ?: return
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        activityBinding = null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityBinding?.onActivityResult(requestCode, resultCode, data) ?: false

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        activityBinding?.onRequestPermissionsResult(requestCode, permissions, grantResults) ?: false
}
