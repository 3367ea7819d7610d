/*
 * Connects Flutter to HMS scanning in two ways. A "decode" call on a fixed channel decodes the
 * image at a path, and a registered platform view factory provides live scanning views. Activity
 * callbacks store the current activity and its lifecycle in two fields. The factory's proxy reads
 * those fields on demand, so views created later see whichever activity is attached then. A decode
 * call needs an attached activity, because that activity is passed as the context.
 */
package com.velvirex.flutter_plugin_hms

import android.app.Activity
import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FlutterPluginHmsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel

    private var mActivity: Activity? = null
    private var mLifecycle: HiddenLifecycleReference? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.flutter.io/hms_decode_photo")
        channel.setMethodCallHandler(this)

        // 注册此方法启用视图
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            ViewType.hmsView,
            HmsViewFactory(flutterPluginBinding.binaryMessenger, object : LifecycleProxy {
                // These getters read the fields on each access instead of capturing them now,
                // because the activity attaches only after the engine does.
                override val lifecycle: Lifecycle?
                    get() {
                        return mLifecycle?.lifecycle
                    }

                override val activity: Activity?
                    get() {
                        return mActivity
                    }
            })
        )
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "decode") {
            val path = call.argument<String>("path")
            // Launched on Main so that result.success is sent from the main thread, while decode
            // itself switches to IO.
            GlobalScope.launch(Dispatchers.Main) {
                val code = BitmapParseUtils.get().decode(mActivity!!, path!!)
                result.success(code)
            }
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast expects the embedding to supply a HiddenLifecycleReference, whose lifecycle the
        // views observe.
        mLifecycle = binding.lifecycle as HiddenLifecycleReference
        mActivity = binding.activity
    }

    /**
     * A config change clears both references, and the reattach call sets them again from the new
     * binding.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        mLifecycle = null
        mActivity = null
    }
}
