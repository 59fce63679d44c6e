/*
 * Runs the exportVideo job over a timeline of two 2 s clips at 320 by 240, 10 fps and a 500000
 * bitrate. Before each test a fresh host gets a manager and both clips, and a TemporaryFolder
 * supplies output paths. The reply's value is a map whose success flag reports the export result:
 * a path that cannot be written still gives a successful reply, with success false.
 */
package com.example.flutter_mpv_player.export

import com.example.flutter_mpv_player.example.PluginHost
import com.example.flutter_mpv_player.example.PluginHost.Reply
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The export job through the "flutter_mpv_player" channel, on a two-clip timeline of 4 s. */
@RunWith(RobolectricTestRunner::class)
class ExportVideoTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var host: PluginHost

    @Before
    fun timeline() {
        host = PluginHost()
        assertEquals("success", host.call("createVideoTrackManager").kind)
        for ((id, clip) in listOf("a" to "clip_a", "b" to "clip_b")) {
            assertEquals(Reply("success", true), host.call("addMainVideo", mapOf("trackId" to id,
                "trackType" to "video_main", "filePath" to "example/media/$clip.mp4", "duration" to 2.0)))
        }
    }

    @After
    fun detach() = host.detach()

    /**
     * path may be null so that the missing-argument case can be tested.
     */
    private fun export(path: String?) = host.call("exportVideo", mapOf("outputPath" to path,
        "width" to 320, "height" to 240, "fps" to 10, "bitrate" to 500_000))

    @Test
    fun exportWritesOneSamplePerFrame() {
        val output = File(folder.root, "timeline.mp4").path
        assertEquals(Reply("success", mapOf("success" to true, "path" to output)), export(output))
        // Robolectric's MediaMuxer writes the samples one after another; each sample of the encoder
        // stand-in holds its frame's presentation time in microseconds.
        val data = ByteBuffer.wrap(File(output).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The whole file is read as 8-byte little-endian longs, one per frame.
        val frameTimesUs = List(data.remaining() / Long.SIZE_BYTES) { data.long }
        // 4 s at 10 fps is 40 frames, stamped at 0, 100000, and so on up to 3900000 µs.
        assertEquals((0 until 40).map { it * 100_000L }, frameTimesUs)
    }

    @Test
    fun badRequestsFail() {
        // A null outputPath is refused with INVALID_ARGUMENT instead of being reported through the
        // success flag.
        assertEquals("INVALID_ARGUMENT", export(null).code)
        val unwritable = File(folder.root, "missing/timeline.mp4").path
        // The folder "missing" is never created, so writing fails, yet the reply still succeeds
        // with success false and the requested path.
        assertEquals(Reply("success", mapOf("success" to false, "path" to unwritable)), export(unwritable))
        // The failed export left the editor working: a later one succeeds.
        val output = File(folder.root, "timeline.mp4").path
        assertEquals(mapOf("success" to true, "path" to output), export(output).value)
    }
}
