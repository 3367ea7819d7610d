/*
 * Checks that starting the app wires every plugin into the engine. Each of the five channels is
 * expected to answer an unknown method with not-implemented. The scanning view type is expected to
 * be taken already.
 */
package com.velvolor.cloth.fei_cloth_flutter

import io.flutter.plugin.platform.PlatformViewFactory
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startJoinsAllFivePluginsToTheEngine() {
        val app = startApp()
        for (channel in listOf(
            "bluetooth_printer", "plugins.flutter.io/hms_decode_photo", "com.velvirex.flutter/qr",
            "com.velvolor.cloth/native.shortcut", "com.velvirex.flutter/water_mark"
        )) {
            assertTrue(channel, app.dart.send(channel, "unknown", null).notImplemented)
        }
        val registry = app.flutterEngine.platformViewsController
        // registerViewFactory returns false when the type is already registered, so false shows
        // that the HMS view factory is in place. The throwing factory is never used.
        assertFalse(registry.registerViewFactory("flutter_hms/HmsView", object : PlatformViewFactory(null) {
            override fun create(context: android.content.Context?, viewId: Int, args: Any?) = throw AssertionError()
        }))
    }
}
