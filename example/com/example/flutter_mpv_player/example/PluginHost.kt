package com.example.flutter_mpv_player.example

import android.os.Looper
import com.example.flutter_mpv_player.FlutterMpvPlayerPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Does the Flutter engine's part for the plugin under Robolectric, and no more: it builds the
 * binding from the application context, the stand-in messenger and texture registry, attaches
 * FlutterMpvPlayerPlugin, and sends calls through the "flutter_mpv_player" channel on the main
 * thread, letting the main looper run while a reply is awaited.
 */
class PluginHost {
    /** One reply: "success" with its value, "error" with code and message, or "notImplemented". */
    data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null)

    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(
        RuntimeEnvironment.getApplication(), messenger, TextureRegistry()
    )
    /**
     * The plugin is attached when the host is built, so the channel has its handler before the
     * first call.
     */
    private val plugin = FlutterMpvPlayerPlugin().also { it.onAttachedToEngine(binding) }

    /** Sends one call and waits, with the looper running, up to [timeoutMs] for its reply. */
    fun call(method: String, arguments: Map<String, Any?>? = null, timeoutMs: Long = 120_000): Reply {
        val replies = LinkedBlockingQueue<Reply>()
        // delivered is false when no handler took the call, and the check below turns that into an
        // exception.
        val delivered = messenger.send("flutter_mpv_player", MethodCall(method, arguments), object : MethodChannel.Result {
            // Each result also records which thread it came on. A reply from any thread other than
            // the main one becomes a NOT_PLATFORM_THREAD error instead of the result.
            override fun success(result: Any?) { replies.add(onPlatformThread(Reply("success", result))) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                replies.add(onPlatformThread(Reply("error", code = errorCode, message = errorMessage)))
            }
            override fun notImplemented() { replies.add(onPlatformThread(Reply("notImplemented"))) }
        })
        check(delivered) { "no handler on the channel" }
        val deadline = System.currentTimeMillis() + timeoutMs
        // A handler that replies at once has already queued its reply, so no looper time passes
        // for it.
        var reply = replies.poll()
        while (reply == null && System.currentTimeMillis() < deadline) {
            // Advances the main looper clock by 10 ms so posted and delayed work runs. The poll
            // then waits up to 10 ms of real time for a reply from another thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            reply = replies.poll(10, TimeUnit.MILLISECONDS)
        }
        // Runs what the reply left due on the looper, so the next call starts from an idle queue.
        shadowOf(Looper.getMainLooper()).idle()
        // A timeout comes back as an error reply and is not thrown, so the remaining calls still
        // run.
        return reply ?: Reply("error", code = "NO_REPLY", message = "no reply in $timeoutMs ms")
    }

    /** The engine takes replies on the platform (main) thread only; others come back as an error. */
    private fun onPlatformThread(reply: Reply) =
        if (Looper.myLooper() == Looper.getMainLooper()) reply else Reply("error", code = "NOT_PLATFORM_THREAD")

    /** Lets [seconds] of real time pass while the main looper runs, so playback moves. */
    fun pass(seconds: Double) {
        // For example, 1.5 s sets the end 1_500_000_000 ns ahead.
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        var last = System.nanoTime()
        while (System.nanoTime() < end) {
            Thread.sleep(5)
            val now = System.nanoTime()
            // The looper clock moves by exactly the real time that passed, so delayed posts such
            // as a 33 ms frame fire at their real rate.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
        }
    }

    fun detach() = plugin.onDetachedFromEngine(binding)

    companion object {
        /** JSON to the values Flutter's standard codec delivers: Int, Long, Double, Map, List. */
        fun toValue(json: Any?): Any? = when (json) {
            // org.json stores a JSON null as JSONObject.NULL, which becomes Kotlin null here.
            JSONObject.NULL, null -> null
            is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }
            is JSONArray -> (0 until json.length()).map { toValue(json.get(it)) }
            is Long -> if (json in Int.MIN_VALUE..Int.MAX_VALUE) json.toInt() else json
            else -> json
        }
    }
}
