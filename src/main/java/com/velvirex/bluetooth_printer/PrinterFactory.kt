/*
 * Contract for a printer that connects by address, disconnects and prints text, each returning
 * success.
 */
package com.velvirex.bluetooth_printer

interface PrinterFactory {
    fun connect(mac: String, name: String?): Boolean
    fun disconnect(): Boolean
    fun print(data: String): Boolean
}
