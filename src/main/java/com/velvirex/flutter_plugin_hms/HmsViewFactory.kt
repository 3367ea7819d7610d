/*
 * Creates one HmsView for each platform view request and gives each the shared messenger and
 * lifecycle proxy. It ignores any creation arguments sent from Dart.
 */
package com.velvirex.flutter_plugin_hms

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class HmsViewFactory(
    private val messenger: BinaryMessenger,
    private val lifecycleProxy: LifecycleProxy?
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context?, id: Int, args: Any?): PlatformView {
        // The view id keeps each view's channel name distinct.
        return HmsView(context, messenger, id, lifecycleProxy)
    }
}
