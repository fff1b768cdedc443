/*
 * Pairs two printers, starts the app and prints each channel reply in turn, plus the bytes the
 * printer end got after each write; nothing is asserted.
 */
package com.hz.ypzj.pda

import android.bluetooth.BluetoothDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app under Robolectric and does the Dart side's part on com.hz.ypzj.pda/blue (see README). */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val address = DartSide.pair("Printer A" to BluetoothDevice.DEVICE_TYPE_CLASSIC, "Printer B" to BluetoothDevice.DEVICE_TYPE_DUAL)[0].address
        val app = DartSide.start()
        fun show(method: String, arguments: Any? = null) = println("$method -> ${DartSide.call(app, method, arguments).value}")
        show("startScan")
        show("connection", address)
        show("isConnect", address)
        show("write", mapOf("address" to address, "content" to listOf(27, 64, 200)))
        // received drains the shared socket's sink, so each print shows only the bytes of the
        // write just before it, here 27, 64, -56.
        println("printer got ${DartSide.received().contentToString()}")
        show("writeStr", mapOf("address" to address, "content" to "打印 PDA\n"))
        println("printer got ${DartSide.received().contentToString()}")
        show("disconnection", address)
        show("isConnect", address)
    }
}
