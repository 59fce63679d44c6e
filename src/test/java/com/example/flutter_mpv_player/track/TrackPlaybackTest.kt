package com.example.flutter_mpv_player.track

import android.os.Looper
import com.example.flutter_mpv_player.manager.MpvVideoTrackManager
import io.flutter.view.TextureRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Where playback lands on the players' files and on the timeline: seeks, trims, speeds and clip changes. */
@RunWith(RobolectricTestRunner::class)
class TrackPlaybackTest {
    private val trackManager = TrackManager(RuntimeEnvironment.getApplication(), TextureRegistry())

    @Before
    fun setUp() {
        assertNotNull(trackManager.initialize(320, 240))
    }

    @After
    fun tearDown() = trackManager.dispose()

    /** Two 2 s clips, a (at [speedA]) then b, on the compositor. */
    private fun clips(speedA: Float = 1.0f) = SegmentPlayerManager(RuntimeEnvironment.getApplication(), TextureRegistry()).apply {
        setVideoCompositor(trackManager.videoCompositor)
        assertTrue(addSegment("a", "example/media/clip_a.mp4", 2.0, playbackSpeed = speedA))
        assertTrue(addSegment("b", "example/media/clip_b.mp4", 2.0))
    }

    @Test
    fun clipSpeedScalesSeekAndTimelinePosition() {
        val clips = clips(speedA = 2.0f)
        // Half a second of timeline at speed 2.0 is one second into the file.
        assertTrue(clips.seekTo(0.5))
        assertEquals(1.0, clips.getSegmentPlayer("a")!!.getCurrentPosition()!!, 0.01)
        // One position update while playing maps the file position back onto the timeline.
        assertTrue(clips.play())
        assertTrue(clips.initialize())
        // Robolectric's main looper runs posted work only when it is idled; this lets the position
        // update run.
        shadowOf(Looper.getMainLooper()).idle()
        // File position / 2 = timeline position. The 0.1 tolerance allows for the player clock
        // moving on with real time between the two reads.
        assertEquals(clips.getSegmentPlayer("a")!!.getCurrentPosition()!! / 2, clips.getCurrentPosition(), 0.1)
    }

    @Test
    fun trimAndSpeedMoveLaterClips() {
        val clips = clips()
        // Clip a keeps 2.0 - 0.5 - 0.5 = 1.0 s, so b starts at 1.0 and the total is 1.0 + 2.0 =
        // 3.0.
        assertTrue(clips.updateSegmentTrim("a", 0.5, 0.5))
        assertEquals(1.0, clips.getSegment("b")!!.startTimeInTimeline, 1e-9)
        assertEquals(3.0, clips.getTotalDuration(), 1e-9)
        // At speed 2 the 1.0 s left of a takes 0.5 s of timeline, so b starts at 0.5 and the total
        // is 0.5 + 2.0 = 2.5.
        assertTrue(clips.setSegmentSpeed("a", 2.0f))
        assertEquals(0.5, clips.getSegment("b")!!.startTimeInTimeline, 1e-9)
        assertEquals(2.5, clips.getTotalDuration(), 1e-9)
    }

    @Test
    fun removingPlayingClipPlaysTheNext() {
        val clips = clips()
        assertTrue(clips.play())
        assertTrue(clips.removeSegment("a"))
        assertTrue(clips.getSegment("b")!!.visible)
        assertEquals(true, clips.getSegmentPlayer("b")!!.isPlaying())
    }

    @Test
    fun playbackEndsWithTheTimeline() {
        // This test builds its own manager and disposes it at the end, apart from the trackManager
        // field.
        val editor = MpvVideoTrackManager(RuntimeEnvironment.getApplication(), TextureRegistry())
        assertNotNull(editor.initialize())
        assertTrue(editor.addMainVideo("a", "video_main", "example/media/clip_a.mp4", 0.5))
        editor.play()
        // The loop runs two seconds of real time, four times the 0.5 s timeline. It sleeps 10 ms
        // steps so the nanoTime-based player clocks move, then idles the looper so posted updates
        // run.
        val end = System.nanoTime() + 2_000_000_000L
        while (System.nanoTime() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        // Both the main track and the other tracks have stopped at the end of the 0.5 s timeline.
        assertFalse(editor.isPlaying())
        editor.dispose()
    }

    @Test
    fun mainTrackSeekWithTrimPastUnknownLength() {
        val compositor = trackManager.videoCompositor!!
        // The file length is not known (0) and one second is trimmed from the start.
        val track = TrackFactory.createMainVideoTrack("m", "example/media/clip_a.mp4", duration = 0.0, trimStart = 1.0)
        assertEquals(true, track.initialize(compositor))
        track.seekTo(0.5, compositor)
        // The player ends 1.0 s into the file, although the length given was 0.
        assertEquals(1.0, compositor.getLayerMpvPlayer("m")!!.getCurrentPosition()!!, 0.01)
    }
}
