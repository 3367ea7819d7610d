/*
 * Hosts a live HMS camera scanner inside a Flutter platform view, with a method channel of its own
 * named from the view id. The first getView call inflates the layout, builds the scanner limited
 * to a centred square, wires the listeners and starts observing the activity lifecycle; later
 * calls only resume the scanner. Each decoded result pauses scanning and is sent to Dart as
 * onScanResult, so Dart must call resumeContinuouslyScan to scan again. dispose tears the scanner
 * down and detaches both the observer and the channel.
 */
package com.velvirex.flutter_plugin_hms

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.ml.scan.HmsScan
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.HashMap

/**
 * 识别界面
 */
internal class HmsView(
    private val context: Context?,
    private val messenger: BinaryMessenger,
    private val id: Int,
    private val lifecycleProxy: LifecycleProxy?
) : DefaultLifecycleObserver, PlatformView, MethodChannel.MethodCallHandler {
    private var rl: RelativeLayout? = null
    /**
     * Taken once at construction, so this view does not see a later change of activity.
     */
    private var mActivity: Activity? = null
    private var flushBtn: ImageView? = null
    /**
     * Starts true, meaning the light is off and the off icon is shown.
     */
    private var lightOff = true
    private var rootView: View? = null
    private var methodChannel: MethodChannel
    private var frameLayout: FrameLayout? = null
    private var remoteView: RemoteView? = null
    private val tag = "HMS_VIEW"

    // 定义扫描框宽高
    private val SCAN_FRAME_SIZE = 240

    /**
     * Screen size in pixels, set by the first getView call and zero before it.
     */
    var mScreenWidth = 0

    var mScreenHeight = 0

    init {
        mActivity = lifecycleProxy?.activity
        methodChannel =
            MethodChannel(messenger, "plugins.flutter.io/hms_$id")
        // Each view gets its own channel suffixed with its id, so several scan views do not share
        // handlers.
        methodChannel.setMethodCallHandler(this)
    }

    override fun getView(): View {
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.activity_defined, null)
            frameLayout = rootView?.findViewById(R.id.rim)
            rl = rootView?.findViewById(R.id.rl)

            val density = context!!.resources.displayMetrics.density
            mScreenWidth = context.resources.displayMetrics.widthPixels
            mScreenHeight = context.resources.displayMetrics.heightPixels
            // Frame side in pixels: 240 dp at density 3.0 gives 720 px.
            val scanFrameSize = (SCAN_FRAME_SIZE * density).toInt()

            // 设置扫描区域，可选，不设置默认在屏幕中间。
            val rect: Rect = Rect()
            // Centres the square: on a 1080 x 2340 screen with a 720 px frame this gives left 180,
            // right 900, top 810 and bottom 1530.
            rect.left = mScreenWidth / 2 - scanFrameSize / 2
            rect.right = mScreenWidth / 2 + scanFrameSize / 2
            rect.top = mScreenHeight / 2 - scanFrameSize / 2
            rect.bottom = mScreenHeight / 2 + scanFrameSize / 2
            Log.e(tag, rect.toString())

            // 初始化RemoteView，传入相关configuration
            remoteView = RemoteView.Builder().setContext(mActivity).setBoundingBox(rect)
                .setFormat(HmsScan.ALL_SCAN_TYPE).build()
            // 加载RemoteView到自定义位置
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            if (frameLayout != null) {
                frameLayout!!.addView(remoteView, params)
            }
            initListener()
            // Observing starts only after the scanner exists, so the lifecycle events replayed to
            // bring the observer up to the current state reach a non-null scanner.
            lifecycleProxy?.lifecycle?.addObserver(this)
        } else {
            remoteView?.onResume()
        }
        return rootView!!
    }

    /**
     * 恢复连续扫描
     */
    private fun resumeContinuouslyScan() {
        remoteView?.resumeContinuouslyScan()
    }

    /**
     * 停止扫描
     */
    private fun pauseContinuouslyScan() {
        remoteView?.pauseContinuouslyScan()
    }

    private fun initListener() {
        // Only a first result with non-empty text is reported.
        remoteView?.setOnResultCallback { results ->
            if (results != null && results.isNotEmpty() && results[0] != null && !TextUtils.isEmpty(
                    results[0].getOriginalValue()
                )
            ) {
                // Pausing first stops the same code from being sent again and again until Dart
                // resumes scanning.
                pauseContinuouslyScan();
                val scanResult = results[0].getOriginalValue()
                Log.e(tag, "scan_result:$scanResult")
                val map = HashMap<String, String>()
                map["scanResult"] = scanResult
                //将二维码结果通过onScanResult方法返回
                methodChannel.invokeMethod("onScanResult", map)
            }
        }
        flushBtn = rootView?.findViewById(R.id.flush_btn)
        // Tapping the row flips lightOff, swaps the icon to match and toggles the scanner light.
        rl?.setOnClickListener {
            lightOff = !lightOff
            if (lightOff) {
                flushBtn?.setImageResource(R.drawable.flashlight_off)
            } else {
                flushBtn?.setImageResource(R.drawable.flashlight_on)
            }
            remoteView!!.switchLight()
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        Log.e(tag, "onCreate")
        // Passes the activity's intent extras, if any, as the scanner's bundle argument.
        remoteView?.onCreate(mActivity?.intent?.extras)
    }

    override fun onResume(owner: LifecycleOwner) {
        Log.e(tag, "onResume")
        remoteView?.onResume();
    }

    override fun onStart(owner: LifecycleOwner) {
        Log.e(tag, "onStart")
        remoteView?.onStart()
    }

    override fun onPause(owner: LifecycleOwner) {
        Log.e(tag, "onPause")
        remoteView?.onPause()
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.e(tag, "onStop")
        remoteView?.onStop()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Log.e(tag, "onDestroy")
        remoteView?.onDestroy();
        // Cleared so that later lifecycle events and dispose skip the destroyed scanner.
        remoteView = null
    }


    /**
     * Runs the teardown steps in lifecycle order, because dispose can come before the activity is
     * destroyed.
     */
    override fun dispose() {
        remoteView?.onPause()
        remoteView?.onStop()
        remoteView?.onDestroy()
        remoteView = null
        // Removing the observer stops later activity events from reaching this disposed view.
        lifecycleProxy?.lifecycle?.removeObserver(this)
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * Handles the two scan controls sent on this view's own channel; other methods are answered
     * as not implemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "resumeContinuouslyScan") {
            resumeContinuouslyScan()
        } else if (call.method == "pauseContinuouslyScan") {
            pauseContinuouslyScan()
        } else {
            return result.notImplemented()
        }
        // Reached only for the two scan commands, which reply with a null success.
        result.success(null)
    }
}
