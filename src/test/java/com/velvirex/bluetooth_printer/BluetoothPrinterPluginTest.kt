/*
 * Tests the Bluetooth printer plugin end to end through its "bluetooth_printer" channel.
 * Robolectric shadows play the phone's adapter, the devices and the RFCOMM sockets. Calls go out
 * as the Dart side would send them, and the plugin's events are read back from what it sent.
 * BluetoothDeviceManager is a shared singleton whose printer and device persist between tests, so
 * both are cleared before each new app starts. Connection outcomes arrive as events, not replies,
 * which is why connect waits on the event list.
 */
package com.velvirex.bluetooth_printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.velvolor.cloth.fei_cloth_flutter.MainActivity
import com.velvolor.cloth.fei_cloth_flutter.call
import com.velvolor.cloth.fei_cloth_flutter.dart
import com.velvolor.cloth.fei_cloth_flutter.events
import com.velvolor.cloth.fei_cloth_flutter.startApp
import com.velvolor.cloth.fei_cloth_flutter.waitFor
import cpcl.PrinterHelper
import java.io.IOException
import java.nio.charset.Charset
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterPluginTest {
    private val channel = "bluetooth_printer"
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var app: MainActivity

    @Before
    fun start() {
        // These are cleared before startApp, so neither the new plugin nor this test sees a
        // printer connected in an earlier test.
        BluetoothDeviceManager.get().printer = null
        BluetoothDeviceManager.get().device = null
        app = startApp()
    }

    /**
     * Builds a remote device with the given name, major class and bond state, all set through its
     * shadow.
     */
    private fun device(mac: String, name: String, majorClass: Int, bondState: Int): BluetoothDevice =
        adapter.getRemoteDevice(mac).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBluetoothClass(BluetoothClass(majorClass))
            shadowOf(it).setBondState(bondState)
        }

    /**
     * Broadcasts ACTION_FOUND with the device as its extra, as the system does for each device it
     * finds during discovery.
     */
    private fun found(device: BluetoothDevice) =
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    /** The serial port link to the printer at mac: Robolectric hands out one socket per device. */
    private fun socket(mac: String) = adapter.getRemoteDevice(mac)
        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    /** What the printer at mac received over its serial port link. */
    private fun received(mac: String): ByteArray {
        // The sink holds every byte the app wrote through the socket. All of the bytes available
        // are read at once.
        val sink = shadowOf(socket(mac)).outputStreamSink
        return ByteArray(sink.available()).also { sink.read(it) }
    }

    /**
     * The outcome of a connect is an event, not a reply. The helper therefore waits for the first
     * event and returns the last one, so a test that connects twice has to clear the sent list in
     * between.
     */
    private fun connect(mac: String, name: String): String {
        app.call(channel, "connect", mapOf("mac" to mac, "name" to name))
        waitFor { app.events(channel).isNotEmpty() }
        return app.events(channel).last()
    }

    @Test
    fun scanStartReportsBondedThenFoundPrintersAndTheEnd() {
        // Two devices are bonded, an imaging one and a phone. Only the imaging one is expected in
        // the report.
        shadowOf(adapter).setBondedDevices(setOf(
            device("00:11:22:33:44:01", "HM-A300", BluetoothClass.Device.Major.IMAGING, BluetoothDevice.BOND_BONDED),
            device("00:11:22:33:44:02", "Phone", BluetoothClass.Device.Major.PHONE, BluetoothDevice.BOND_BONDED)
        ))
        // The scan's outcome is read only from the events counted further down.
        app.dart.send(channel, "scanStart", null)
        assertTrue(adapter.isDiscovering)
        found(device("00:11:22:33:44:03", "GP-2120", BluetoothClass.Device.Major.IMAGING, BluetoothDevice.BOND_NONE))
        found(device("00:11:22:33:44:04", "Headset", BluetoothClass.Device.Major.AUDIO_VIDEO, BluetoothDevice.BOND_NONE))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // Three events are expected. The bonded printer comes first, then the found imaging
        // device. The phone and the headset are left out, and the discovery's end comes last.
        waitFor { app.events(channel).size == 3 }
        assertEquals(listOf(
            "onScanning {name=HM-A300, mac=00:11:22:33:44:01}",
            "onScanning {name=GP-2120, mac=00:11:22:33:44:03}",
            "onScanFinished {}"
        ), app.events(channel))
    }

    @Test
    fun scanStartEnablesTheAdapterAndRestartsWhenItIsOn() {
        // The adapter starts off, so scanStart is expected to switch it on. The state-change
        // broadcast below then starts the scan again, which reports the same bonded printer a
        // second time.
        adapter.disable()
        shadowOf(adapter).setBondedDevices(setOf(
            device("00:11:22:33:44:01", "HM-A300", BluetoothClass.Device.Major.IMAGING, BluetoothDevice.BOND_BONDED)
        ))
        app.dart.send(channel, "scanStart", null)
        assertTrue(adapter.isEnabled)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        waitFor { app.events(channel).size == 2 }
        // Both events are expected to be identical: the bonded printer, reported once at the start
        // and once after the restart.
        assertEquals(app.events(channel)[0], app.events(channel)[1])
    }

    @Test
    fun scanStopFinishesAndStopsListening() {
        // No bonded devices are set, so the only event expected is the end of the scan that
        // scanStop causes.
        app.call(channel, "scanStart")
        app.call(channel, "scanStop")
        assertEquals(listOf("onScanFinished {}"), app.events(channel))
        assertFalse(adapter.isDiscovering)
        // A device found after the stop must add no event. The looper is idled so that a receiver
        // still registered would have had its chance to report it.
        found(device("00:11:22:33:44:03", "GP-2120", BluetoothClass.Device.Major.IMAGING, BluetoothDevice.BOND_NONE))
        ShadowLooper.idleMainLooper()
        assertEquals(1, app.events(channel).size)
    }

    @Test
    fun scanStopAndCloseWithoutAScanKeepTheAppRunning() {
        // scanStop without a scan, and destroying a second activity, are expected to run without
        // throwing.
        app.call(channel, "scanStop")
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
    }

    @Test
    fun hmPrinterConnectsPrintsAndDisconnects() {
        val mac = "00:11:22:33:44:01"
        // Before any connect, getConnectDevice replies null.
        assertNull(app.call(channel, "getConnectDevice"))
        assertEquals("onConnectSuccess {}", connect(mac, "HM-A300"))
        assertTrue(BluetoothDeviceManager.get().printer is HmPrinter)
        assertEquals(mapOf("name" to "HM-A300", "mac" to mac), app.call(channel, "getConnectDevice"))
        // The text passed to print is expected to reach the printer's socket byte for byte, and
        // print replies true.
        assertEquals(true, app.call(channel, "print", "! 0 200 200 210 1\r\nPRINT\r\n"))
        assertEquals("! 0 200 200 210 1\r\nPRINT\r\n", String(received(mac)))
        // disConnect replies true, and afterwards no device is reported.
        assertEquals(true, app.call(channel, "disConnect", mapOf("mac" to mac, "name" to "HM-A300")))
        assertNull(app.call(channel, "getConnectDevice"))
    }

    @Test
    fun gpPrinterSendsTheArgumentsAsGb2312() {
        val mac = "00:11:22:33:44:03"
        assertEquals("onConnectSuccess {}", connect(mac, "GP-2120"))
        assertTrue(BluetoothDeviceManager.get().printer is GpPrinter)
        assertEquals(true, app.call(channel, "print", "价格 12"))
        // The received bytes are decoded as GB2312, so the test passes only if the plugin encoded
        // the Chinese text in that charset.
        assertEquals("价格 12", String(received(mac), Charset.forName("GB2312")))
    }

    @Test
    fun failedLinkSendsConnectFailAndKeepsNoDevice() {
        val mac = "00:11:22:33:44:05"
        // The connect failure is arranged on the socket for this MAC before the plugin asks for
        // it.
        val socket = socket(mac)
        shadowOf(socket).setConnectException(IOException("refused"))
        socket.close()
        assertEquals("onConnectFail {}", connect(mac, "GP-2120"))
        // After a failed link, no device is reported.
        assertNull(app.call(channel, "getConnectDevice"))
    }

    @Test
    fun printWithoutPrinterRepliesNull() {
        // call fails on an error or a not-implemented reply, so this also proves that print
        // without a printer replies null and nothing else.
        assertNull(app.call(channel, "print", "text"))
    }

    @Test
    fun driverIsChosenByCaseInsensitivePrefixAndKeptForOtherNames() {
        // The lowercase name still selects the GP driver.
        connect("00:11:22:33:44:03", "gp-2120")
        assertTrue(BluetoothDeviceManager.get().printer is GpPrinter)
        // Cleared so that the next connect waits for its own event instead of returning the one
        // already sent.
        app.dart.sent.clear()
        // A name that matches neither driver's prefix leaves the GP driver in place.
        connect("00:11:22:33:44:06", "Label printer")
        assertTrue(BluetoothDeviceManager.get().printer is GpPrinter)
    }

    @Test
    fun connectingAnotherPrinterClosesTheLinkToTheFirst() {
        assertEquals("onConnectSuccess {}", connect("00:11:22:33:44:01", "HM-A300"))
        // Cleared for the same reason as above, so the second connect returns its own outcome.
        app.dart.sent.clear()
        connect("00:11:22:33:44:03", "GP-2120")
        // The HM driver's link is closed, so nothing more goes out through it.
        assertEquals(-1, PrinterHelper.PrintData("PRINT\r\n"))
    }
}
