package com.example.flutter_mpv_player.track

import io.flutter.view.TextureRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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

    /** Two 2 s clips, a then b, on the compositor. */
    private fun clips() = SegmentPlayerManager(RuntimeEnvironment.getApplication(), TextureRegistry()).apply {
        setVideoCompositor(trackManager.videoCompositor)
        assertTrue(addSegment("a", "example/media/clip_a.mp4", 2.0))
        assertTrue(addSegment("b", "example/media/clip_b.mp4", 2.0))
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
    fun mainTrackSeekWithTrimPastUnknownLength() {
        val compositor = trackManager.videoCompositor!!
        // The file length is not known (0) and one second is trimmed from the start.
        val track = TrackFactory.createMainVideoTrack("m", "example/media/clip_a.mp4", duration = 0.0, trimStart = 1.0)
        assertEquals(true, track.initialize(compositor))
        track.seekTo(0.5, compositor)
        assertEquals(1.0, compositor.getLayerMpvPlayer("m")!!.getCurrentPosition()!!, 0.01)
    }
}
