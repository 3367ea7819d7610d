/*
 * Bridges a Flutter method channel to the image gallery and QR decoding, and answers
 * asynchronously. A "decodeByPhotoAlbum" call stores its reply object and opens the gallery for a
 * result. A later call to decodeBitmapCode with the returned Intent decodes the picked image off
 * the main thread. It then sends the first code's text, or an empty string, through that stored
 * reply. Both steps share pendingResult, so they must run in that order.
 */
package com.velvolor.cloth.fei_cloth_flutter.plugins

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.text.TextUtils
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Request code sent with the gallery pick intent; the activity result for that pick carries this
 * same value.
 */
const val requestCodePhoto: Int = 0x1113

class QrPlugin(private val activity: Activity) : FlutterPlugin {
    private var channel: MethodChannel? = null
    private var pendingResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.binaryMessenger.setupMethodChannel()
    }

    private fun BinaryMessenger.setupMethodChannel() {
        channel = MethodChannel(this, "com.velvirex.flutter/qr")
        channel?.setMethodCallHandler { call, result ->
            pendingResult = result
            when (call.method) {
                "decodeByPhotoAlbum" -> {
                    parsePhoto()
                }
                else -> result.notImplemented()
            }
        }
    }


    /**
     * 调相册
     */
    private fun parsePhoto() {
        val intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        // Sets the same content URI as the constructor and adds an image MIME type, which limits
        // the picker to images.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        activity.startActivityForResult(intent, requestCodePhoto)
    }

    /**
     * 解析二维码
     */
    fun decodeBitmapCode(data: Intent?) {
        // Decoding runs on the IO dispatcher and the reply is sent on the main thread; a null
        // Intent makes the IO block throw at data!!.
        CoroutineScope(Dispatchers.Main).launch {
            val res = withContext(Dispatchers.IO) {
                val bitmap = MediaStore.Images.Media.getBitmap(
                    activity.contentResolver, data!!.data
                )
                // Uses photo mode with all scan types. A null or empty array, or a first entry
                // with an empty originalValue, yields "" rather than an error.
                val hmsScan = ScanUtil.decodeWithBitmap(
                    activity,
                    bitmap,
                    HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.ALL_SCAN_TYPE)
                        .setPhotoMode(true).create()
                )

                // Check whether the parsing result is obtained.

                if (hmsScan != null && hmsScan.isNotEmpty() && hmsScan[0] != null && !TextUtils.isEmpty(
                        hmsScan[0].originalValue
                    )
                )
                    hmsScan[0].originalValue
                else ""
            }
            // Without an earlier decodeByPhotoAlbum call, pendingResult is null and nothing is
            // sent.
            pendingResult?.success(res)

        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
      
    }

}
