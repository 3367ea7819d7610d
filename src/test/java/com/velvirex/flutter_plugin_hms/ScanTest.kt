/*
 * Tests the HMS plugin's three entry points: the photo-decode channel, the scanning platform view
 * and the gallery decode through MainActivity. QR images are made with ZXing and laid into NV21
 * frames, which are fed to the scanning view's camera through its shadow, as if the camera had
 * seen them. Native graphics mode gives the bitmaps real pixels, and ShadowPickedImage lets a
 * picked uri decode to the bytes written behind it. The activity controller is kept, so that one
 * test can drive pause, stop, start and resume.
 */
package com.velvirex.flutter_plugin_hms

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.provider.MediaStore
import android.widget.FrameLayout
import android.widget.ImageView
import com.huawei.hms.hmsscankit.RemoteView
import com.velvolor.cloth.fei_cloth_flutter.MainActivity
import com.velvolor.cloth.fei_cloth_flutter.ShadowPickedImage
import com.velvolor.cloth.fei_cloth_flutter.call
import com.velvolor.cloth.fei_cloth_flutter.dart
import com.velvolor.cloth.fei_cloth_flutter.events
import com.velvolor.cloth.fei_cloth_flutter.nv21Frame
import com.velvolor.cloth.fei_cloth_flutter.plugins.requestCodePhoto
import com.velvolor.cloth.fei_cloth_flutter.qrBitmap
import com.velvolor.cloth.fei_cloth_flutter.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPickedImage::class])
class ScanTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own resumed activity and
     * engine.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val app: MainActivity = controller.get()

    /**
     * Writes the bitmap as a PNG temp file and returns its path.
     */
    private fun pngFile(bitmap: Bitmap): String = File.createTempFile("scan", ".png").also { file ->
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    @Test
    fun decodeRepliesTheCodeInAPhotoFileOrEmpty() {
        val channel = "plugins.flutter.io/hms_decode_photo"
        assertEquals("SKU-20240601", app.call(channel, "decode", mapOf("path" to pngFile(qrBitmap("SKU-20240601")))))
        // eraseColor(-1) sets every ARGB bit, so the bitmap is all opaque white and holds no code.
        val blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }
        // A photo with no code and a path to no file both reply "", not an error.
        assertEquals("", app.call(channel, "decode", mapOf("path" to pngFile(blank))))
        assertEquals("", app.call(channel, "decode", mapOf("path" to "/no/such.png")))
    }

    @Test
    fun scanViewReportsACodeThenPausesUntilResumed() {
        // The view id, 7, is expected to name the view's own channel, "plugins.flutter.io/hms_7".
        val view = app.flutterEngine.platformViewsController.createView("flutter_hms/HmsView", 7, null)
        val remoteView = view.view.findViewById<FrameLayout>(R.id.rim).getChildAt(0) as RemoteView
        val camera = shadowOf(remoteView.camera)
        // The activity is already resumed, so the new view's camera is expected to preview at
        // once.
        assertTrue(camera.isPreviewing)
        val frame = nv21Frame(qrBitmap("ORDER-7"))
        camera.invokePreviewCallback(frame)
        // The same frame is fed twice, but only one result is expected, because scanning pauses
        // after it reports a code.
        camera.invokePreviewCallback(frame)
        assertEquals(listOf("onScanResult {scanResult=ORDER-7}"), app.events("plugins.flutter.io/hms_7"))
        // After resumeContinuouslyScan, the next frame is expected to add a second result.
        app.call("plugins.flutter.io/hms_7", "resumeContinuouslyScan")
        camera.invokePreviewCallback(frame)
        assertEquals(2, app.events("plugins.flutter.io/hms_7").size)
        // Only the exact method names are handled: "resume" is not implemented.
        assertTrue(app.dart.send("plugins.flutter.io/hms_7", "resume", null).notImplemented)
    }

    @Test
    fun tapOnTheTorchAreaSwitchesTorchAndIcon() {
        val view = app.flutterEngine.platformViewsController.createView("flutter_hms/HmsView", 1, null).view
        val camera = (view.findViewById<FrameLayout>(R.id.rim).getChildAt(0) as RemoteView).camera
        val icon = view.findViewById<ImageView>(R.id.flush_btn)
        // The click is made on the rl area, not on the icon itself.
        view.findViewById<android.view.View>(R.id.rl).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        // createdFromResId shows which drawable resource the icon now shows.
        assertEquals(R.drawable.flashlight_on, shadowOf(icon.drawable).createdFromResId)
        view.findViewById<android.view.View>(R.id.rl).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
        assertEquals(R.drawable.flashlight_off, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun activityLifecycleReachesTheCameraAndDisposeTearsDown() {
        val views = app.flutterEngine.platformViewsController
        val remoteView = views.createView("flutter_hms/HmsView", 2, null).view
            .findViewById<FrameLayout>(R.id.rim).getChildAt(0) as RemoteView
        controller.pause().stop()
        // After stop, the view is expected to have given up its camera.
        assertEquals(null, remoteView.camera)
        controller.start().resume()
        // The camera is read again after resume, because the one from before the stop was
        // released.
        val camera = remoteView.camera
        assertTrue(shadowOf(camera).isPreviewing)
        views.disposeView(2)
        assertTrue(shadowOf(camera).isReleased)
        // After dispose, the view's channel is expected to answer a scan call with an error.
        assertNotNull(app.dart.send("plugins.flutter.io/hms_2", "pauseContinuouslyScan", null).error)
    }

    @Test
    fun decodeByPhotoAlbumRepliesThePickedImagesCode() {
        // Sent without waiting, because this reply completes only after the gallery pick is
        // answered.
        val reply = app.dart.send("com.velvirex.flutter/qr", "decodeByPhotoAlbum", null)
        val pick = shadowOf(app).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The pick has to carry requestCodePhoto, or MainActivity would not pass its result to
        // QrPlugin.
        assertEquals(requestCodePhoto, pick.requestCode)
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "code.png")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        })!!
        // The PNG is written behind the new uri, so ShadowPickedImage decodes this code when the
        // plugin reads the pick.
        app.contentResolver.openOutputStream(uri)!!.use { qrBitmap("BATCH-42").compress(Bitmap.CompressFormat.PNG, 100, it) }
        // This delivers RESULT_OK with the uri, which runs MainActivity.onActivityResult and,
        // through it, the plugin's decode.
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { reply.done }
        assertEquals("BATCH-42", reply.value)
    }
}
