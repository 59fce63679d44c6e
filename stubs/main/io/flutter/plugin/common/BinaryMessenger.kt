// Stand-in for the Flutter engine's messenger (the engine is not served here): it hands each call
// to the handler registered under the channel's name, as the engine does.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers [call] to the channel's handler; false when none is registered. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        // The handler runs at once on the caller's thread, with no encoding in between.
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }
}
