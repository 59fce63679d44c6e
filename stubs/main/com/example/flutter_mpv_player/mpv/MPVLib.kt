// Stand-in for MPVLib, the JNI binding of libmpv (the mpv player's decoder and renderer), which
// cannot run here. Each create() gives an instance handle with its own options/properties. loadfile
// reads the file's MP4 header (duration, dwidth, dheight, rotation); time-pos advances with real
// time times "speed" while "pause" is off. No frames are decoded or drawn into the attached surface.
package com.example.flutter_mpv_player.mpv

import android.content.Context
import android.view.Surface
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

object MPVLib {
    interface InstanceAwareObserver {
        fun eventProperty(mpvPtr: Long, property: String)
        fun eventProperty(mpvPtr: Long, property: String, value: Long)
        fun eventProperty(mpvPtr: Long, property: String, value: Boolean)
        fun eventProperty(mpvPtr: Long, property: String, value: String)
        fun eventProperty(mpvPtr: Long, property: String, value: Double)
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Double)
        fun event(eventId: Int)
        fun event(mpvPtr: Long, eventId: Int)
        fun eventCommandReply(mpvPtr: Long, replyId: Long, errorCode: Int)
    }

    /** The event sent when a file has been loaded (its video size is known). */
    private const val EVENT_FILE_LOADED = 8

    private class Instance {
        val options = HashMap<String, String>()
        var surface: Surface? = null
        var header: Mp4Header? = null
        val clock = PlaybackClock()
    }

    private val instances = HashMap<Long, Instance>()
    private val nextHandle = AtomicLong(1L)
    private val nextReply = AtomicLong(1L)
    private val observers = CopyOnWriteArrayList<InstanceAwareObserver>()
    // Events are delivered on their own thread, as an engine's event loop would.
    private val events = Executors.newSingleThreadExecutor { r -> Thread(r, "mpv-events").apply { isDaemon = true } }

    @Synchronized
    fun create(context: Context): Long {
        val handle = nextHandle.getAndIncrement()
        instances[handle] = Instance()
        return handle
    }

    @Synchronized
    fun setOptionString(mpvPtr: Long, name: String, value: String): Int {
        val inst = instances[mpvPtr] ?: return -1
        inst.options[name] = value
        return 0
    }

    @Synchronized
    fun init(mpvPtr: Long) {
        instances[mpvPtr] ?: throw IllegalStateException("No mpv instance $mpvPtr")
    }

    fun addObserver(observer: InstanceAwareObserver) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: InstanceAwareObserver) {
        observers.remove(observer)
    }

    @Synchronized
    fun attachSurface(mpvPtr: Long, surface: Surface) {
        instances[mpvPtr]?.surface = surface
    }

    @Synchronized
    fun detachSurface(mpvPtr: Long) {
        instances[mpvPtr]?.surface = null
    }

    @Synchronized
    fun destroy(mpvPtr: Long) {
        instances.remove(mpvPtr)
    }

    /** Runs a command; throws when it fails. */
    fun command(mpvPtr: Long, cmd: Array<String>) {
        val error = run(mpvPtr, cmd)
        if (error != 0) throw IllegalStateException("mpv command ${cmd.joinToString(" ")} failed: $error")
    }

    /** Runs a command and answers it through eventCommandReply with the returned reply id. */
    fun commandAsync(mpvPtr: Long, cmd: Array<String>): Long {
        val replyId = nextReply.getAndIncrement()
        val error = run(mpvPtr, cmd)
        events.execute { observers.forEach { it.eventCommandReply(mpvPtr, replyId, error) } }
        return replyId
    }

    @Synchronized
    private fun run(mpvPtr: Long, cmd: Array<String>): Int {
        val inst = instances[mpvPtr] ?: return -1
        // Only loadfile, seek and stop are handled in this stub; any other command returns -12 and
        // makes command throw, while libmpv accepts many more commands.
        when (cmd.firstOrNull()) {
            "loadfile" -> {
                val file = File(cmd.getOrNull(1) ?: return -4)
                val header = try {
                    // Only an MP4 header is read here; a file without a parsable moov box fails
                    // with -13, whereas mpv opens many other containers.
                    if (file.isFile) Mp4Header.parse(file) else null
                } catch (e: Exception) {
                    null
                } ?: return -13
                inst.header = header
                inst.clock.reset(0L)
                if (!paused(inst)) inst.clock.run(speed(inst), header.durationUs)
                events.execute { observers.forEach { it.event(mpvPtr, EVENT_FILE_LOADED) } }
            }
            "seek" -> {
                val header = inst.header ?: return -12
                // The seek target is taken as an absolute time in this stub; mpv's seek command is
                // relative by default.
                val seconds = cmd.getOrNull(1)?.toDoubleOrNull() ?: return -4
                val target = (seconds * 1_000_000).toLong()
                inst.clock.reset(target.coerceIn(0L, header.durationUs))
                if (!paused(inst)) inst.clock.run(speed(inst), header.durationUs)
            }
            "stop" -> {
                inst.header = null
                inst.clock.reset(0L)
            }
            else -> return -12
        }
        return 0
    }

    @Synchronized
    fun getPropertyBoolean(mpvPtr: Long, name: String): Boolean? =
        when (getPropertyString(mpvPtr, name)) {
            "yes" -> true
            "no" -> false
            else -> null
        }

    @Synchronized
    fun getPropertyDouble(mpvPtr: Long, name: String): Double? = getPropertyString(mpvPtr, name)?.toDoubleOrNull()

    @Synchronized
    fun getPropertyLong(mpvPtr: Long, name: String): Long? =
        getPropertyString(mpvPtr, name)?.toDoubleOrNull()?.toLong()

    @Synchronized
    fun getPropertyString(mpvPtr: Long, name: String): String? {
        val inst = instances[mpvPtr] ?: return null
        val header = inst.header
        return when (name) {
            "time-pos" -> header?.let { (inst.clock.positionUs(it.durationUs) / 1_000_000.0).toString() }
            "duration" -> header?.let { (it.durationUs / 1_000_000.0).toString() }
            "dwidth" -> header?.takeIf { it.width > 0 }?.width?.toString()
            "dheight" -> header?.takeIf { it.height > 0 }?.height?.toString()
            "video-params/rotate" -> header?.takeIf { it.width > 0 }?.rotation?.toString()
            "pause" -> if (paused(inst)) "yes" else "no"
            "speed" -> speed(inst).toString()
            else -> inst.options[name]
        }
    }

    @Synchronized
    fun setPropertyBoolean(mpvPtr: Long, name: String, value: Boolean) {
        setPropertyString(mpvPtr, name, if (value) "yes" else "no")
    }

    @Synchronized
    fun setPropertyDouble(mpvPtr: Long, name: String, value: Double) {
        setPropertyString(mpvPtr, name, value.toString())
    }

    @Synchronized
    fun setPropertyString(mpvPtr: Long, name: String, value: String) {
        val inst = instances[mpvPtr] ?: throw IllegalStateException("No mpv instance $mpvPtr")
        val limit = inst.header?.durationUs ?: 0L
        // The clock is re-based before pause or speed change, so time already played is kept.
        if (name == "pause" || name == "speed") inst.clock.hold(limit)
        inst.options[name] = value
        if (inst.header != null && !paused(inst)) inst.clock.run(speed(inst), limit)
    }

    private fun paused(inst: Instance): Boolean = inst.options["pause"] == "yes"

    private fun speed(inst: Instance): Double = inst.options["speed"]?.toDoubleOrNull() ?: 1.0
}
