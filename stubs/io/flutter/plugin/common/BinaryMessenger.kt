// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** The Dart side's way in: [call] reaches the handler on [channel], which answers [result]. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result)
}
