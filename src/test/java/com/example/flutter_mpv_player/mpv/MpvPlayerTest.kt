/*
 * Checks what the plugin jobs rely on from MpvPlayer, built with the application context, a
 * TextureRegistry and true, and disposed after each test. Positions come from getCurrentPosition
 * in seconds and are compared with wall-clock sleeps. The first test goes through load, play,
 * pause, seek and a speed change, in that order; the second loads a missing file and checks that
 * the error is reported once and that play then has no effect.
 */
package com.example.flutter_mpv_player.mpv

import io.flutter.view.TextureRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Player rules the jobs rest on, through MpvPlayer on its default engine (NATIVEAVVIDEO). */
@RunWith(RobolectricTestRunner::class)
class MpvPlayerTest {
    // Built as LayerManager and SegmentPlayerManager build it.
    private val player = MpvPlayer(RuntimeEnvironment.getApplication(), TextureRegistry(), true)

    @After
    fun tearDown() = player.dispose()

    @Test
    fun playMovesPositionPauseHoldsItSeekMovesIt() {
        assertTrue(player.initialize())
        // On its default engine the player is not the mpv backend.
        assertFalse(player.isMpvBackend())
        player.loadFile("example/media/clip_a.mp4")
        // Width and height are known as soon as loadFile returns: clip_a is 320 by 240.
        assertEquals(320, player.getVideoWidth())
        assertEquals(240, player.getVideoHeight())
        assertEquals(0.0, player.getCurrentPosition()!!, 0.0)

        player.play()
        assertEquals(true, player.isPlaying())
        Thread.sleep(300)
        val played = player.getCurrentPosition()!!
        // 0.29 leaves 10 ms of slack against the 300 ms sleep.
        assertTrue("position after 300 ms: $played", played >= 0.29)

        player.pause()
        assertEquals(false, player.isPlaying())
        val held = player.getCurrentPosition()!!
        Thread.sleep(200)
        // Exact equality: a paused position does not drift at all.
        assertEquals(held, player.getCurrentPosition()!!, 0.0)

        player.seekTo(1.5)
        // A seek while paused is reported within 1 ms of its target.
        assertEquals(1.5, player.getCurrentPosition()!!, 0.001)
        player.play()
        Thread.sleep(100)
        // Playback resumes from the seek point rather than from the earlier position.
        assertTrue(player.getCurrentPosition()!! > 1.5)

        // At another speed the seek still lands on the media time asked for.
        player.pause()
        player.setPlaybackSpeed(2.0)
        player.seekTo(1.0)
        assertEquals(1.0, player.getCurrentPosition()!!, 0.001)
    }

    @Test
    fun missingFileEndsInError() {
        val errors = mutableListOf<String>()
        player.setOnErrorListener { errors.add(it) }
        assertTrue(player.initialize())
        player.loadFile("example/media/no_such_clip.mp4")
        // The listener gets exactly one message, during loadFile.
        assertEquals(listOf("Failed to open video file"), errors)

        player.play()
        Thread.sleep(100)
        assertEquals(false, player.isPlaying())
        // After the failed load, play neither starts playback nor moves the position from 0.
        assertEquals(0.0, player.getCurrentPosition()!!, 0.0)
    }
}
