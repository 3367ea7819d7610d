/*
 * Links the Flutter method channel "bluetooth_printer" to Android Bluetooth discovery and to the
 * printer drivers. Calls from Flutter arrive in onMethodCall. scanStart registers mReceiver and
 * then starts discovery; found or paired imaging devices go back as onScanning maps of name and
 * mac, and the end of a scan goes back as onScanFinished. connect runs in a main-thread coroutine
 * through the BluetoothDeviceManager singleton and answers later with onConnectSuccess or
 * onConnectFail. print, disConnect and getConnectDevice act on that same singleton, and scanning
 * needs activity to be attached first.
 */
package com.velvirex.bluetooth_printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BluetoothPrinterPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel

    /**
     * Set on each doDiscovery and cleared by cancelDiscovery, so the state-change branch of the
     * receiver only acts while a scan is running.
     */
    var mBtAdapter: BluetoothAdapter? = null

    /**
     * Set true when doDiscovery had to switch the adapter on, so that the later state-change
     * broadcast restarts discovery; cancelDiscovery sets it back to false.
     */
    var clickSearch = false
    /**
     * Guards unregisterReceiver, which throws if the receiver is not registered.
     */
    var receiverRegistered = false
    /**
     * Set in onAttachedToActivity; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity

    var tag = "BluetoothPrinterPlugin"

    /**
     * Handles discovery broadcasts. It is registered in scanStart and unregistered in
     * cancelDiscovery or when the activity detaches, if receiverRegistered shows it is.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.d(tag, action.toString())
            if (BluetoothDevice.ACTION_FOUND == action) {
                val bluetoothDevice =
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
                // Bonded devices are skipped here because getPairedData already reported them when
                // the scan started.
                if (bluetoothDevice.bondState == BluetoothDevice.BOND_NONE) {
                    // Only imaging devices (printers among them) reach Flutter.
                    if (bluetoothDevice.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.IMAGING) {
                        val deviceMap = HashMap<String, Any>()
                        // An empty string stands in for a missing name or address, because the map
                        // values cannot be null.
                        deviceMap["name"] = bluetoothDevice.name ?: ""
                        deviceMap["mac"] = bluetoothDevice.address ?: ""
                        Log.e("扫描", deviceMap.toString())
                        invokeMethod("onScanning", deviceMap)


                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                invokeMethod("onScanFinished")
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                // Restarts the scan once the adapter that doDiscovery switched on reports that it
                // is enabled.
                if (clickSearch && mBtAdapter != null && mBtAdapter!!.isEnabled) {
                    doDiscovery()
                }
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "bluetooth_printer")
        channel.setMethodCallHandler(this)

    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.d(tag, call.method)
        when (call.method) {
            "scanStart" -> {
                scanStart()
                result.success(null)
            }
            "scanStop" -> {
                // onScanFinished is sent before cancelling because the receiver is unregistered
                // next and so may miss ACTION_DISCOVERY_FINISHED.
                invokeMethod("onScanFinished")
                cancelDiscovery()
                result.success(null)
            }
            "connect" -> {
                // Without a mac the call returns and nothing is sent to result. Else the reply comes
                // at once, and the connect outcome later through onConnectSuccess or onConnectFail.
                val mac = call.argument<String>("mac") ?: return
                val name = call.argument<String>("name")
                connect(mac, name)
                result.success(null)
            }
            "print" -> {
                // With no arguments, no reply is sent. Otherwise the arguments go to the driver as
                // a string, and the reply is the driver's boolean, or null when no printer was
                // ever picked.
                val data = call.arguments ?: return
                result.success(BluetoothDeviceManager.get().printer?.print(data.toString()))
            }
            "disConnect" -> {
                // The mac value is only checked for presence; disconnect acts on the current
                // printer whatever the value is.
                call.argument<String>("mac") ?: return
                result.success(BluetoothDeviceManager.get().disconnect())
            }
            "getConnectDevice" -> {
                // Reports the device stored by the last successful connect; disconnect clears it,
                // and then the reply is null.
                if (BluetoothDeviceManager.get().device != null) {
                    val deviceMap = HashMap<String, Any>()
                    deviceMap["name"] = BluetoothDeviceManager.get().device!!.name ?: ""
                    deviceMap["mac"] = BluetoothDeviceManager.get().device!!.mac
                    result.success(deviceMap)
                } else {
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivity() {
        // Unregisters the receiver so it does not outlive the activity it was registered on.
        if (receiverRegistered) activity.unregisterReceiver(mReceiver)
        receiverRegistered = false
    }

    /**
     * 扫描设备
     */
    private fun scanStart() {
        // onReceive acts only on found devices, the end of discovery and adapter state changes;
        // the other actions added here are logged and then ignored.
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        activity.registerReceiver(mReceiver, filter)
        receiverRegistered = true
        doDiscovery()
    }

    private fun doDiscovery() {
        Log.d(tag, "开始搜索")
        mBtAdapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // enable() only asks for the adapter to turn on. clickSearch makes the
        // ACTION_STATE_CHANGED broadcast call doDiscovery again once the adapter is on.
        if (!mBtAdapter!!.isEnabled) {
            clickSearch = true
            mBtAdapter!!.enable()
        }
        // A discovery that is already running is cancelled, so startDiscovery begins a fresh one.
        if (mBtAdapter != null && mBtAdapter!!.isDiscovering) {
            mBtAdapter?.cancelDiscovery()
        }
        // Paired devices are reported first, and newly found unbonded devices follow from the
        // receiver.
        getPairedData()
        mBtAdapter?.startDiscovery()
    }


    private fun cancelDiscovery() {
        Log.d(tag, "取消搜索")
        clickSearch = false
        mBtAdapter?.cancelDiscovery()
        // Clearing the adapter, together with clickSearch, stops a later state change from
        // restarting discovery.
        mBtAdapter = null
        if (receiverRegistered) activity.unregisterReceiver(mReceiver)
        receiverRegistered = false
    }

    private fun getPairedData() {

        Log.d(tag, "获取已经配对的蓝牙信息")
        if (mBtAdapter != null) {
            val devices = mBtAdapter!!.bondedDevices
            if (devices != null) {
                for (bluetoothDevice in devices) {
                    // This uses the same imaging-class filter as the receiver but has no bond
                    // check, since every device here is bonded.
                    if (bluetoothDevice.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.IMAGING) {
                        val deviceMap = HashMap<String, Any>()
                        deviceMap["name"] = bluetoothDevice.name ?: ""
                        deviceMap["mac"] = bluetoothDevice.address ?: ""
                        Log.e("扫描", deviceMap.toString())
                        invokeMethod("onScanning", deviceMap)
                    }
                }
            }
        }
    }


    private fun connect(mac: String, name: String?) {
        // Uses the Main dispatcher because channel.invokeMethod must run on the platform main
        // thread; the manager moves the blocking connect work to IO itself.
        CoroutineScope(Dispatchers.Main).launch {
            val isSuc = BluetoothDeviceManager.get().connect(mac, name)
            Log.d(tag, "蓝牙$name， 连接结果:$isSuc")
            if (isSuc) {
                invokeMethod("onConnectSuccess")
            } else {
                invokeMethod("onConnectFail")
            }

        }


    }

    /**
     * Defaults to an empty map, so Flutter always receives a map and never null.
     */
    private fun invokeMethod(method: String, map: HashMap<String, Any> = HashMap<String, Any>()) {
        channel.invokeMethod(method, map)
    }
}
