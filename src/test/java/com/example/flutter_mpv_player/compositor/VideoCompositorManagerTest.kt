package com.example.flutter_mpv_player.compositor

import android.os.Looper
import com.example.flutter_mpv_player.compositor.render.RenderManager
import com.example.flutter_mpv_player.track.TransitionTrack
import io.flutter.view.TextureRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The render loop composes through the off-screen framebuffer only while a transition is active. */
@RunWith(RobolectricTestRunner::class)
class VideoCompositorManagerTest {
    private val compositor = VideoCompositorManager(RuntimeEnvironment.getApplication(), TextureRegistry())

    @After
    fun tearDown() = compositor.dispose()

    private fun offscreenFramebuffer(): Int =
        RenderManager::class.java.getDeclaredField("framebufferId").apply { isAccessible = true }
            .getInt(compositor.getRenderManager())

    @Test
    fun activeTransitionRendersThroughOffscreenFramebuffer() {
        assertNotNull(compositor.initialize(320, 240))
        compositor.setCurrentPlaybackTime(0.5)
        compositor.startRendering()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, offscreenFramebuffer())

        compositor.transitionTrackManager!!.addTransition(TransitionTrack("fade", 0.0, 1.0, 0, 1))
        compositor.setCurrentPlaybackTime(0.6)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        assertNotEquals(0, offscreenFramebuffer())
    }
}
