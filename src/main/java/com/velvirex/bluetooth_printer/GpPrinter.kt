/*
 * Drives a printer through a gprinter BluetoothPort. connect opens a port for the mac address,
 * print encodes the text as GB2312 and writes the bytes, and disconnect closes the port.
 */
package com.velvirex.bluetooth_printer

import com.gprinter.io.BluetoothPort
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Vector

class GpPrinter: PrinterFactory {

    private var gpBluetoothPort: BluetoothPort? = null
    override fun connect(mac: String, name: String?): Boolean {
        gpBluetoothPort = BluetoothPort(mac)

        // Succeeds only if openPort returns true.
        return gpBluetoothPort?.openPort() ?: false
    }

    override fun disconnect(): Boolean {
        // Reports true when no port was ever created.
        return gpBluetoothPort?.closePort() ?: true
    }

    override fun print(data: String): Boolean {
        try {
            val dataVector = Vector<Byte>()

            // An empty string skips encoding, so an empty byte array is written.
            if (data != "") {
                var bytes: ByteArray? = null
                try {
                    bytes = data.toByteArray(Charset.forName("GB2312"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                // The bytes are copied one by one into the Vector and turned back into an array
                // below; the written bytes equal the encoded text.
                for (b in bytes!!) {
                    dataVector.add(b)
                }
            }
            if (gpBluetoothPort != null) {
                gpBluetoothPort?.writeData(convertVectorByteToBytes(dataVector))
            }
            // Returns true even when no port exists and nothing was written; any exception,
            // including an unknown charset, leads to false.
            return true
        }catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun convertVectorByteToBytes(data: Vector<Byte>): ByteArray {
        val byteArray = ByteArray(data.size)
        for (i in 0 until data.size) {
            byteArray[i] = data[i]
        }
        return byteArray
    }
}
