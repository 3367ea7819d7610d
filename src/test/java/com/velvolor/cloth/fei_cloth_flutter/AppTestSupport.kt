/*
 * Shared helpers that the tests and the example use to run the app as the Dart side would.
 * startApp builds a resumed MainActivity. A call goes out through the engine's Dart executor, and
 * waitFor runs the main looper until its reply is done. Messages that native code sends back are
 * read per channel as events. qrBitmap and nv21Frame make synthetic QR images and camera frames
 * for the scanning view.
 */
package com.velvolor.cloth.fei_cloth_flutter

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does: MainActivity created, started and resumed. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * A short name for the engine's Dart executor, where the tests send their calls and read what
 * native code sent.
 */
val MainActivity.dart: DartExecutor get() = flutterEngine.dartExecutor

/** Runs the main looper, and lets background work go on, until done() holds; fails after timeoutMs. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // Because done() is checked before the deadline, a condition that already holds returns even
    // with a zero timeout.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // A timeout throws IllegalStateException("timed out") and fails the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each round first runs whatever is queued on the main looper, such as handlers and
        // broadcasts. The short sleep after it lets background threads go on.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Sends a call as the Dart side does and waits for its reply. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Any? {
    val reply = dart.send(channel, method, arguments)
    waitFor { reply.done }
    // An error or not-implemented reply fails with the reply's text. A null value is still a valid
    // result.
    check(reply.error == null && !reply.notImplemented) { reply.toString() }
    return reply.value
}

/** The calls that native code sent on channel, as "method arguments". */
fun MainActivity.events(channel: String): List<String> =
    dart.sent.filter { it.channel == channel }.map { it.call.toString() }

/** A QR code of text, black on white, with a quiet zone. */
fun qrBitmap(text: String, size: Int = 300): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // Pixel index it maps to column it % size and row it / size: with size 300, index 301 is the
    // pixel at x 1, y 1.
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/** A camera preview frame (NV21, width x height) of the image, centred on white. */
fun nv21Frame(image: Bitmap, width: Int = 640, height: Int = 480): ByteArray {
    // 640 x 480 gives 307200 luma bytes plus half as many for chroma, 460800 in all. The luma
    // bytes start at -1, which is the byte 255, the same value that white gets below; the chroma
    // bytes all start at the byte 128.
    val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) -1 else -128 }
    // The image is centred: a 300-pixel QR in a 640 x 480 frame starts at x 170 and y 90.
    val left = (width - image.width) / 2
    val top = (height - image.height) / 2
    for (y in 0 until minOf(image.height, height)) for (x in 0 until minOf(image.width, width)) {
        val pixel = image.getPixel(x, y)
        // A weighted sum per pixel, scaled by 1000: white gives 255 and black 0. toByte then
        // stores 255 as -1.
        val luma = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
        frame[(top + y) * width + left + x] = luma.toByte()
    }
    return frame
}
