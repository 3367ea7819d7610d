/*
 * Drives a printer through static PrinterHelper calls: PortOpenBT returning 0 means connected, and
 * PrintData returning -1 means failure, while any other value counts as success.
 */
package com.velvirex.bluetooth_printer

import android.util.Log
import cpcl.PrinterHelper

public class HmPrinter: PrinterFactory {
    override fun connect(mac: String, name: String?): Boolean {
        return PrinterHelper.PortOpenBT(mac) == 0
    }

    override fun disconnect(): Boolean {
        return PrinterHelper.PortClose()
    }

    override fun print(data: String): Boolean {
        val printResult = PrinterHelper.PrintData(data)
        Log.d("打印结果", printResult.toString())
        return printResult != -1
    }

}
