/*
 * Handles Flutter requests to watermark images or delete image files by path. "addWaterMark"
 * passes the path list, the text and the channel reply to ImageWaterMarkUtils.add, which is left
 * to answer. "del" deletes each existing file and then replies with null.
 */
package com.velvolor.cloth.fei_cloth_flutter.plugins

import android.app.Activity
import com.velvolor.cloth.fei_cloth_flutter.utils.ImageWaterMarkUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File

class WaterMarkPlugin(private val activity: Activity) : FlutterPlugin {
    private var channel: MethodChannel? = null
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.binaryMessenger.setupMethodChannel()
    }

    private fun BinaryMessenger.setupMethodChannel() {
        channel = MethodChannel(this, "com.velvirex.flutter/water_mark")
        channel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "addWaterMark" -> {
                    val imageList = call.argument<List<String>>("images")
                    // A missing "waterText" argument becomes an empty string.
                    val text = call.argument<String>("waterText") ?: ""
                    // Without an "images" list nothing is called, and this branch sends no reply.
                    imageList?.also {
                        ImageWaterMarkUtils.add(activity, result, it, text)
                    }

                }
                "del" -> {
                    val imageList = call.argument<List<String>>("images")
                    // Paths that do not exist are skipped and the delete outcome is not checked,
                    // so the reply is null even if a file remains.
                    imageList?.forEach {
                        File(it).also {
                            if (it.exists())
                                it.delete()
                        }

                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }
}
