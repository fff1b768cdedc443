/*
 * Drives MainActivity's Bluetooth channel under Robolectric through DartSide and checks each
 * reply. Before each test, two bonded devices are paired and a fresh activity is created. The
 * checks rely on all devices sharing one socket, so calls on the first device's address show up in
 * DartSide.printer() and DartSide.received().
 */
package com.hz.ypzj.pda

import android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC
import android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE
import com.hz.ypzj.pda.DartSide.Reply
import com.hz.ypzj.pda.manager.DevicesInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.io.PipedOutputStream

@RunWith(RobolectricTestRunner::class)
class BlueManagerTest {
    private lateinit var address: String
    private lateinit var app: MainActivity

    @Before
    fun start() {
        // pair numbers addresses by their index in two hex digits, so the first device, "Printer",
        // gets 00:11:22:33:44:00, the address DartSide.printer() uses.
        address = DartSide.pair("Printer" to DEVICE_TYPE_CLASSIC, "Label" to DEVICE_TYPE_LE)[0].address
        app = DartSide.start()
    }

    private fun call(method: String, arguments: Any? = null) = DartSide.call(app, method, arguments)

    /**
     * Address and content travel in one map, since MethodCall.argument reads keys only from map
     * arguments.
     */
    private fun write(method: String, content: Any) = call(method, mapOf("address" to address, "content" to content))

    @Test
    fun startsInItsApplicationAndAnswersOnTheChannel() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        assertEquals(Reply(false), call("isConnect", "12:34:56:78:9A:BC"))
    }

    @Test
    fun startScanListsEveryPairedDevice() {
        val text = call("startScan").value as String
        // A data class's text form holds address, name and type, so this substring check finds
        // each device with all three values.
        assertTrue(text, DevicesInfo("00:11:22:33:44:00", "Printer", DEVICE_TYPE_CLASSIC).toString() in text)
        assertTrue(text, DevicesInfo("00:11:22:33:44:01", "Label", DEVICE_TYPE_LE).toString() in text)
    }

    @Test
    fun connectionConnectsThePrinter() {
        assertEquals(Reply(true), call("connection", address))
        assertTrue(DartSide.printer().isConnected)
    }

    @Test
    fun isConnectFollowsConnectionAndDisconnection() {
        // This address is not among the paired devices, yet the test expects connection and
        // isConnect to succeed for it.
        val other = "12:34:56:78:9A:BD"
        assertEquals(Reply(false), call("isConnect", other))
        call("connection", other)
        assertEquals(Reply(true), call("isConnect", other))
        call("disconnection", other)
        assertEquals(Reply(false), call("isConnect", other))
    }

    @Test(expected = IOException::class)
    fun disconnectionClosesThePrinterSocket() {
        call("connection", address)
        assertEquals(Reply(null), call("disconnection", address))
        // The test passes only if connect throws IOException, which needs disconnection to have
        // closed the shared socket.
        DartSide.printer().connect()
    }

    @Test
    fun writeSendsTheLow8BitsOfEachInt() {
        call("connection", address)
        // Only the low 8 bits count: 200 is 0xC8, read back as the signed byte -56, and 256 is
        // 0x100, sent as 0.
        assertEquals(Reply(true), write("write", listOf(27, 200, 256)))
        assertArrayEquals(byteArrayOf(27, -56, 0), DartSide.received())
    }

    @Test
    fun writeStrSendsGb2312Bytes() {
        call("connection", address)
        assertEquals(Reply(true), write("writeStr", "打印 ok"))
        assertArrayEquals("打印 ok".toByteArray(charset("GB2312")), DartSide.received())
    }

    @Test
    fun failuresAnswerFalseAndAMissingAddressAnError() {
        call("connection", address)
        // An unconnected PipedOutputStream throws IOException on write, and the test expects that
        // failure as a false reply.
        shadowOf(DartSide.printer()).setOutputStream(PipedOutputStream())
        assertEquals(Reply(false), write("write", listOf(1)))
        DartSide.printer().close()
        assertEquals(Reply(false), call("connection", address))
        assertEquals(Reply(false), call("write", mapOf("address" to "12:34:56:78:9A:BE", "content" to listOf(1))))
        // With no "address" key the argument is null; code "error" comes from DartExecutor.send,
        // which answers it when the handler throws a RuntimeException.
        assertEquals("error", call("write", mapOf("content" to listOf(1))).errorCode)
    }
}
