/*
 * Composes layers with OpenGL ES 2.0, either straight to the window through renderFrame or via an
 * off-screen RGBA texture that is then copied or filtered onto the window. initialize must run in
 * the current GL context first, and every drawing method returns early until it has. A transition
 * frame binds the target with beginOffscreenFrame, then presentOffscreenToScreen or
 * applyFilterToFullScreenWithTime draws the result over the background, and renderOverlayLayers
 * can blend more layers on top. All passes share one quad in vertexBuffer and texCoordBuffer and
 * the programs of shaderManager, and only renderFrame calls swapBuffers.
 */
package com.example.flutter_mpv_player.compositor.render

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.flutter_mpv_player.compositor.core.GLContextManager
import com.example.flutter_mpv_player.compositor.layer.LayerData
import com.example.flutter_mpv_player.compositor.layer.LayerManager
import com.example.flutter_mpv_player.compositor.layer.MainTrackLayerData
import com.example.flutter_mpv_player.compositor.layer.VideoLayerData
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws the compositor's layers with OpenGL ES 2.0 into the output surface of GLContextManager,
 * either directly or through an off-screen framebuffer while a transition is composed.
 */
class RenderManager(
    private val glContextManager: GLContextManager,
    private val layerManager: LayerManager
) {

    companion object {
        private const val TAG = "RenderManager"

        // About 30 frames per second
        private const val FRAME_INTERVAL_MS = 33L

        // Unit quad as a triangle strip; texture coordinates follow the positions, so with an
        // identity matrix the quad copies a texture onto the whole target.
        private val QUAD_POSITIONS = floatArrayOf(
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
        )
        /**
         * Four vertices in the same order as QUAD_POSITIONS, read by drawQuad as tightly packed
         * pairs.
         */
        private val QUAD_TEX_COORDS = floatArrayOf(
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f
        )

        // Copies the off-screen result (a plain 2D texture) to the screen
        private const val COPY_FRAGMENT_SHADER = """
            precision mediump float;
            varying vec2 v_texCoord;
            uniform sampler2D u_texture;
            uniform float u_alpha;
            void main() {
                vec4 color = texture2D(u_texture, v_texCoord);
                gl_FragColor = vec4(color.rgb, color.a * u_alpha);
            }
        """
    }

    /**
     * Compiles per-layer programs and also the full-screen programs cached in fullScreenPrograms;
     * it is disposed and reinitialised together with this class.
     */
    private val shaderManager = ShaderManager()
    /**
     * The render loop is posted only through this handler, so every frame callback runs on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Direct, native-order copies of the quad; null before initialize and after dispose.
     */
    private var vertexBuffer: FloatBuffer? = null
    private var texCoordBuffer: FloatBuffer? = null
    /**
     * Full-screen passes need no transform because the quad already spans clip space from -1 to 1.
     */
    private val identityMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    // Background colour, components 0..1
    private var backgroundRed = 0f
    private var backgroundGreen = 0f
    private var backgroundBlue = 0f
    /**
     * Opaque black until setBackgroundColor; clearToBackground applies these before each on-screen
     * pass.
     */
    private var backgroundAlpha = 1f

    // Off-screen target used while transitions are composed
    private var framebufferId = 0
    /**
     * 0 means no off-screen target; createOrResizeFramebuffer makes one on demand and
     * deleteFramebuffer resets all four fields together.
     */
    private var framebufferTextureId = 0
    /**
     * Size the texture storage was last allocated at; beginOffscreenFrame reallocates only when a
     * new size differs, and presentOffscreenToScreen uses it as its viewport.
     */
    private var framebufferWidth = 0
    private var framebufferHeight = 0

    // Programs for full-screen passes, keyed by their sources
    private val fullScreenPrograms = mutableMapOf<Pair<String, String>, Int>()

    /**
     * Identifies the current loop: a posted runnable that finds another value here stops itself.
     * Volatile, so a stop or restart made on another thread is seen on the main thread.
     */
    @Volatile
    private var renderLoop: Runnable? = null
    /**
     * Set by initialize and cleared by dispose; drawing entry points make no GL calls while it is
     * false.
     */
    private var isInitialized = false

    /**
     * Set up buffers and shaders for the current GL context. Called again after the context was
     * rebuilt, so everything made in the old context is forgotten first.
     */
    fun initialize(width: Int, height: Int) {
        // On a repeated call the cached full-screen programs and the framebuffer are dropped, so
        // getFullScreenProgram and beginOffscreenFrame create them again in the current context.
        if (isInitialized) {
            releaseGlResources()
        }
        vertexBuffer = createFloatBuffer(QUAD_POSITIONS)
        texCoordBuffer = createFloatBuffer(QUAD_TEX_COORDS)
        shaderManager.initialize()
        GLES20.glViewport(0, 0, width, height)
        isInitialized = true
        Log.d(TAG, "Render manager initialized: ${width}x${height}")
    }

    /**
     * Resize the viewport and the off-screen target
     */
    fun updateViewport(width: Int, height: Int) {
        // Reallocates the off-screen texture only when one exists; otherwise beginOffscreenFrame
        // creates it later at the size it is given.
        GLES20.glViewport(0, 0, width, height)
        if (framebufferId != 0) {
            createOrResizeFramebuffer(width, height)
        }
    }

    /**
     * Values are stored without clamping and the method returns true in every case; the colour
     * takes effect at the next clear.
     */
    fun setBackgroundColor(red: Float, green: Float, blue: Float, alpha: Float): Boolean {
        backgroundRed = red
        backgroundGreen = green
        backgroundBlue = blue
        backgroundAlpha = alpha
        return true
    }

    /**
     * Call frame about 30 times a second on the main looper, where the GL context was made
     * current, until stopRenderLoop. Starting again replaces the running loop.
     */
    fun startRenderLoop(frame: () -> Unit) {
        // Clearing renderLoop first means any queued run of an earlier loop sees a different
        // instance and returns.
        stopRenderLoop()
        val loop = object : Runnable {
            override fun run() {
                // removeCallbacks cannot stop a run that was already dequeued, so each run checks
                // that it is still the current loop.
                if (renderLoop !== this) return
                try {
                    frame()
                } catch (e: Exception) {
                    Log.e(TAG, "Error in render loop frame", e)
                }
                // Checked again after frame, because frame itself may stop or restart the loop,
                // and rescheduling then would leave two loops running.
                if (renderLoop === this) {
                    // The delay counts from the end of frame, so a 10 ms frame gives about 43 ms
                    // per cycle rather than 33.
                    mainHandler.postDelayed(this, FRAME_INTERVAL_MS)
                }
            }
        }
        renderLoop = loop
        // The first frame is posted, not run inline, so it executes on the main looper even when
        // start is called from another thread.
        mainHandler.post(loop)
    }

    fun stopRenderLoop() {
        renderLoop?.let { mainHandler.removeCallbacks(it) }
        renderLoop = null
    }

    /**
     * Draw all layers to the screen and present them
     */
    fun renderFrame(layers: List<LayerData>, width: Int, height: Int) {
        if (!isInitialized) return
        // Binds the window surface, undoing any off-screen binding left by beginOffscreenFrame.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, width, height)
        clearToBackground()
        // Layers are drawn in list order with blending, so later entries appear on top.
        drawLayers(layers, width, height)
        glContextManager.swapBuffers()
    }

    /**
     * Bind the off-screen target (made or resized to the given size) and clear it to transparent
     */
    fun beginOffscreenFrame(width: Int, height: Int) {
        if (!isInitialized) return
        // A different size, e.g. 1280x720 after 1920x1080, reallocates storage while keeping the
        // same framebuffer and texture ids.
        if (framebufferId == 0 || framebufferWidth != width || framebufferHeight != height) {
            createOrResizeFramebuffer(width, height)
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        GLES20.glViewport(0, 0, width, height)
        // Transparent clear, so areas no layer covers let the background show through once the
        // result is blended onto the screen.
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    /**
     * Draw the off-screen result over the background on the screen; framebuffer 0 stays bound
     */
    fun presentOffscreenToScreen() {
        if (!isInitialized || framebufferId == 0) return
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // The stored framebuffer size is the viewport, so the copy covers that many pixels of the
        // window from its lower-left corner.
        GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight)
        // The background is cleared first and the copy is blended over it, so transparent
        // off-screen pixels show the background colour.
        clearToBackground()
        try {
            // The copy program is compiled on first use and reused from fullScreenPrograms
            // afterwards.
            val program = getFullScreenProgram(shaderManager.getDefaultVertexShader(), COPY_FRAGMENT_SHADER)
            drawFullScreen(program, framebufferTextureId)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to present off-screen frame", e)
        }
    }

    /**
     * Draw layers on top of what is on the screen, without clearing or swapping
     */
    fun renderOverlayLayers(layers: List<LayerData>, width: Int, height: Int) {
        if (!isInitialized) return
        // No clear here, so the layers are blended over whatever the preceding present or filter
        // pass left in the window buffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, width, height)
        drawLayers(layers, width, height)
    }

    /**
     * Draw the off-screen result to the screen through a filter shader, sized to the output.
     * Filter shaders are written for layer textures (samplerExternalOES); the off-screen result is
     * a 2D texture, so the sampler is switched to sampler2D here.
     */
    fun applyFilterToFullScreenWithTime(
        vertexShader: String?,
        fragmentShader: String?,
        shaderType: String?,
        intensity: Float,
        parameters: Map<String, Float>,
        width: Int,
        height: Int,
        time: Double
    ) {
        // Without a framebuffer nothing is drawn, not even the background.
        if (!isInitialized || framebufferId == 0) return
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, width, height)
        clearToBackground()
        try {
            // A null or blank fragment source falls back to the plain copy. Otherwise the
            // external-image extension directive is removed and a declaration such as uniform
            // samplerExternalOES u_texture becomes uniform sampler2D u_texture.
            val fragmentSource = fragmentShader?.takeIf { it.isNotBlank() }
                ?.replace(Regex("#extension\\s+GL_OES_EGL_image_external\\s*:\\s*require"), "")
                ?.replace("samplerExternalOES", "sampler2D")
                ?: COPY_FRAGMENT_SHADER
            val vertexSource = vertexShader?.takeIf { it.isNotBlank() } ?: shaderManager.getDefaultVertexShader()
            // Each distinct source pair is compiled once; changing intensity, time or parameters
            // only changes uniforms, not the cache key.
            val program = getFullScreenProgram(vertexSource, fragmentSource)
            GLES20.glUseProgram(program)
            // setUniform1f skips uniforms the shader does not declare, so a filter may use any
            // subset of u_intensity, u_time, u_resolution and the parameters.
            setUniform1f(program, "u_intensity", intensity)
            setUniform1f(program, "u_time", time.toFloat())
            val resolution = GLES20.glGetUniformLocation(program, "u_resolution")
            if (resolution >= 0) {
                GLES20.glUniform2f(resolution, width.toFloat(), height.toFloat())
            }
            // Set after the fixed uniforms, so a parameter named u_intensity overrides the
            // intensity argument.
            parameters.forEach { (name, value) -> setUniform1f(program, name, value) }
            // drawFullScreen sets u_alpha to 1 and u_mvpMatrix to identity afterwards, so
            // parameters with those names are overwritten.
            drawFullScreen(program, framebufferTextureId)
            Log.d(TAG, "Applied full-screen filter ${shaderType ?: "custom"} at time $time")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply full-screen filter", e)
        }
    }

    fun dispose() {
        // Stops scheduling frames before the GL objects they would use are deleted.
        stopRenderLoop()
        releaseGlResources()
        vertexBuffer = null
        texCoordBuffer = null
        isInitialized = false
        Log.d(TAG, "Render manager disposed")
    }

    private fun releaseGlResources() {
        // Full-screen programs are tracked only in fullScreenPrograms, so they are deleted
        // separately from the shader manager's own programs.
        shaderManager.dispose()
        fullScreenPrograms.values.forEach { GLES20.glDeleteProgram(it) }
        fullScreenPrograms.clear()
        deleteFramebuffer()
    }

    private fun clearToBackground() {
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    private fun drawLayers(layers: List<LayerData>, width: Int, height: Int) {
        // Straight-alpha blending: result = src × srcAlpha + dst × (1 − srcAlpha); a layer pixel
        // with alpha 0.25 keeps 75% of what lies under it.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        for (layer in layers) {
            if (!layer.visible) continue
            try {
                drawLayer(layer, width, height)
            } catch (e: Exception) {
                // One broken layer (e.g. a shader that does not compile) must not stop the frame
                Log.e(TAG, "Failed to draw layer ${layer.layerId}", e)
            }
        }
        // Turned off so later passes do not inherit it; drawFullScreen enables it again for its
        // own draw.
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    private fun drawLayer(layer: LayerData, width: Int, height: Int) {
        // Layer textures are bound lazily here, on the thread that holds the GL context
        if (layer.textureId == 0) {
            // Video and main-track layers get their texture through setupLayerTexture, all others
            // through ensureOverlayTexture; in both cases the id is read back from
            // layer.textureId.
            val bound = if (layer is MainTrackLayerData || layer is VideoLayerData) {
                layerManager.setupLayerTexture(layer.layerId)
            } else {
                layerManager.ensureOverlayTexture(layer.layerId)
            }
            // The layer is skipped this frame, and because textureId is still 0 the next frame
            // tries again.
            if (!bound || layer.textureId == 0) return // nothing to sample yet
        }
        // Latches the newest image into the external texture before sampling; a layer without a
        // SurfaceTexture skips this.
        if (layer.needsTextureUpdate) {
            layer.surfaceTexture?.updateTexImage()
        }

        val program = shaderManager.getOrCreateShaderProgram(layer)
        GLES20.glUseProgram(program)
        // The matrix, alpha and sampler set below take precedence over any same-named uniforms set
        // here.
        shaderManager.setShaderUniforms(program, layer)

        val mvpMatrix = layerMvpMatrix(layer, width, height)
        // Unlike the other uniforms this location is not checked; under the GL rules, a location
        // of -1 makes the call do nothing.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_mvpMatrix"), 1, false, mvpMatrix, 0)
        setUniform1f(program, "u_alpha", layer.alpha)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Every layer is sampled as an external OES texture on unit 0, so layer programs need a
        // samplerExternalOES u_texture.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, layer.textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texture"), 0)

        drawQuad(program)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    }

    /**
     * Place the unit quad at the layer's centre (x, y), size and rotation (degrees, clockwise on
     * screen), in output pixels with the origin at the top left.
     */
    private fun layerMvpMatrix(layer: LayerData, width: Int, height: Int): FloatArray {
        val projection = FloatArray(16)
        // Pixels with y growing downward: x 0..width maps to −1..1, y 0 maps to +1 at the top and
        // height maps to −1 at the bottom.
        Matrix.orthoM(projection, 0, 0f, width.toFloat(), height.toFloat(), 0f, -1f, 1f)
        val model = FloatArray(16)
        Matrix.setIdentityM(model, 0)
        // The steps act on the quad in reverse order: scale, rotate, then move to the centre. A
        // 200x100 layer at (400, 300) spans (300, 250) to (500, 350) before rotation.
        Matrix.translateM(model, 0, layer.x, layer.y, 0f)
        // Positive degrees turn counter-clockwise in model space, which the downward y axis shows
        // as clockwise on screen.
        Matrix.rotateM(model, 0, layer.rotation, 0f, 0f, 1f)
        // The quad spans −1..1, so half the width and height give the layer its full pixel size.
        Matrix.scaleM(model, 0, layer.width / 2f, layer.height / 2f, 1f)
        val mvp = FloatArray(16)
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0)
        return mvp
    }

    private fun drawFullScreen(program: Int, textureId: Int) {
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_mvpMatrix"), 1, false, identityMatrix, 0)
        setUniform1f(program, "u_alpha", 1f)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texture"), 0)
        // Blended over the background cleared just before, so transparent pixels of the result
        // show the background.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        drawQuad(program)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    private fun drawQuad(program: Int) {
        // Looked up on each draw; a program without one of these names gets −1, and that attribute
        // is skipped.
        val positionHandle = GLES20.glGetAttribLocation(program, "a_position")
        val texCoordHandle = GLES20.glGetAttribLocation(program, "a_texCoord")
        if (positionHandle >= 0) {
            GLES20.glEnableVertexAttribArray(positionHandle)
            // Stride 0 means tightly packed pairs, read from buffer position 0, which
            // createFloatBuffer leaves set.
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        }
        if (texCoordHandle >= 0) {
            GLES20.glEnableVertexAttribArray(texCoordHandle)
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer)
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Disabled again so a later program with different attribute locations does not read stale
        // arrays.
        if (positionHandle >= 0) GLES20.glDisableVertexAttribArray(positionHandle)
        if (texCoordHandle >= 0) GLES20.glDisableVertexAttribArray(texCoordHandle)
    }

    /**
     * Undeclared or unused uniforms return −1 and are skipped without error.
     */
    private fun setUniform1f(program: Int, name: String, value: Float) {
        val location = GLES20.glGetUniformLocation(program, name)
        if (location >= 0) {
            GLES20.glUniform1f(location, value)
        }
    }

    /**
     * Keyed by the full source texts, so any change to a filter's text compiles a new program,
     * which stays cached until release.
     */
    private fun getFullScreenProgram(vertexSource: String, fragmentSource: String): Int {
        val key = vertexSource to fragmentSource
        // An exception from createProgram leaves the cache unchanged and reaches the caller's
        // catch.
        return fullScreenPrograms[key] ?: shaderManager.createProgram(vertexSource, fragmentSource).also {
            fullScreenPrograms[key] = it
        }
    }

    /**
     * Ids are generated once; later calls only reallocate the texture storage at the new size.
     */
    private fun createOrResizeFramebuffer(width: Int, height: Int) {
        if (framebufferId == 0) {
            val ids = IntArray(1)
            GLES20.glGenFramebuffers(1, ids, 0)
            framebufferId = ids[0]
            GLES20.glGenTextures(1, ids, 0)
            framebufferTextureId = ids[0]
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebufferTextureId)
        // Null data allocates storage without contents; beginOffscreenFrame clears it before use.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // Clamp-to-edge with no mipmaps keeps a texture complete in ES 2.0 at any size, including
        // sizes that are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, framebufferTextureId, 0)
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        // An incomplete framebuffer is only logged; the size is stored either way.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "Off-screen framebuffer incomplete: $status")
        }
        // Leaves framebuffer 0 bound; beginOffscreenFrame rebinds the off-screen target after
        // calling this.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        framebufferWidth = width
        framebufferHeight = height
    }

    private fun deleteFramebuffer() {
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebufferId), 0)
            GLES20.glDeleteTextures(1, intArrayOf(framebufferTextureId), 0)
        }
        // The fields are reset even when nothing was allocated, so repeated calls do no harm.
        framebufferId = 0
        framebufferTextureId = 0
        framebufferWidth = 0
        framebufferHeight = 0
    }

    private fun createFloatBuffer(values: FloatArray): FloatBuffer {
        // Four bytes per float in a direct buffer with native byte order, the form GL reads client
        // arrays from; the 8 floats of a quad take 32 bytes.
        return ByteBuffer.allocateDirect(values.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply {
                put(values)
                // put leaves the position at the end, so it is rewound for GL to read from the
                // first vertex.
                position(0)
            }
    }
}
