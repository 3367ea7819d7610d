package com.velvolor.cloth.fei_cloth_flutter.plugins

import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.velvolor.cloth.fei_cloth_flutter.call
import com.velvolor.cloth.fei_cloth_flutter.dart
import com.velvolor.cloth.fei_cloth_flutter.startApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShortcutAndWaterMarkTest {
    private val app = startApp()

    @Test
    fun addShortcutSetsVersionAndUpdateShortcutsOpeningTheUrl() {
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        app.dart.send("com.velvolor.cloth/native.shortcut", "addShortcut", mapOf<String, Any>())
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
        app.dart.send("com.velvolor.cloth/native.shortcut", "addShortcut", mapOf("url" to "https://example.com/app"))
        assertEquals(mapOf("version" to "当前版本v1.0.0", "download" to "应用更新"),
            shortcuts.dynamicShortcuts.associate { it.id to it.shortLabel.toString() })
        assertTrue(shortcuts.dynamicShortcuts.all { it.intent!!.dataString == "https://example.com/app" })
    }

    @Test
    fun addWaterMarkSavesMarkedCopiesAndDelRemovesThem() {
        val inputs = listOf(320 to 480, 400 to 300).map { (width, height) ->
            File.createTempFile("photo", ".png").also { file ->
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        val channel = "com.velvirex.flutter/water_mark"
        @Suppress("UNCHECKED_CAST")
        val saved = app.call(channel, "addWaterMark",
            mapOf("images" to inputs.map { it.path }, "waterText" to "仓库A 入库 120 件")) as List<String>
        assertEquals(2, saved.size)
        saved.zip(listOf(320 to 480, 400 to 300)).forEach { (path, size) ->
            val marked = BitmapFactory.decodeFile(path)
            assertEquals(size, marked.width to marked.height)
            // The logo band darkens the bottom; the top stays as it was.
            assertTrue(Color.red(marked.getPixel(2, marked.height - 3)) < Color.red(Color.LTGRAY) - 40)
            assertTrue(Color.red(marked.getPixel(marked.width / 2, 5)) - Color.red(Color.LTGRAY) in -8..8)
        }
        app.dart.send(channel, "del", mapOf("images" to saved + "/no/such/file.jpg"))
        ShadowLooper.idleMainLooper()
        saved.forEach { assertFalse(File(it).exists()) }
    }
}
