/*
 * Holds the mac address and optional name of a device after a successful connect.
 */
package com.velvirex.bluetooth_printer

class BluetoothDev {
    val mac: String
    val name: String?

    constructor(mac: String, name: String?) {
        this.mac = mac
        this.name = name
    }
}
