// Stand-in for the native NativeAVVideo engine (a JNI video decoder and renderer that draws into the
// given Surface), which cannot run here. It reads the file's MP4 header (duration from mvhd, size and
// rotation from the video track's tkhd) and keeps the playback clock: the position advances with
// real time times the playback speed while started and not paused. No frames are decoded or drawn.
package com.example.flutter_mpv_player.mpv

import android.util.Size
import android.view.Surface
import java.io.File
import java.io.RandomAccessFile

class NativeAVVideo(
    private val engineStartTime: Long,
    private val path: String,
    private val surface: Surface
) {
    private var header: Mp4Header? = null
    private var started = false
    private var paused = false
    private var speed = 1.0
    private var volume = 100
    private var muted = false
    private val clock = PlaybackClock()

    /** 0 when the file can be read and its MP4 header parsed, negative otherwise. */
    @Synchronized
    fun open(): Int {
        val file = File(path)
        if (!file.isFile || !file.canRead()) return -1
        header = try {
            Mp4Header.parse(file)
        } catch (e: Exception) {
            null
        } ?: return -2
        clock.reset(0L)
        return 0
    }

    @Synchronized
    fun getVideoSize(): Size = header?.let { Size(it.width, it.height) } ?: Size(0, 0)

    @Synchronized
    fun getRotation(): Int = header?.rotation ?: 0

    @Synchronized
    fun start(): Int {
        if (header == null) return -1
        started = true
        paused = false
        clock.run(speed, limitUs())
        return 0
    }

    @Synchronized
    fun resume() {
        if (header == null) return
        started = true
        paused = false
        clock.run(speed, limitUs())
    }

    @Synchronized
    fun pause() {
        paused = true
        clock.hold(limitUs())
    }

    @Synchronized
    fun isPaused(): Boolean = !started || paused

    @Synchronized
    fun stop() {
        started = false
        paused = false
        clock.reset(0L)
    }

    @Synchronized
    fun close() {
        stop()
        header = null
    }

    @Synchronized
    fun destroy() {
        close()
    }

    /** Moves to timeline time [us] microseconds, media time times the speed as MpvPlayer gives it. */
    @Synchronized
    fun requestSeek(us: Long) {
        clock.reset((us / speed).toLong().coerceIn(0L, limitUs()))
        if (started && !paused) clock.run(speed, limitUs())
    }

    /** The current position in microseconds. */
    @Synchronized
    fun getPts(): Long = clock.positionUs(limitUs())

    @Synchronized
    fun setPlaybackSpeed(speed: Double) {
        val running = started && !paused
        clock.hold(limitUs())
        this.speed = speed
        if (running) clock.run(speed, limitUs())
    }

    @Synchronized
    fun setVolume(volume: Int) {
        this.volume = volume.coerceIn(0, 100)
    }

    @Synchronized
    fun setMute(mute: Boolean) {
        muted = mute
    }

    private fun limitUs(): Long = header?.durationUs ?: 0L
}

/**
 * A position in microseconds that, while running, advances with real time (System.nanoTime) times
 * a speed, never past the limit it is given.
 */
internal class PlaybackClock {
    private var baseUs = 0L
    private var baseNanos = 0L
    private var speed = 0.0

    fun reset(positionUs: Long) {
        baseUs = positionUs
        baseNanos = System.nanoTime()
        speed = 0.0
    }

    fun run(speed: Double, limitUs: Long) {
        reset(positionUs(limitUs))
        this.speed = speed
    }

    fun hold(limitUs: Long) = reset(positionUs(limitUs))

    fun positionUs(limitUs: Long): Long {
        val elapsedUs = (System.nanoTime() - baseNanos) / 1000.0 * speed
        return (baseUs + elapsedUs.toLong()).coerceIn(0L, maxOf(limitUs, 0L))
    }
}

/**
 * What the stand-ins read from an MP4 (ISO BMFF) header: duration from moov/mvhd, and width, height
 * and rotation from the tkhd of the first track that has a picture size.
 */
internal class Mp4Header(val durationUs: Long, val width: Int, val height: Int, val rotation: Int) {
    companion object {
        fun parse(file: File): Mp4Header? = RandomAccessFile(file, "r").use { f ->
            val moov = findBox(f, 0L, f.length(), "moov") ?: return null
            val mvhd = findBox(f, moov.first, moov.second, "mvhd") ?: return null
            f.seek(mvhd.first)
            val version = f.readInt() ushr 24
            if (version == 1) f.skipBytes(16) else f.skipBytes(8)
            val timescale = f.readInt().toLong() and 0xFFFFFFFFL
            val duration = if (version == 1) f.readLong() else f.readInt().toLong() and 0xFFFFFFFFL
            if (timescale <= 0L) return null
            val durationUs = (duration.toDouble() / timescale * 1_000_000).toLong()

            var pos = moov.first
            while (true) {
                val trak = findBox(f, pos, moov.second, "trak") ?: break
                pos = trak.second
                val tkhd = findBox(f, trak.first, trak.second, "tkhd") ?: continue
                f.seek(tkhd.first)
                val tv = f.readInt() ushr 24
                // times, track id, reserved, duration; then reserved(8), layer, group, volume, reserved
                f.skipBytes(if (tv == 1) 32 else 20)
                f.skipBytes(16)
                val matrix = IntArray(9) { f.readInt() }
                val width = f.readInt() ushr 16
                val height = f.readInt() ushr 16
                if (width == 0 || height == 0) continue
                // The matrix's a and b (16.16 fixed point) give the angle the picture is turned by.
                val degrees = Math.toDegrees(Math.atan2(matrix[1].toDouble(), matrix[0].toDouble()))
                val rotation = ((Math.round(degrees).toInt() % 360) + 360) % 360
                return Mp4Header(durationUs, width, height, rotation)
            }
            Mp4Header(durationUs, 0, 0, 0)
        }

        /** Content start and end of the first box [type] between [start] and [end], or null. */
        private fun findBox(f: RandomAccessFile, start: Long, end: Long, type: String): Pair<Long, Long>? {
            var pos = start
            while (pos + 8 <= end) {
                f.seek(pos)
                var size = f.readInt().toLong() and 0xFFFFFFFFL
                val bytes = ByteArray(4)
                f.readFully(bytes)
                var headerSize = 8L
                if (size == 1L) {
                    size = f.readLong()
                    headerSize = 16L
                } else if (size == 0L) {
                    size = end - pos
                }
                if (size < headerSize || pos + size > end) return null
                if (String(bytes, Charsets.ISO_8859_1) == type) return Pair(pos + headerSize, pos + size)
                pos += size
            }
            return null
        }
    }
}
