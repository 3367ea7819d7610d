/*
 * Tests two plugins through their channels on a freshly started app. addShortcut is expected to
 * publish dynamic shortcuts only when it is given a url. For water marks, grey PNG files are made,
 * sent together with a missing path and a text file, and the saved copies are checked for size and
 * for a darkened bottom; del then removes them. The last test puts a media store that accepts
 * nothing under MediaStore.AUTHORITY, so that saving fails.
 */
package com.velvolor.cloth.fei_cloth_flutter.plugins

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ShortcutManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import com.velvolor.cloth.fei_cloth_flutter.call
import com.velvolor.cloth.fei_cloth_flutter.dart
import com.velvolor.cloth.fei_cloth_flutter.startApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShortcutAndWaterMarkTest {
    private val app = startApp()

    @Test
    fun addShortcutSetsVersionAndUpdateShortcutsOpeningTheUrl() {
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        // Without a url, no shortcut is expected.
        app.call("com.velvolor.cloth/native.shortcut", "addShortcut", mapOf<String, Any>())
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
        app.call("com.velvolor.cloth/native.shortcut", "addShortcut", mapOf("url" to "https://example.com/app"))
        // With a url, exactly two shortcuts are expected, keyed by id with these labels, and both
        // are expected to open that url.
        assertEquals(mapOf("version" to "当前版本v1.0.0", "download" to "应用更新"),
            shortcuts.dynamicShortcuts.associate { it.id to it.shortLabel.toString() })
        assertTrue(shortcuts.dynamicShortcuts.all { it.intent!!.dataString == "https://example.com/app" })
    }

    private val channel = "com.velvirex.flutter/water_mark"

    /**
     * Writes a plain light-grey PNG of the given size and returns its path.
     */
    private fun photo(width: Int, height: Int): String = File.createTempFile("photo", ".png").also { file ->
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    @Test
    fun addWaterMarkSavesMarkedCopiesAndDelRemovesThem() {
        // A narrow photo wraps the text a character a line; a missing path or a file that is no
        // image is skipped.
        val sizes = listOf(320 to 480, 400 to 300, 60 to 1200)
        // A temp text file, so it is a real file that decodes to no image.
        val notAnImage = File.createTempFile("note", ".txt").apply { writeText("no image") }.path
        @Suppress("UNCHECKED_CAST")
        val saved = app.call(channel, "addWaterMark", mapOf(
            "images" to sizes.map { photo(it.first, it.second) } + "/no/such/photo.png" + notAnImage,
            "waterText" to "仓库A 入库 120 件")) as List<String>
        // Five paths go in and three come out, one for each real photo: the missing path and the
        // text file are dropped.
        assertEquals(3, saved.size)
        // Pairing by zip relies on the saved paths keeping the order of the photos they come from.
        saved.zip(sizes).forEach { (path, size) ->
            val marked = BitmapFactory.decodeFile(path)
            assertEquals(size, marked.width to marked.height)
            // The logo band darkens the bottom; the top stays as it was.
            assertTrue(Color.red(marked.getPixel(2, marked.height - 3)) < Color.red(Color.LTGRAY) - 40)
            assertTrue(Color.red(marked.getPixel(marked.width / 2, 5)) - Color.red(Color.LTGRAY) in -8..8)
        }
        // The extra missing path must not turn the reply into an error. Every saved copy is
        // expected to be gone afterwards.
        app.call(channel, "del", mapOf("images" to saved + "/no/such/file.jpg"))
        saved.forEach { assertFalse(File(it).exists()) }
    }

    /** A media store that takes no new image, as when storage is unavailable. */
    class RefusingMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * A null uri from insert is the refusal that the plugin sees.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                           sortOrder: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    }

    @Test
    fun addWaterMarkRepliesNoPathWhenTheGalleryRefusesTheImage() {
        // Registered under the media store's authority, this provider takes the plugin's inserts
        // in place of Robolectric's default one.
        Robolectric.setupContentProvider(RefusingMediaStore::class.java, MediaStore.AUTHORITY)
        // Expected to reply with an empty list, not an error.
        assertEquals(emptyList<String>(), app.call(channel, "addWaterMark", mapOf("images" to listOf(photo(400, 300)))))
    }
}
