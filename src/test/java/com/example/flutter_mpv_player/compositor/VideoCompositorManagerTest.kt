/*
 * Checks two behaviours of VideoCompositorManager on a 320 by 240 output. The first reads
 * RenderManager's private framebufferId by reflection: it stays 0 while frames render with no
 * transition, and becomes non-zero after a transition is added and more frames run on the main
 * looper. The second holds the GL context manager's monitor on one thread, as a frame draw would,
 * and checks that setOutputSize called from another thread has not yet changed the viewport while
 * that monitor is held.
 */
package com.example.flutter_mpv_player.compositor

import android.opengl.GLES20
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
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * The render loop composes through the off-screen framebuffer only while a transition is active,
 * and a resize waits for a frame being drawn on another thread.
 */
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
        // No transitions exist yet, so the first frames need no off-screen pass.
        compositor.setCurrentPlaybackTime(0.5)
        compositor.startRendering()
        // Rendered frames are posted to the main looper, so idling it runs them.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, offscreenFramebuffer())

        compositor.transitionTrackManager!!.addTransition(TransitionTrack("fade", 0.0, 1.0, 0, 1))
        compositor.setCurrentPlaybackTime(0.6)
        // 40 ms of looper time lets further frames run after the transition was added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        assertNotEquals(0, offscreenFramebuffer())
    }

    @Test
    fun resizeWaitsForFrameDrawnOnAnotherThread() {
        assertNotNull(compositor.initialize(320, 240))
        val drawing = CountDownLatch(1)
        val frameDone = CountDownLatch(1)
        // Holds the monitor until frameDone is released; drawing signals that the lock has been
        // taken.
        val renderThread = thread { synchronized(compositor.getGLContextManager()) { drawing.countDown(); frameDone.await() } }
        drawing.await()
        val resize = thread { compositor.setOutputSize(640, 480) }
        // Gives the resize 300 ms, during which it is expected to stay blocked on the monitor.
        resize.join(300)
        // Read while the monitor is still held; a width of 320 shows the new size was not applied
        // yet.
        val viewport = IntArray(4).also { GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, it, 0) }
        frameDone.countDown()
        renderThread.join()
        resize.join()
        assertEquals(320, viewport[2])
    }
}
