package com.example.flutter_mpv_player.example

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The example start: reads a calls file (a JSON array of {"method", "arguments"} or {"wait": s})
 * named by the system property "calls", sends each call through the plugin and prints one line per
 * reply. Started by example/run; surefire's default name patterns do not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // Without the calls property the relative path example/calls.json is used, so it resolves
        // against the working directory the run starts in.
        val calls = JSONArray(File(System.getProperty("calls") ?: "example/calls.json").readText())
        val host = PluginHost()
        for (i in 0 until calls.length()) {
            val entry = calls.getJSONObject(i)
            if (entry.has("wait")) {
                // A wait entry sends no call and prints nothing. It only lets real time pass with
                // the main looper running.
                host.pass(entry.getDouble("wait"))
                continue
            }
            val method = entry.getString("method")
            @Suppress("UNCHECKED_CAST")
            val arguments = PluginHost.toValue(entry.opt("arguments")) as Map<String, Any?>?
            val reply = host.call(method, arguments)
            // A call that gets no reply in time prints as an error with code NO_REPLY.
            println(when (reply.kind) {
                "success" -> "$method ${reply.value}"
                "error" -> "$method error ${reply.code} ${reply.message}"
                else -> "$method notImplemented"
            })
        }
        host.detach()
    }
}
