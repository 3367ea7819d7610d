/*
 * Stamps a watermark on each image file and saves the results to the device gallery, then sends
 * the saved file paths back over a Flutter method channel. add starts a coroutine on the main
 * thread, and addImageWater decodes each file on the IO dispatcher. drawText paints onto a copy of
 * the bitmap, and saveImageToGallery writes it as a JPEG to a URI from generateUri. The three
 * bands are laid out from the bottom up: drawLogo fills the lowest band, drawContent stacks the
 * wrapped text above it and returns that band's top edge, and drawTime places the time band just
 * above that edge, so drawContent must run before drawTime.
 */
package com.velvolor.cloth.fei_cloth_flutter.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.TypedValue
import android.webkit.MimeTypeMap
import com.example.imagegallerysaver.SaveResultModel
import com.velvolor.cloth.fei_cloth_flutter.R
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ImageWaterMarkUtils {
    /**
     * Band heights are in dp and go through dp2px, while the text sizes are raw pixels given
     * straight to Paint.textSize.
     */
    private const val logoHeight: Int = 45
    private const val logoTextSize: Float = 55f
    private const val contentTextSize: Float = 56f

    private const val timeHeight: Int = 60
    private const val timeTextSize: Float = 80f

    /**
     * Left inset in pixels for the content and time text; drawLogo places the logo with its own
     * fixed offset of 20.
     */
    private const val paddingLeft: Float = 20f

    /**
     * When every image has been handled, the list of saved paths goes back on the main thread; it
     * can be shorter than images, or empty.
     */
    fun add(activity: Activity, result: MethodChannel.Result, images : List<String>, waterText: String = "") {
        CoroutineScope(Dispatchers.Main).launch {
            with(addImageWater(activity, images, waterText)) {
                result.success(this)
            }

        }
    }
    /**
     * The time strings are formatted once, before the loop, so every image in one call carries the
     * same stamp; the output keeps the input order, without the skipped images.
     */
    private suspend fun addImageWater(activity: Activity, images : List<String>, waterText: String): MutableList<String> {
        val resultImages = mutableListOf<String>()
        withContext(Dispatchers.IO) {
            val fileUtils = FileUtils();
            val formatHM = SimpleDateFormat("HH:mm", Locale.CHINA)
            val formatYMD = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            val now = System.currentTimeMillis()
            val timeHM = formatHM.format(now)
            val timeYMD = formatYMD.format(now)
            val timeWeek = getWeekOfDate()
            images.forEach { imagePath ->
                // A path that can't be opened or decoded is skipped, as a failed save is.
                val stream = try { FileInputStream(imagePath) } catch (e: IOException) { return@forEach }
                val bitmap = BitmapFactory.decodeStream(stream)
                if (bitmap == null) {
                    stream.close()
                    return@forEach
                }
                val newBitmap = drawText(activity, bitmap, waterText, timeHM, timeYMD, timeWeek)
                // The JPEG is written at quality 50 of 100, and the display name ends with the
                // current time in milliseconds.
                val saveResult = saveImageToGallery(activity, newBitmap, 50, "IMG_FEIBU_" + System.currentTimeMillis())
                // Comparing with true also rejects a missing key; filePath holds the URI string,
                // which FileUtils turns into the path that is returned.
                if (saveResult["isSuccess"] == true) {
                    val path =  fileUtils.getPathFromUri(activity, Uri.parse(saveResult["filePath"].toString()))
                     resultImages.add(path)
                }
                stream.close()
            }

        }
        return resultImages;
    }

    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes weekDays
     * directly: Wednesday gives 4 - 1 = 3.
     */
    fun getWeekOfDate(): String {
        val weekDays = arrayOf("日", "一", "二", "三", "四", "五", "六")
        val cal: Calendar = Calendar.getInstance()
        var w: Int = (cal.get(Calendar.DAY_OF_WEEK) - 1)
        if (w < 0) w = 0
        return "星期" + weekDays[w]
    }
    /**
     * The 0.5 is added but the result is never truncated, so it stays in the Float: 45 dp at
     * density 3 gives 135.5.
     */
    private fun dp2px(context: Context, dpValue: Int): Float {
        val scale: Float = context.getResources().getDisplayMetrics().density
        return dpValue * scale + 0.5f
    }



    /**
     * All drawing goes onto a mutable copy, so the source bitmap is not changed, and a null config
     * falls back to ARGB_8888; sizes are read from the source, which has the same dimensions as
     * the copy.
     */
    fun drawText(context:Context, bitmap: Bitmap, waterText: String,timeHM: String, timeYMD: String, timeWeek: String): Bitmap {
        val bitmapTemp = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmapTemp)
       drawLogo(context, canvas, bitmap)
       // The returned value is the top y of the content band, and it becomes the bottom edge of
       // the time band.
       val topHeight = drawContent(context, canvas, bitmap, waterText)
       drawTime(context, canvas, bitmap, topHeight, timeHM, timeYMD, timeWeek)
        return bitmapTemp
    }

    private fun drawTime(
        context: Context,
        canvas: Canvas,
        bitmap: Bitmap,
        topHeight: Float,
        timeHM: String,
        timeYMD: String,
        timeWeek: String
    ) {
        // The date and the weekday are joined here and split again below, so that they are drawn
        // as two stacked lines.
        val dataContent = "${timeYMD}\n${timeWeek}"
        val paint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#000000")
            alpha = 25
        }
        // The band spans the full width and reaches timeHeight dp upward from topHeight; at
        // density 2 that is 120.5 px, so its top is topHeight - 120.5.
        val timeBgRect = RectF(
            0f,
            topHeight - dp2px(context, timeHeight),
            bitmap.width.toFloat(),
            topHeight
        )
        // draw rect: the band goes first, so the text stays on top of it
        canvas.drawRect(timeBgRect, paint)
        val textPaint = Paint().apply {
            style = Paint.Style.FILL
            strokeWidth = 8f
            textSize = timeTextSize
            textAlign = Paint.Align.LEFT
            color = Color.WHITE
            typeface = Typeface.DEFAULT_BOLD
        }

        val fontMetrics = textPaint.fontMetrics
        // 当前y轴中心点的Baseline
        val baseline = (fontMetrics.bottom - fontMetrics.top) / 2f - fontMetrics.bottom + timeBgRect.centerY()
        // The measured bounds of the HH:mm string set the position and the height of the blue
        // badge drawn after it.
        val timeRect = Rect().apply {
            textPaint.getTextBounds(timeHM, 0, timeHM.length, this)
        }
        canvas.drawText(timeHM, paddingLeft, baseline, textPaint)

        // draw rect fill

        val rectPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.BLUE
            isAntiAlias = true
        }
        val timeTextRight = paddingLeft + timeRect.width()
        // The badge's right edge is 18 px plus 4 dp past the time text, and its left edge is 5 dp
        // past it, so at density 2 it spans from 10.5 to 26.5 px beyond the text, 16 px wide.
        val rectPadding = 18 + dp2px(context, 4)
        // timeRect.height() / 2 is integer division, so a height of 57 gives 28 above and 28 below
        // the band's centre.
        val timeLogoRect = RectF(
           timeTextRight + dp2px(context,5),
            timeBgRect.centerY() - timeRect.height() /2,
            timeTextRight + rectPadding,
            timeBgRect.centerY() +timeRect.height()/2,
        )
        canvas.drawRoundRect(timeLogoRect, 15f, 15f, rectPaint)


        // date and day-of-week
        val timeDataTextArr = dataContent.split("\n")
        val innerTimeLogoPaint = Paint().apply {
            style = Paint.Style.FILL
            textSize = 45f
            textAlign = Paint.Align.LEFT
            color = Color.WHITE
            isAntiAlias = true
        }

        // 单行高度
        val singleHeight = with(innerTimeLogoPaint.fontMetrics) {
            bottom - top
        }
        // This offset reuses the metrics of the larger time paint, not the 45 px paint; the first
        // date line is raised above the band centre by the difference, and the second line is
        // drawn singleHeight lower.
        val baseline2 = (fontMetrics.bottom - fontMetrics.top) / 2f - fontMetrics.bottom
        val topRectHeight = timeBgRect.centerY() - abs(singleHeight - baseline2)
       timeDataTextArr.forEachIndexed { index, text: String ->
           canvas.drawText(text,timeLogoRect.right + dp2px(context, 5),
               index * singleHeight + topRectHeight,
               innerTimeLogoPaint
           )
       }




    }

    /**
     * Wraps the text to the bitmap width, paints a band above the logo band that is one line
     * height tall per line, draws the lines inside it and returns the band's top y.
     */
    private fun drawContent(context: Context, canvas: Canvas, bitmap: Bitmap, text: String): Float {
        val textPaint = Paint().apply {
            style = Paint.Style.FILL
            textSize = contentTextSize
            textAlign = Paint.Align.LEFT
            color = Color.WHITE
            isAntiAlias = true
        }

        // 单行高度
        val singleHeight = with(textPaint.fontMetrics) {
            bottom - top
        }
        val textLen = textPaint.measureText(text)
        // Wrapping treats every character as having the average width: text 1200 px long with 20
        // characters gives 60 px each, and a 1000 px bitmap allows (980 / 60).toInt() - 1 = 15
        // characters per line. For empty text the average is NaN, but a length of 0 never exceeds
        // the width, so a single empty line is kept.
        val everyTextLen = textLen / text.length
        val textMaxWidth = bitmap.width - paddingLeft
        val textResult = if (textLen > textMaxWidth) {
            // 换行规则
            text.chunked((( textMaxWidth / everyTextLen).toInt() - 1).coerceAtLeast(1)).joinToString("\n")
        } else {
            text
        }
        // 分割字符串
        val textArr = textResult.split("\n")


        val contentRectHeight = textArr.size * singleHeight
        // rect
        val rectPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#000000")
            alpha = 25
        }

        val contentBgRect = RectF(
            0f,
            bitmap.height.toFloat() - dp2px(context, logoHeight) - contentRectHeight,
            bitmap.width.toFloat(),
            bitmap.height.toFloat() - dp2px(context, logoHeight)
        )
        // The band goes first, so the text stays on top of it.
        canvas.drawRect(contentBgRect, rectPaint)


        val topHeight =  bitmap.height.toFloat() - dp2px(context,logoHeight) - contentRectHeight
        // The first baseline sits 12 px above the band's vertical middle, and each further line is
        // drawn singleHeight lower.
        val baseline = bitmap.height.toFloat() - dp2px(context,logoHeight) - contentRectHeight / 2 - 12

        textArr.forEachIndexed { index, value ->
            canvas.drawText(
                value,
                paddingLeft,
                (singleHeight * index) + baseline,
                textPaint
            )
        }

        return topHeight
    }

    /**
     * Paints the bottom band at alpha 80, darker than the bands at alpha 25 above it, then draws
     * the approve mipmap and a fixed caption inside that band.
     */
    private fun drawLogo(context: Context, canvas: Canvas, bitmap: Bitmap) {
        // rect
        val paint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#000000")
            alpha = 80
        }

        val logoBgRect = RectF(
            0f,
            bitmap.height.toFloat() - dp2px(context, logoHeight),
            bitmap.width.toFloat(),
            bitmap.height.toFloat(),
        )
        // The band goes first, so the text and logo stay on top of it.
        canvas.drawRect(logoBgRect, paint)

        val textPaint = Paint();
        textPaint.style = Paint.Style.FILL
        textPaint.strokeWidth = 8f
        textPaint.textSize = logoTextSize
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = Color.WHITE
        textPaint.isAntiAlias = true

        val defaultMarkLogo = getBitmap(context, R.mipmap.approve)
        val fontMetrics = textPaint.fontMetrics
        val baseline = logoBgRect.centerY() + (fontMetrics.bottom - fontMetrics.top) / 2f - fontMetrics.bottom
        // The logo is scaled to a square the size of the caption text, 55 by 55 px, and the
        // caption starts at twice that width, 110 px, which leaves a gap after the logo drawn 20
        // px from the left.
        val scaledLogo = Bitmap.createScaledBitmap(defaultMarkLogo, textPaint.textSize.toInt(), textPaint.textSize.toInt(), false)
        val textLeft = scaledLogo.width * 2f
        val content = "本水印由飞布生成，已验证真实性"

        canvas.drawText(content, textLeft, baseline, textPaint)



        //画矩形区域

        val src = Rect(0, 0, scaledLogo.width, scaledLogo.height)
        // The logo is centred on the band: with a 55 px logo, height / 2 is the integer 27, so the
        // box is about 54 px tall and the bitmap is scaled to fit it.
        val dst = Rect(20, (logoBgRect.centerY() - scaledLogo.height / 2).toInt(), scaledLogo.width + 20, (logoBgRect.centerY() + scaledLogo.height / 2).toInt())
        val logoPaint = Paint().apply {
            color = Color.WHITE
        }
        canvas.drawBitmap(scaledLogo, src, dst, logoPaint)
    }

    /**
     * Opening the raw resource fills value with the density of the resource folder it came from;
     * decoding with that target density and inScaled off keeps the image at its stored pixel size.
     */
    private fun getBitmap(context: Context, resId: Int): Bitmap {
        val options = BitmapFactory.Options()
        val value = TypedValue()
        context.resources.openRawResource(resId, value).close()
        options.inTargetDensity = value.density
        options.inScaled = false
        return BitmapFactory.decodeResource(context.resources, resId, options)
    }

    /**
     * Returns the SaveResultModel map that addImageWater reads through its isSuccess and filePath
     * keys; on success the bitmap is recycled, so it can't be drawn again afterwards.
     */
    private fun saveImageToGallery(context: Context, bmp: Bitmap, quality: Int, name: String): HashMap<String, Any> {
        val fileUri = generateUri(context, "jpeg", name)
            ?: return SaveResultModel(false, null, "the gallery refused the image").toHashMap()
        try {
            val fos: OutputStream = context.contentResolver?.openOutputStream(fileUri)!!
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos)
            fos.flush()
            fos.close()
            // The scanner broadcast tells the gallery about the new file at fileUri.
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri))
            bmp.recycle()
             return SaveResultModel(fileUri.toString().isNotEmpty(), fileUri.toString(), null).toHashMap()
        } catch (e: IOException) {
            return SaveResultModel(false, null, e.toString()).toHashMap()
        }
    }

    /**
     * On Android 10 and later this inserts a MediaStore row under Pictures, with the format given
     * by MIME type; on earlier versions it builds a file URI in the external Pictures folder,
     * where the extension is added to the name itself.
     */
    private fun generateUri(context: Context, extension: String = "", name: String? = null): Uri? {
        var fileName = name ?: System.currentTimeMillis().toString()
        var uri: Uri? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)

            val mimeType = getMIMEType(extension)

            if (!TextUtils.isEmpty(mimeType)) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                // A video MIME type moves the row to the video collection and to Movies; jpeg
                // gives an image type, so it stays under Pictures.
                if (mimeType!!.startsWith("video")) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                }
            }

            // insert can return null, and the caller then reports a failed save.
            uri = context.contentResolver?.insert(contentUri, values)
        } else {
            val directory = File("${Environment.getExternalStorageDirectory().absolutePath}${File.separator}${Environment.DIRECTORY_PICTURES}")

            if (!directory.exists()) {
                directory.mkdir()
            }

            fileName = if (extension.isNotEmpty()) "$fileName.$extension" else fileName
            uri = Uri.fromFile(File(directory, fileName))
        }

        return uri
    }

    private fun getMIMEType(extension: String): String? {
        if (TextUtils.isEmpty(extension)) {
            return null
        }
        // The extension is lower-cased before the lookup; an empty extension returns null above,
        // which leaves MIME_TYPE unset.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase())
    }

}
