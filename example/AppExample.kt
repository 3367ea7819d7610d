/*
 * Drives the whole app from a script file, one line at a time, and prints what the native side
 * does in reply. A bonded printer, if one is given, is set up before the activity is built, so the
 * plugins find it from their first call. Each call line goes out on its channel. The driver then
 * answers any gallery pick the call opened and ends any Bluetooth discovery it started. It waits
 * for the reply and for events, and prints the reply, the new events and any change to the dynamic
 * shortcuts. Three values carry from line to line: the last reply, the count of views, which is
 * also the next view id, and the last shortcut list printed.
 */
package com.velvolor.cloth.fei_cloth_flutter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.widget.FrameLayout
import com.huawei.hms.hmsscankit.RemoteView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app under Robolectric and plays the Dart side: each line of the file -Dcalls is
 * `<channel> <method> <JSON arguments>` ($reply stands for the previous reply), or
 * `view <view type> <image path>`, which creates that platform view and shows its camera the image.
 * The host: -Dprinter="<name> <mac>" is a bonded printer, -Dpick=<image> the gallery's pick.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPickedImage::class])
class AppExample {
    @Test
    fun run() {
        // Robolectric shadows this default adapter, so the bonded set and the discovery state
        // below are set and read through shadowOf.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        System.getProperty("printer")?.let { printer ->
            val device = adapter.getRemoteDevice(printer.substringAfterLast(' '))
            shadowOf(device).setName(printer.substringBeforeLast(' '))
            // The imaging major class matters: in BluetoothPrinterPluginTest, a scan reports only
            // bonded imaging devices as printers, and a phone in the same bonded set is left out.
            shadowOf(device).setBluetoothClass(BluetoothClass(BluetoothClass.Device.Major.IMAGING))
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            // This replaces the shadow adapter's bonded set with just this printer.
            shadowOf(adapter).setBondedDevices(setOf(device))
        }
        // setup() creates, starts and resumes the activity, so configureFlutterEngine has already
        // added every plugin before the first script line is sent.
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This is the previous line's reply, and it stands in for $reply in the next call's
        // arguments. It stays null until the first call completes.
        var reply: Any? = null
        // The counter also serves as the id of the next platform view: the first "view" line gets
        // id 0, the next id 1, and so on.
        var views = 0
        var shortcuts = listOf<String>()
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() && !it.startsWith("#") }) {
            println("> $line")
            // The number of messages sent before this line, so the print further down lists only
            // the events this line caused.
            val sentBefore = app.dart.sent.size
            // A limit of 3 keeps JSON arguments that contain spaces in one piece:
            // `bluetooth_printer connect {"mac": "x", "name": "HM A300"}` splits into the channel,
            // the method and the whole JSON text.
            val words = line.split(' ', limit = 3)
            if (words[0] == "view") {
                val view = app.flutterEngine.platformViewsController.createView(words[1], views, null)
                println("< view ${words[1]} #$views created")
                // The scanning view is the first child of the rim FrameLayout inside the created
                // view. A scan result it reports arrives as an event, which the print below picks
                // up.
                val remoteView = view.view.findViewById<FrameLayout>(com.velvirex.flutter_plugin_hms.R.id.rim).getChildAt(0) as RemoteView
                // The image file is decoded and laid into an NV21 preview frame. That frame is
                // then handed to the camera's preview callback, as if the camera had seen it.
                shadowOf(remoteView.camera).invokePreviewCallback(nv21Frame(BitmapFactory.decodeFile(words[2])))
                views++
            } else {
                // JSONObject.wrap turns a map or list reply into JSON text, and a null reply into
                // "null". A string reply is inserted as its bare text: a reply of ab makes
                // "\"$reply\"" read "\"ab\"", so the script supplies the quotes itself.
                val arguments = words.getOrNull(2)?.replace("\$reply", JSONObject.wrap(reply).toString())
                // A line with no arguments sends null. Otherwise, one JSON value is parsed and
                // turned into plain maps and lists.
                val call = plain(arguments?.let { JSONTokener(it).nextValue() })
                // send returns at once. The answer is completed later, while the waits below run
                // the main looper.
                val answer = app.dart.send(words[0], words[1], call)
                // A pick has to be answered right after the call that opened it, because that
                // call's reply only comes once the picked image is decoded.
                answerPick(app)
                if (adapter.isDiscovering) {
                    // The host's discovery ends: a real adapter reports it after about 12 seconds.
                    adapter.cancelDiscovery()
                    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
                    // The broadcast reaches its receivers only when the main looper runs, so it is
                    // idled here.
                    ShadowLooper.idleMainLooper()
                }
                // A call gets two seconds to reply, and an outcome that comes as an event half a second more.
                runCatching { waitFor(2_000) { answer.done } }
                // runCatching turns a timeout into a plain result, so a call that never replies
                // still prints its answer as it stands. The second wait ends early as soon as one
                // new event has arrived.
                runCatching { waitFor(500) { app.dart.sent.size > sentBefore } }
                // The answer's value is taken even when the wait above timed out, so the next
                // $reply comes from whatever the answer holds at that point.
                reply = answer.value
                println("< $answer")
                ((call as? Map<*, *>)?.get("images") as? List<*>)?.let { images ->
                    println("< host files " + images.map { "$it " + if (File(it.toString()).exists()) "exists" else "gone" })
                }
            }
            // These are events sent since this line began, including those of a "view" line, whose
            // scan results come through here.
            app.dart.sent.drop(sentBefore).forEach { println("< event $it") }
            val now = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.map { "${it.shortLabel} -> ${it.intent?.data}" }
            // The list, as "label -> uri" pairs, is printed only when it differs from the last
            // one, so an unchanged set is not repeated after every line.
            if (now != shortcuts) println("< host shortcuts $now")
            shortcuts = now
        }
    }

    /** Answers the gallery pick, if the app started one, with the image -Dpick. */
    private fun answerPick(app: MainActivity) {
        // nextStartedActivityForResult consumes the started activity, so each pick is answered
        // once. With none started, nothing happens.
        val pick = shadowOf(app).nextStartedActivityForResult ?: return
        // The row is named after the -Dpick file. The !! stops the run if the content resolver
        // takes no new image.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, File(System.getProperty("pick")).name)
        })!!
        // The file's bytes are copied into the new row, so ShadowPickedImage decodes the real
        // picture behind the uri.
        app.contentResolver.openOutputStream(uri)!!.use { File(System.getProperty("pick")).inputStream().copyTo(it) }
        // The result carries the pick's own intent, so it reaches MainActivity.onActivityResult
        // with the request code the pick used.
        shadowOf(app).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Converts parsed JSON recursively into Kotlin maps and lists, keeping the order of keys():
     * {"images":["a.png"],"n":1} becomes a map of "images" to listOf("a.png") and "n" to 1.
     * Strings, numbers and booleans pass through unchanged.
     */
    private fun plain(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { plain(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }
}
