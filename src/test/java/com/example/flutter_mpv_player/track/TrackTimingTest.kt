/*
 * Checks when each track kind reports itself active through shouldBeActiveAtTime or
 * isActiveAtTime, how an audio trim sets the duration, and that every TrackFactory builder puts
 * start and duration into the right fields. Only the audio tracks are initialized, with a null
 * compositor, before their duration is read. Windows are probed just inside and just outside each
 * edge, so a shifted start or a change between inclusive and exclusive ends fails an assertion.
 */
package com.example.flutter_mpv_player.track

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** When each kind of track is active, and the factory putting start and duration in place. */
@RunWith(RobolectricTestRunner::class)
class TrackTimingTest {

    /**
     * Names the track and the time in each failure message, so one call can cover a whole window.
     */
    private fun assertWindow(track: BaseTrack, activeAt: List<Double>, inactiveAt: List<Double>) {
        activeAt.forEach { assertTrue("${track.trackId} active at $it", track.shouldBeActiveAtTime(it)) }
        inactiveAt.forEach { assertFalse("${track.trackId} inactive at $it", track.shouldBeActiveAtTime(it)) }
    }

    @Test
    fun activityWindowsByKind() {
        // Base rule (audio): half a second early, end exclusive.
        assertWindow(AudioTrack("audio", "a.m4a", 0, 2.0, 3.0), listOf(1.5, 2.0, 4.99), listOf(1.49, 5.0))
        // Text, sticker, filter and overlay video: from the start, end exclusive.
        val active = listOf(2.0, 4.99)
        // 1.5 is inside the audio window above but outside these, so only audio starts half a
        // second early; 1.99 shows none of these starts before 2.0.
        val inactive = listOf(1.5, 1.99, 5.0)
        // With start 2.0 and duration 3.0 the end is 5.0, which counts as outside.
        assertWindow(TextTrack("text", "hi", 0, 2.0, 3.0), active, inactive)
        assertWindow(StickerTrack("sticker", "s.png", StickerTrack.StickerType.IMAGE, 0, 2.0, 3.0), active, inactive)
        assertWindow(FilterTrack("filter", FilterTrack.FilterType.CUSTOM, 0, 2.0, 3.0), active, inactive)
        // Built through the factory with named start and duration, so the same window also checks
        // that the factory puts them in place.
        assertWindow(TrackFactory.createOverlayVideoTrack("pip", "v.mp4", duration = 3.0, startTime = 2.0), active, inactive)
    }

    @Test
    fun audioTrimSetsDuration() {
        val audio = AudioTrack("audio", "a.m4a", 0, 2.0, 10.0)
        assertTrue(audio.initialize(null))
        // Trimming 2 to 6 seconds of the file sets duration to 6 - 2 = 4 while startTime stays
        // 2.0, so the window ends at 6.0, exclusive.
        audio.setTrim(2.0, 6.0)
        assertEquals(4.0, audio.duration, 0.0)
        assertWindow(audio, listOf(5.99), listOf(6.0))
        // A trim given when the track is built, before its file is loaded, is kept too.
        val added = TrackFactory.createAudioTrack("added", "a.m4a", trimStart = 1.0, trimEnd = 3.0)
        // The duration is read after initialize, when the file is loaded; 3.0 - 1.0 gives the
        // expected 2.0.
        assertTrue(added.initialize(null))
        assertEquals(2.0, added.duration, 0.0)
    }

    @Test
    fun transitionActiveWindowAndProgress() {
        val transition = TrackFactory.createCustomTransitionTrack(
            trackId = "tr", fragmentShader = "void main() {}", duration = 4.0, startTime = 2.0,
            fromTrackId = "a", toTrackId = "b", easing = "easeInOut"
        )
        assertEquals("easeInOut", transition.easingFunction)
        // Both ends inclusive.
        listOf(2.0, 4.0, 6.0).forEach { assertTrue("active at $it", transition.isActiveAtTime(it)) }
        // Each is 0.01 s outside one edge of the 2.0 to 6.0 window.
        listOf(1.99, 6.01).forEach { assertFalse("inactive at $it", transition.isActiveAtTime(it)) }
        // Progress runs linearly over the window (easing is only stored), 0 outside it.
        assertEquals(0.0f, transition.getProgress(2.0), 1e-6f)
        // 3.0 is 1 s into the 4 s window, so 1 / 4 = 0.25; an eased curve would give another
        // value.
        assertEquals(0.25f, transition.getProgress(3.0), 1e-6f)
        assertEquals(1.0f, transition.getProgress(6.0), 1e-6f)
        // Outside the window progress is exactly 0, even past the end at 6.5, rather than held at
        // 1.
        assertEquals(0.0f, transition.getProgress(1.0), 0.0f)
        assertEquals(0.0f, transition.getProgress(6.5), 0.0f)
    }

    @Test
    fun factoryPutsStartAndDurationInPlace() {
        val pip = TrackFactory.createOverlayVideoTrack(
            trackId = "pip", filePath = "v.mp4", duration = 4.0, startTime = 1.5, alpha = 0.4f, rotation = 90f
        )
        val audio = TrackFactory.createAudioTrack(trackId = "audio", filePath = "a.m4a", duration = 5.0, startTime = 2.5, loop = true)
        val text = TrackFactory.createTextTrack(
            trackId = "text", text = "hi", startTime = 3.5, duration = 6.0, textWidth = 0.6f, textHeight = 0.1f,
            fontColor = 0xFF00FF00.toInt(), textAlpha = 0.5f, isSelected = true
        )
        val sticker = TrackFactory.createStickerTrack(
            trackId = "sticker", resourcePath = "s.png", stickerType = StickerTrack.StickerType.IMAGE,
            startTime = 4.5, duration = 7.0, isSelected = true
        )
        val filter = TrackFactory.createFilterTrack("filter", FilterTrack.FilterType.CUSTOM, duration = 8.0, startTime = 5.5)
        val customFilter = TrackFactory.createCustomFilterTrack("cf", null, "void main() {}", duration = 9.0, startTime = 6.5)
        val shaderFilter = TrackFactory.createCustomShaderFilterTrack("sf", duration = 10.0, startTime = 7.5, fragmentShader = "void main() {}")
        val transition = TrackFactory.createCustomTransitionTrack(
            trackId = "tr", fragmentShader = "void main() {}", duration = 11.0, startTime = 8.5,
            fromTrackId = "a", toTrackId = "b", intensity = 0.7f,
            fromTrackFramePaths = listOf("f0.png", "f1.png"), toTrackFramePaths = listOf("t0.png")
        )
        // Each builder gets its own start and duration, 1.5 to 8.5 and 4.0 to 11.0 in steps of 1,
        // so a swapped pair or a value taken from another track cannot pass.
        listOf(pip to (1.5 to 4.0), audio to (2.5 to 5.0), text to (3.5 to 6.0), sticker to (4.5 to 7.0),
            filter to (5.5 to 8.0), customFilter to (6.5 to 9.0), shaderFilter to (7.5 to 10.0),
            transition to (8.5 to 11.0)
        ).forEach { (track, timing) ->
            assertEquals("${track.trackId} start", timing.first, track.startTime, 0.0)
            assertEquals("${track.trackId} duration", timing.second, track.duration, 0.0)
        }
        // The other values that ride along reach their own fields.
        assertEquals(BaseTrack.TrackType.VIDEO_OVERLAY, pip.trackType)
        assertEquals(0.4f, pip.alpha, 0.0f)
        assertEquals(90f, pip.rotation, 0.0f)
        assertTrue(audio.looping)
        assertEquals(0xFF00FF00.toInt(), text.fontColor)
        assertEquals(0.5f, text.textAlpha, 0.0f)
        assertEquals(0.6f, text.width, 0.0f)
        assertTrue(text.selected)
        assertTrue(sticker.selected)
        assertEquals(0.7f, transition.intensity, 0.0f)
        // Two frame paths were given for the from track, so the size counts them; the to track's
        // single path is read back at index 0.
        assertEquals(2, transition.fromTrackFramePathsSize)
        assertEquals("t0.png", transition.getToTrackFramePathAt(0))
    }
}
