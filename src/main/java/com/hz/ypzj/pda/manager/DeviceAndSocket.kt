package com.hz.ypzj.pda.manager

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

/**
 * Pairs a connected RFCOMM socket with its remote device for the connection map.
 */
class DeviceAndSocket(var socket: BluetoothSocket, var device: BluetoothDevice)
