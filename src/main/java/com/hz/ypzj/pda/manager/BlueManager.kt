/*
 * Bridges a Flutter method channel to classic Bluetooth serial links on Android. MainActivity
 * calls init once, which opens the channel and installs the call handler, so no calls are answered
 * before that. Handler branches list bonded devices, open RFCOMM sockets kept in a shared
 * concurrent map keyed by device address, and write bytes to those sockets. Blocking connects and
 * writes run on new threads, and their replies are posted back through handler to the thread that
 * created the singleton.
 */
package com.hz.ypzj.pda.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BlueManager {

    /**
     * Set only in init; because it is lateinit, any use before init throws.
     */
    private lateinit var channel: MethodChannel

    /**
     * The Dart side must open a channel with this exact name for its calls to arrive here.
     */
    private var channelKey: String = "com.hz.ypzj.pda/blue"

    /**
     * The standard Serial Port Profile UUID, used when opening each RFCOMM socket.
     */
    val MY_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    companion object {
        // One shared instance, so the socket map and handler outlive individual method calls.
        val instance = BlueManager()
    }

    fun init(context: Context, message: BinaryMessenger) {
        this.channel = MethodChannel(message, channelKey)
        mBluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        initMethod()
    }

    /**
     * Lists only already-bonded devices and runs no discovery; the reply is the string form of the
     * list, so its format comes from DevicesInfo's toString.
     */
    private fun getDevices(): String {
        val devicesList = ArrayList<DevicesInfo>()
        for (device in BluetoothAdapter.getDefaultAdapter().bondedDevices) {
            devicesList.add(DevicesInfo(device.address, device.name, device.type))
        }
        return devicesList.toString()
    }

    private var isLoop: Boolean = false

    /**
     * Entries are added after a successful connect and never removed in this class, so a closed
     * socket stays mapped and reports not connected. A concurrent map is used because connect
     * threads write to it while the platform thread reads it.
     */
    private val connectedDevices = ConcurrentHashMap<String, DeviceAndSocket>()

    /**
     * Returns true only when the existing-socket path succeeds or a reconnect (isReconnect)
     * succeeds. A first-time connect answers the Dart caller through result, and the Boolean is
     * read only by the write retries.
     */
    private fun connect(address: String, result: MethodChannel.Result, isReconnect: Boolean = false): Boolean {
        if (connectedDevices.containsKey(address)) {
            val item = connectedDevices[address]!!
            if (item.socket.isConnected) {
                try {
                    item.socket.close()
                    item.socket.connect()
                    handler.post {
                        result.success(true)
                    }
                    return true
                } catch (e: Exception) {
                    // If reopening the existing socket throws, control falls through to open a
                    // fresh socket below.
                    e.printStackTrace()
                }
            }
        }
        val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        var socket: BluetoothSocket? = null
        return try {
            //创建Socket
            socket = device.createRfcommSocketToServiceRecord(MY_UUID)
            //连接Socket
            socket.connect()
            // Replaces any earlier entry for this address, so later writes use the new socket.
            connectedDevices[address] = DeviceAndSocket(socket, device)
            if (isReconnect) {
                true
            } else {
                handler.post {
                    result.success(true)
                }
                false
            }
        } catch (e: Exception) {
            // Releases a half-open socket; runCatching keeps a failure to close from skipping the
            // reply below.
            runCatching { socket?.close() }
            if (isReconnect) {
                false
            } else {
                handler.post {
                    result.success(false)
                }
                false
            }
        }
    }

    /**
     * True only for an address that is mapped and whose socket still reports connected.
     */
    private fun isConnected(address: String): Boolean {
        return if (connectedDevices.containsKey(address)) {
            connectedDevices[address]!!.socket.isConnected
        } else false
    }

    /**
     * Runs on the platform thread and replies directly; an unknown or already closed address still
     * succeeds with null.
     */
    private fun disconnect(address: String, result: MethodChannel.Result) {
        try {
            if (connectedDevices.containsKey(address)) {
                val item = connectedDevices[address]!!
                if (item.socket.isConnected) {
                    item.socket.close()
                }
            }
        } catch (e: Exception) {
            result.error("error", e.message, e)
            return
        }
        result.success(null)
    }

    /**
     * toByte keeps only the low 8 bits, so 255 becomes -1 (0xFF on the wire) and 256 becomes 0.
     */
    private fun bytesByArrInt(content: List<Int>): ByteArray {
        val bytes = ByteArray(content.size)
        for (index in content.indices) {
            bytes[index] = content[index].toByte()
        }
        return bytes
    }

    /**
     * Runs on a worker thread, with every reply posted through handler. With no mapped socket it
     * answers false without trying to connect.
     */
    private fun write(address: String, content: List<Int>, result: MethodChannel.Result, isRetry: Boolean = false) {
        val device = getSocketByAddress(address)
        if (device == null) {
            handler.post {
                result.success(false)
            }
            return
        }
        try {
            val os = device.socket.outputStream
            os?.write(bytesByArrInt(content))
            handler.post {
                result.success(true)
            }
        } catch (e: Exception) {
            // On a failed write, reconnect and retry once.
            if (!isRetry && connect(address, result, true)) {
                write(address, content, result, true)
            } else {
                handler.post {
                    result.success(false)
                }
            }
        }
    }

    /**
     * Same flow as write, but for bytes the caller has already encoded.
     */
    private fun writeByte(address: String, content: ByteArray, result: MethodChannel.Result, isRetry: Boolean = false) {
        val device = getSocketByAddress(address)
        if (device == null) {
            handler.post {
                result.success(false)
            }
            return
        }
        try {
            val os = device.socket.outputStream
            os?.write(content)
            handler.post {
                result.success(true)
            }
        } catch (e: Exception) {
            if (!isRetry && connect(address, result, true)) {
                writeByte(address, content, result, true)
            } else {
                handler.post {
                    result.success(false)
                }
            }
        }
    }

    private var time = 6

    /**
     * Handler() binds to the Looper of the thread that builds the singleton, here the main thread
     * via configureFlutterEngine, so posted replies run on the thread where Flutter expects result
     * calls.
     */
    val handler = Handler()


    private fun getSocketByAddress(address: String): DeviceAndSocket? {
        return if (connectedDevices.containsKey(address)) {
            connectedDevices[address]
        } else null
    }

    private var mBluetoothManager: BluetoothManager? = null

    /**
     * Replaces any earlier handler on this channel; method names not matched below get no reply.
     */
    private fun initMethod() {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                //查询已配对的设备
                "startScan" -> {
                    result.success(getDevices())
                }
                //检测链接状态
                "isConnect" -> {
                    // The argument must be the address String; any other type throws
                    // ClassCastException.
                    result.success(isConnected(call.arguments as String))
                }
                //连接指定设备
                "connection" -> {
                    val address = call.arguments as String
                    // socket.connect blocks, so it runs off the platform thread; connect posts the
                    // reply itself.
                    Thread {
                        connect(address, result)
                    }.start()
                }
                //断开连接
                "disconnection" -> {
                    disconnect(call.arguments as String, result)
                }
                //IO写入操作
                "write" -> {
                    // The !! makes a missing address or content key throw here, before any thread
                    // starts.
                    val address: String = call.argument("address")!!
                    val content: List<Int> = call.argument("content")!!
                    Thread {
                        write(address, content, result)
                    }.start()
                }
                "writeStr" -> {
                    val address: String = call.argument("address")!!
                    val content: String = call.argument("content")!!
                    // Encoded as GB2312 on the platform thread before the write thread starts;
                    // characters that charset cannot map are replaced by the encoder.
                    val dataByte = content.toByteArray(Charset.forName("gb2312"))
                    Thread {
                        writeByte(address, dataByte, result)
                    }.start()
                }
            }
        }
    }


}
