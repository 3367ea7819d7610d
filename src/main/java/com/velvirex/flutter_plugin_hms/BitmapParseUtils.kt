/*
 * Decodes a barcode from an image file on disk with the HMS scan kit and returns its raw text, or
 * an empty string on failure. Callers reach one shared instance through the companion's get() and
 * then await the suspending decode.
 */
package com.velvirex.flutter_plugin_hms

import android.content.Context
import android.graphics.BitmapFactory
import android.text.TextUtils
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BitmapParseUtils {
    suspend fun decode(context: Context, path: String): String {
        // Reading and decoding run on the IO dispatcher, so a caller on the Main thread is not
        // blocked.
        return withContext(Dispatchers.IO) {
            try {
                val bitmap = BitmapFactory.decodeFile(path)

                val options = HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create()
                val hmsScans = ScanUtil.decodeWithBitmap(context, bitmap, options)
                // Only the first result counts; no results, a null first entry or empty text all
                // give an empty string.
                if (hmsScans != null && hmsScans.isNotEmpty() && hmsScans[0] != null && !TextUtils.isEmpty(
                        hmsScans[0].getOriginalValue()
                    )
                ) {
                    hmsScans[0].getOriginalValue()
                } else ""
            } catch (e: Exception) {
                // Any exception thrown while decoding is printed and turned into an empty string.
                e.printStackTrace()
                ""
            }
        }
    }

    companion object {
        private var instance: BitmapParseUtils? = null

        private fun getInstance(): BitmapParseUtils? {
            if (instance == null) {
                instance = BitmapParseUtils()
            }
            return instance
        }

        /**
         * Synchronized, so concurrent first calls still create only one instance.
         */
        @Synchronized
        fun get(): BitmapParseUtils {
            return getInstance()!!
        }
    }
}
