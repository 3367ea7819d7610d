/*
 * Hosts the Flutter engine and adds five plugins to it whenever the engine is configured. The QR
 * plugin is kept in a field, because the result of the gallery pick it starts comes back to this
 * activity, not to the plugin, and has to be handed on.
 */
package com.velvolor.cloth.fei_cloth_flutter

import android.content.Intent
import com.velvirex.bluetooth_printer.BluetoothPrinterPlugin
import com.velvirex.flutter_plugin_hms.FlutterPluginHmsPlugin
import com.velvolor.cloth.fei_cloth_flutter.plugins.QrPlugin
import com.velvolor.cloth.fei_cloth_flutter.plugins.ShortcutPlugin
import com.velvolor.cloth.fei_cloth_flutter.plugins.WaterMarkPlugin
import com.velvolor.cloth.fei_cloth_flutter.plugins.requestCodePhoto
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    /**
     * Set in configureFlutterEngine, which FlutterActivity runs while the activity is being
     * created, so it is in place before any activity result arrives.
     */
    private lateinit var qrPlugin: QrPlugin

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        qrPlugin = QrPlugin(this)
        flutterEngine.plugins.add(BluetoothPrinterPlugin())
        flutterEngine.plugins.add(FlutterPluginHmsPlugin())
        flutterEngine.plugins.add(qrPlugin)
        flutterEngine.plugins.add(ShortcutPlugin(this))
        flutterEngine.plugins.add(WaterMarkPlugin(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The gallery pick started by QrPlugin comes back here; its image is decoded there.
        if (requestCode == requestCodePhoto && resultCode == RESULT_OK) {
            // A pick with any other result code, such as a cancelled one, is not passed on, so
            // QrPlugin gets nothing for it.
            qrPlugin.decodeBitmapCode(data)
        }
    }
}
