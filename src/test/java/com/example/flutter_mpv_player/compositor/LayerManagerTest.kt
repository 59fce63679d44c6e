/*
 * Checks the rules LayerManager applies when it hands layers to the compositor: which layers are
 * visible and in what order, when a layer counts as having a custom shader, how alpha is clamped
 * and which geometry is refused. Each test gets its own manager, initialized when built and
 * disposed afterwards. The last test swaps in a GLES20 shadow that records the values written to
 * the u_time uniform, and checks that ShaderManager writes a different value on each frame.
 */
package com.example.flutter_mpv_player.compositor

import android.opengl.GLES20
import com.example.flutter_mpv_player.compositor.layer.LayerManager
import com.example.flutter_mpv_player.compositor.render.ShaderManager
import com.example.flutter_mpv_player.stubs.ShadowViewportGLES20
import com.example.flutter_mpv_player.track.StickerTrack
import com.example.flutter_mpv_player.track.TextTrack
import com.example.flutter_mpv_player.track.VideoTrack
import io.flutter.view.TextureRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Layer rules the compositor draws by: order, shading, alpha and position checks. */
@RunWith(RobolectricTestRunner::class)
class LayerManagerTest {
    /**
     * A field initializer, so JUnit's new instance per test gives every test a fresh, initialized
     * manager.
     */
    private val layers = LayerManager(RuntimeEnvironment.getApplication(), TextureRegistry()).apply { initialize() }

    @After
    fun tearDown() = layers.dispose()

    /**
     * Overlay video over clip_b; the index passed here is the value the ordering test sorts by.
     */
    private fun pip(id: String, index: Int) = VideoTrack(id, "example/media/clip_b.mp4", index, 0.0, 2.0)

    @Test
    fun visibleLayersAreMainFirstThenByIndex() {
        assertTrue(layers.createLayer(pip("pip_b", 2)))
        assertTrue(layers.createLayer(pip("pip_a", 1)))
        // Creating a hidden layer succeeds, but the layer is left out of getVisibleLayers.
        assertTrue(layers.createLayer(pip("pip_hidden", 0).apply { visible = false }))
        val badge = StickerTrack("badge", "example/media/sticker.png", StickerTrack.StickerType.IMAGE, 4)
        // Sticker at index 4, made active at time 0.0 so that it is drawn.
        assertTrue(layers.addStickerOverlay(badge.apply { setActive(true, 0.0) }))
        assertTrue(layers.addCanvasBasedTextOverlay(TextTrack("title", "Hello", 3).apply { setActive(true, 0.0) }))
        // An overlay whose track is not active at the current time is not drawn.
        assertTrue(layers.addCanvasBasedTextOverlay(TextTrack("later", "Bye", 5, startTime = 10.0)))
        // The main layer is created last yet comes first in the expected order below.
        assertTrue(layers.createMainTrackLayer("segment_main"))

        // Main layer first, then the rest by index 1, 2, 3, 4 whatever their kind; the hidden pip
        // and the inactive "later" text are left out.
        assertEquals(
            listOf("segment_main", "pip_a", "pip_b", "title", "badge"),
            layers.getVisibleLayers().map { it.layerId }
        )
    }

    @Test
    fun onlyFragmentOrPredefinedShaderCountsAsCustom() {
        assertTrue(layers.createMainTrackLayer("main"))
        val main = layers.getMainTrackLayer("main")!!
        assertFalse(main.hasCustomShader())
        // A vertex shader with an empty fragment source does not count as custom.
        main.setCustomShader("attribute vec4 a_position; void main() { gl_Position = a_position; }", "")
        assertFalse(main.hasCustomShader())
        // A predefined shader name with no sources counts as custom.
        assertTrue(layers.applyShaderToLayer("main", null, null, "sepia", 0.5f, emptyMap(), true))
        assertTrue(main.hasCustomShader())
        // Fragment source counts as custom, and the params map is kept on the layer exactly as
        // given.
        assertTrue(layers.applyShaderToLayer("main", null, "void main() {}", null, 1f, mapOf("u_amount" to 0.3f), true))
        assertTrue(main.hasCustomShader())
        assertEquals(mapOf("u_amount" to 0.3f), main.shaderParams)
        assertTrue(layers.clearShaderFromLayer("main"))
        assertFalse(main.hasCustomShader())
    }

    @Test
    fun alphaIsClampedAndInvalidPositionsAreRejected() {
        assertTrue(layers.createMainTrackLayer("main"))
        val main = layers.getMainTrackLayer("main")!!
        // Values outside 0..1 are clamped rather than refused: 1.7 becomes 1 and -0.3 becomes 0.
        assertTrue(layers.setLayerAlpha("main", 1.7f))
        assertEquals(1f, main.alpha, 0f)
        assertTrue(layers.setLayerAlpha("main", -0.3f))
        assertEquals(0f, main.alpha, 0f)
        // An unknown layer id returns false.
        assertFalse(layers.setLayerAlpha("missing", 0.5f))

        assertTrue(layers.setLayerPosition("main", 100f, 50f, 640f, 360f))
        // NaN or infinite coordinates and a zero or negative size are refused, and each refused
        // call leaves the earlier geometry in place, as the last check shows.
        assertFalse(layers.setLayerPosition("main", Float.NaN, 50f, 640f, 360f))
        assertFalse(layers.setLayerPosition("main", 100f, Float.POSITIVE_INFINITY, 640f, 360f))
        assertFalse(layers.setLayerPosition("main", 100f, 50f, 0f, 360f))
        assertFalse(layers.setLayerPosition("main", 100f, 50f, 640f, -1f))
        assertEquals(listOf(100f, 50f, 640f, 360f), listOf(main.x, main.y, main.width, main.height))
    }

    /** Keeps the values given to the u_time uniform, the one uniform it reports a location for. */
    @Implements(GLES20::class)
    class ShadowTimeUniformGLES20 : ShadowViewportGLES20() {
        companion object {
            /**
             * Shared by all calls while the shadow is active; each glUniform1f call appends its
             * value.
             */
            val times = mutableListOf<Float>()
            /**
             * Every other name gets -1, the location GL reports for a uniform it does not have.
             */
            @JvmStatic @Implementation fun glGetUniformLocation(program: Int, name: String) = if (name == "u_time") 1 else -1
            @JvmStatic @Implementation fun glUniform1f(location: Int, x: Float) { times += x }
        }
    }

    @Test
    @Config(shadows = [ShadowTimeUniformGLES20::class])
    fun shaderTimeAdvancesBetweenFrames() {
        assertTrue(layers.createMainTrackLayer("main"))
        val main = layers.getMainTrackLayer("main")!!
        val shaders = ShaderManager()
        val program = shaders.getOrCreateShaderProgram(main)
        shaders.setShaderUniforms(program, main)
        // 50 ms between the two calls, so the time written the second time should differ.
        Thread.sleep(50)
        shaders.setShaderUniforms(program, main)
        // Exactly one float uniform write per setShaderUniforms call: the u_time value.
        assertEquals(2, ShadowTimeUniformGLES20.times.size)
        assertNotEquals(ShadowTimeUniformGLES20.times[0], ShadowTimeUniformGLES20.times[1])
    }
}
