/*
 * Publishes two launcher shortcuts that open a URL when Flutter calls "addShortcut" on its
 * channel. The handler takes the "url" argument and builds a version shortcut labelled with the
 * installed versionName, plus an update shortcut. Both open that URL with ACTION_VIEW, and
 * together they replace the app's dynamic shortcuts. The call is answered with null whether or not
 * shortcuts were added.
 */
package com.velvolor.cloth.fei_cloth_flutter.plugins

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import com.velvolor.cloth.fei_cloth_flutter.R
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class ShortcutPlugin(private val activity: Activity) : FlutterPlugin {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.binaryMessenger.setupMethodChannel()
    }

    private fun BinaryMessenger.setupMethodChannel() {
        channel = MethodChannel(this, "com.velvolor.cloth/native.shortcut")
        channel?.setMethodCallHandler { call, result ->
            if (call.method == "addShortcut") {
                // Calls without a "url" argument add nothing.
                call.argument<String>("url")?.also { addShortcuts(it) }
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
    }

    private fun addShortcuts(url: String) {
        val packageManager = activity.packageManager
        val packageInfo: PackageInfo = packageManager.getPackageInfo(activity.packageName, 0)
        // ShortcutManager exists only from API 25 (N_MR1); on older devices the method reads the
        // package info and returns without adding shortcuts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = activity.getSystemService(
                ShortcutManager::class.java
            )

            // The label embeds versionName, so "1.2.0" gives "当前版本v1.2.0". The fixed ids "version"
            // and "download" mean a repeated call updates the same two shortcuts.
            val versionShortcut = ShortcutInfo.Builder(activity, "version")
                .setShortLabel("当前版本v${packageInfo.versionName}")
                .setLongLabel("当前版本v${packageInfo.versionName}")
                .setIcon(Icon.createWithResource(activity, R.mipmap.ic_launcher))
                .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                .build()

            val downloadShortcut = ShortcutInfo.Builder(activity, "download")
                .setShortLabel("应用更新")
                .setLongLabel("应用更新")
                .setIcon(Icon.createWithResource(activity, R.mipmap.ic_launcher))
                .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                .build()

            // Assigning the list replaces all dynamic shortcuts at once, so any other dynamic
            // shortcut is dropped.
            shortcutManager.dynamicShortcuts = listOf(versionShortcut, downloadShortcut)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }


}
