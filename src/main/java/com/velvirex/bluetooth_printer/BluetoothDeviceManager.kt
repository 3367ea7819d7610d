/*
 * Keeps one shared printer connection for the plugin. connect picks a driver from the prefix of
 * the device name, opens it on the IO dispatcher and records the device if that works. disconnect
 * clears that record and closes the current driver. The manager is reached through get(), which
 * creates it on first use.
 */
package com.velvirex.bluetooth_printer

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BluetoothDeviceManager {
    var printer: PrinterFactory? = null
    var device: BluetoothDev? = null

    suspend fun connect(mac: String, name: String?): Boolean {
        // The printer linked before is closed first, since a new driver object replaces it.
        withContext(Dispatchers.IO) { disconnect() }
        // Only names starting with HM or GP, in any letter case, pick a driver. Any other name, or
        // null, keeps the printer from an earlier call; if there was none, printer stays null and
        // connect returns false.
        if (name != null && name.uppercase().startsWith("HM")){
            printer = HmPrinter()
            Log.d("蓝牙打印机", "汉印")
        }else if(name != null && name.uppercase().startsWith("GP")){
            printer = GpPrinter()
            Log.d("蓝牙打印机", "佳博")
        }

        return withContext(Dispatchers.IO) {
            // This second disconnect runs on the driver just picked, so it is closed before its
            // own connect, and device stays null until this attempt succeeds.
            disconnect()
            val isSuc = printer?.connect(mac, name) ?: false
            if (isSuc) {
                device = BluetoothDev(mac, name)
            }
            return@withContext isSuc
        }
    }


    fun disconnect(): Boolean {
        device = null
        return printer?.disconnect() ?: true
    }

    companion object {
        private var instance: BluetoothDeviceManager? = null
            get() {
                if (field == null) {
                    field = BluetoothDeviceManager()
                }
                return field
            }

        @Synchronized
        fun get(): BluetoothDeviceManager {
            return instance!!
        }
    }
}
