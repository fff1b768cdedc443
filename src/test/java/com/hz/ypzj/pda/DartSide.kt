package com.hz.ypzj.pda

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Looper
import com.hz.ypzj.pda.manager.BlueManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** The Dart side's part, for the tests and the example: pairs printers, starts the app, calls its channel. */
object DartSide {
    /** The value of a success reply, or the code of an error reply with its message as value. */
    data class Reply(val value: Any?, val errorCode: String? = null)

    fun pair(vararg printers: Pair<String, Int>): List<BluetoothDevice> =
        printers.mapIndexed { index, (name, type) ->
            ShadowBluetoothDevice.newInstance("00:11:22:33:44:%02X".format(index)).also {
                shadowOf(it).setName(name)
                shadowOf(it).setType(type)
            }
        }.also { shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(it.toSet()) }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).create().get()

    /** Sends [method] on the Bluetooth channel and idles the main looper until the reply comes. */
    fun call(app: MainActivity, method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        app.flutterEngine!!.dartExecutor.send("com.hz.ypzj.pda/blue", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(errorMessage, errorCode) }
        })
        val deadline = System.currentTimeMillis() + 5000
        while (reply == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return reply ?: throw AssertionError("no reply to $method")
    }

    /** The printers' end: Robolectric gives every device one shared socket. */
    fun printer(): BluetoothSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:00")
        .createRfcommSocketToServiceRecord(BlueManager.instance.MY_UUID)

    fun received(): ByteArray = shadowOf(printer()).outputStreamSink.let { ByteArray(it.available()).also(it::read) }
}
