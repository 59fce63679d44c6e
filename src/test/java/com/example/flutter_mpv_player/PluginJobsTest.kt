/*
 * Exercises each plugin job by name through a PluginHost: call sends a method with arguments and
 * returns a Reply holding kind, value, code and message, and pass advances playback by a number of
 * seconds. Every test gets a fresh host from attach and detaches it afterwards, and most start
 * with createVideoTrackManager, because jobs called before it fail with TRACK_MANAGER_NOT_FOUND.
 * The helpers ok, create, addClips and status wrap calls that must succeed. Where a reply cannot
 * show an effect, awaitLog and direct ShadowLog reads check the lines the code logs under its own
 * tags.
 */
package com.example.flutter_mpv_player

import com.example.flutter_mpv_player.example.PluginHost
import com.example.flutter_mpv_player.example.PluginHost.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** One test per job, each through the "flutter_mpv_player" channel as the engine calls it. */
@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    private lateinit var host: PluginHost

    /**
     * Fragment shader that copies the u_texture sample at v_texCoord unchanged; the filter and
     * transition tests pass it as their fragmentShader.
     */
    private val shader = "precision mediump float; varying vec2 v_texCoord; uniform sampler2D u_texture;" +
        " void main() { gl_FragColor = texture2D(u_texture, v_texCoord); }"

    @Before
    fun attach() {
        host = PluginHost()
    }

    @After
    fun detach() = host.detach()

    /**
     * Fails unless the reply's kind is "success", putting the method and the whole reply in the
     * message, and returns the reply's value for the caller to cast.
     */
    private fun ok(method: String, arguments: Map<String, Any?>? = null): Any? {
        val reply = host.call(method, arguments)
        assertEquals("$method: $reply", "success", reply.kind)
        return reply.value
    }

    /**
     * Reads textureId from the map that createVideoTrackManager replies with;
     * createAndDisposeEditor shows that a second call returns the same id.
     */
    private fun create() = (ok("createVideoTrackManager") as Map<*, *>)["textureId"]

    /**
     * Appends two 2 s main-track clips, a then b, so the timeline is 4 s long; each add must reply
     * true.
     */
    private fun addClips() {
        assertEquals(true, ok("addMainVideo", mapOf("trackId" to "a", "trackType" to "video_main",
            "filePath" to "example/media/clip_a.mp4", "duration" to 2.0)))
        assertEquals(true, ok("addMainVideo", mapOf("trackId" to "b", "trackType" to "video_main",
            "filePath" to "example/media/clip_b.mp4", "duration" to 2.0)))
    }

    /**
     * Reply map of getCurrentStatus, read here for totalDuration and isPlaying.
     */
    private fun status() = ok("getCurrentStatus") as Map<*, *>

    /** Lets playback run, up to 5 s, until [tag] has logged [times] lines for which [matches] holds. */
    private fun awaitLog(tag: String, times: Int = 1, matches: (String) -> Boolean) {
        // A lambda, so each call re-reads the log and sees lines logged during the pass before it.
        val count = { ShadowLog.getLogsForTag(tag).count { matches(it.msg) } }
        // At most 50 steps of 0.1 s, which is 5 s of playback, and no further steps once enough
        // matching lines are logged.
        for (i in 0 until 50) if (count() < times) host.pass(0.1)
        // Checked once more after the loop so that a shortfall fails with the count that was
        // reached.
        assertTrue("$tag logged ${count()} of $times", count() >= times)
    }

    @Test
    fun createAndDisposeEditor() {
        // With no manager yet, a job that needs one fails with this exact code and message.
        assertEquals(Reply("error", code = "TRACK_MANAGER_NOT_FOUND", message = "Video track manager not initialized"),
            host.call("playVideoTracks"))
        // removeVideoTrack without a manager replies INVALID_ARGUMENT rather than
        // TRACK_MANAGER_NOT_FOUND, even though a trackId is given.
        assertEquals("INVALID_ARGUMENT", host.call("removeVideoTrack", mapOf("trackId" to "a")).code)
        // A method name the plugin does not handle replies notImplemented, not an error.
        assertEquals("notImplemented", host.call("noSuchMethod").kind)
        val textureId = create()
        assertTrue(textureId is Long)
        assertEquals(textureId, create())
        // Dispose succeeds with a null value, after which jobs fail again as they did before
        // create.
        assertEquals(null, ok("disposeVideoTrackManager"))
        assertEquals("TRACK_MANAGER_NOT_FOUND", host.call("getCurrentStatus").code)
    }

    @Test
    fun mainTrackClips() {
        create()
        addClips()
        // Two clips of 2.0 s each: 4.0 s in total.
        assertEquals(4.0, status()["totalDuration"] as Double, 0.01)
        assertEquals(true, ok("setVideoTrackProperties", mapOf("trackId" to "a", "alpha" to 0.5, "x" to 100.0)))
        // A new file is loaded once: the segment keeps its new path.
        repeat(2) { ok("setVideoTrackProperties", mapOf("trackId" to "a", "filePath" to "example/media/clip_b.mp4")) }
        // Two identical requests give exactly one "File path changed" line under
        // MpvVideoTrackManager, because the second finds the path already set.
        assertEquals(1, ShadowLog.getLogsForTag("MpvVideoTrackManager").count { "File path changed" in it.msg })
        assertEquals(true, ok("setVideoTrackProperties", mapOf("trackId" to "a", "audioEnabled" to false)))
        // Turning audioEnabled off reaches the segment's own player, which logs the mute under the
        // MpvPlayer tag.
        assertTrue(ShadowLog.getLogsForTag("MpvPlayer").any { it.msg == "Set native mute = true" })
        assertEquals(true, ok("removeVideoTrack", mapOf("trackId" to "b")))
        // With b removed only a's 2.0 s remain.
        assertEquals(2.0, status()["totalDuration"] as Double, 0.01)
    }

    @Test
    fun pictureInPicture() {
        create()
        addClips()
        // Overlay clip placed 1 s into the timeline in a 160 by 120 box at (100, 100).
        assertEquals(true, ok("addPipVideoTrack", mapOf("trackId" to "pip", "trackType" to "video_overlay",
            "filePath" to "example/media/clip_b.mp4", "duration" to 2.0, "startTime" to 1.0,
            "x" to 100.0, "y" to 100.0, "width" to 160.0, "height" to 120.0)))
        assertEquals(true, ok("setVideoTrackProperties", mapOf("trackId" to "pip", "alpha" to 0.5, "x" to 200.0)))
        assertEquals(true, ok("removeVideoTrack", mapOf("trackId" to "pip")))
        // Removing an id that is already gone still succeeds as a job, with the value false; the
        // audio, text, sticker, filter and transition tests check the same rule.
        assertEquals(false, ok("removeVideoTrack", mapOf("trackId" to "pip")))
    }

    @Test
    fun audio() {
        create()
        assertEquals(true, ok("addAudioTrack", mapOf("trackId" to "music", "filePath" to "example/media/audio.m4a",
            "duration" to 2.0, "volume" to 0.5)))
        assertEquals(true, ok("setAudioTrackProperties", mapOf("trackId" to "music", "volume" to 0.8, "muted" to true)))
        assertEquals(true, ok("removeAudioTrack", mapOf("trackId" to "music")))
        assertEquals(false, ok("removeAudioTrack", mapOf("trackId" to "music")))
    }

    @Test
    fun text() {
        create()
        // 0xFFFF0000 is larger than Int.MAX_VALUE, so the colour is passed as a Long here.
        assertEquals(true, ok("addTextTrack", mapOf("trackId" to "t", "text" to "Hello", "duration" to 2.0,
            "fontColor" to 0xFFFF0000L)))
        // A colour that fits in 32 bits comes as an Int.
        assertEquals(true, ok("setTextTrackProperties", mapOf("trackId" to "t", "text" to "Bye", "fontSize" to 30.0,
            "fontColor" to 0x40FF0000)))
        assertEquals(true, ok("removeTextTrack", mapOf("trackId" to "t")))
        assertEquals(false, ok("removeTextTrack", mapOf("trackId" to "t")))
    }

    @Test
    fun stickers() {
        create()
        // Each kind is added, changed and removed in turn; for the emoji, resourcePath holds the
        // emoji itself, and the assertion message names the type.
        for ((id, path, type) in listOf(Triple("img", "example/media/sticker.png", "image"),
                Triple("gif", "example/media/sticker.gif", "image"), Triple("emoji", "😀", "emoji"))) {
            assertEquals(type, true, ok("addStickerTrack", mapOf("trackId" to id, "resourcePath" to path,
                "stickerType" to type, "duration" to 2.0)))
            assertEquals(true, ok("setStickerTrackProperties", mapOf("trackId" to id, "x" to 0.25, "alpha" to 0.5,
                "borderColor" to 0x40FF0000)))
            assertEquals(true, ok("removeStickerTrack", mapOf("trackId" to id)))
        }
        // img was already removed in the loop, so this removal replies false.
        assertEquals(false, ok("removeStickerTrack", mapOf("trackId" to "img")))
    }

    @Test
    fun filters() {
        create()
        addClips()
        // Filter with an initial intensity of 0.7 and one named shader parameter.
        assertEquals(true, ok("addCustomFilterTrack", mapOf("trackId" to "f", "fragmentShader" to shader,
            "duration" to 2.0, "intensity" to 0.7, "params" to mapOf("strength" to 0.5))))
        assertEquals(true, ok("setFilterTrackProperties", mapOf("trackId" to "f", "intensity" to 0.3)))
        // Frames during playback keep the chosen intensity.
        ok("playVideoTracks")
        // At least two frames logged by VideoCompositorManager carry intensity 0.3, the value set
        // after the add rather than the initial 0.7.
        awaitLog("VideoCompositorManager", 2) { it.endsWith("track=f, intensity=0.3") }
        assertEquals(true, ok("removeFilterTrack", mapOf("trackId" to "f")))
        assertEquals(false, ok("removeFilterTrack", mapOf("trackId" to "f")))
    }

    @Test
    fun transitions() {
        create()
        addClips()
        // Transition from clip a to clip b that starts at 1.5 s and lasts 1.0 s, spanning the cut
        // at 2.0 s; both frame lists reuse sticker.png.
        val transition = mapOf("trackId" to "x", "fragmentShader" to shader,
            "startTime" to 1.5, "duration" to 1.0, "fromTrackId" to "a", "toTrackId" to "b", "easing" to "easeInOut",
            "fromTrackFramePaths" to listOf("example/media/sticker.png"), "toTrackFramePaths" to listOf("example/media/sticker.png"))
        assertEquals(true, ok("addCustomTransitionTrack", transition))
        assertEquals(true, ok("setTransitionTrackProperties", mapOf("trackId" to "x", "intensity" to 0.5)))
        // 2.0 s lies inside the 1.5 s to 2.5 s window, so the transition is drawn.
        ok("seekVideoTracks", mapOf("position" to 2.0))
        awaitLog("TransitionTrackManager") { it.endsWith("x render result: true") }
        assertEquals(true, ok("removeTransitionTrack", mapOf("trackId" to "x")))
        assertEquals(false, ok("removeTransitionTrack", mapOf("trackId" to "x")))
        // Its frame textures went with it: added again, it loads them anew.
        assertEquals(true, ok("addCustomTransitionTrack", transition))
        // 2.1 s is also inside the window; the count in awaitLog covers the whole test's log,
        // including lines logged after the first add.
        ok("seekVideoTracks", mapOf("position" to 2.1))
        awaitLog("TransitionTrackManager", 2) { "Loading frame texture" in it }
    }

    @Test
    fun playback() {
        create()
        addClips()
        ok("playVideoTracks")
        // 0.6 s of playback; the check below asks only for more than 0.2 s, which leaves room for
        // start-up delay.
        host.pass(0.6)
        assertEquals(true, status()["isPlaying"])
        val playing = ok("getCurrentPosition") as Double
        assertTrue("position $playing", playing > 0.2)
        ok("pauseVideoTracks")
        val paused = ok("getCurrentPosition") as Double
        host.pass(0.3)
        // While paused, 0.3 s of passing time may move the position by no more than 0.05 s.
        assertEquals(paused, ok("getCurrentPosition") as Double, 0.05)
        ok("seekVideoTracks", mapOf("position" to 2.5))
        host.pass(0.5)
        // 2.5 s lies in clip b, which covers 2.0 s to 4.0 s.
        assertEquals(2.5, ok("getCurrentPosition") as Double, 0.1)
        // Seeking back to the same position after playing on jumps back there.
        ok("playVideoTracks")
        host.pass(0.4)
        ok("pauseVideoTracks")
        // The same target as the earlier seek, made after playback has moved past it.
        ok("seekVideoTracks", mapOf("position" to 2.5))
        host.pass(0.5)
        assertEquals(2.5, ok("getCurrentPosition") as Double, 0.1)
        ok("stopVideoTracks")
        assertEquals(false, status()["isPlaying"])
        // seekVideoTracks with no position argument replies INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", host.call("seekVideoTracks").code)
    }

    @Test
    fun output() {
        create()
        assertEquals(true, ok("setOutputSize", mapOf("width" to 640, "height" to 360)))
        // fitMode is optional: the first call leaves it out, this one asks for "stretch".
        assertEquals(true, ok("setOutputSize", mapOf("width" to 320, "height" to 240, "fitMode" to "stretch")))
        assertEquals(true, ok("setBackgroundColor", mapOf("red" to 255, "green" to 0, "blue" to 0)))
        // Red alone is rejected: green and blue are required as well.
        assertEquals("INVALID_ARGUMENT", host.call("setBackgroundColor", mapOf("red" to 1)).code)
    }
}
