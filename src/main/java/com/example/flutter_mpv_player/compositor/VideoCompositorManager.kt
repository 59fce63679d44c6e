/*
 * Composites video, text, sticker and filter layers into a Flutter-registered SurfaceTexture
 * through an OpenGL context that this class owns. initialize must run first: it creates the output
 * texture, binds the GL context to a Surface over it, brings up the render and layer managers, and
 * hooks LayerManager's frame callback to renderFrame. Each frame takes the GL lock, prepares
 * dynamic frames for the current playback time, and then either composites an active transition
 * off-screen with overlays on top or hands all visible layers to RenderManager. Shader calls
 * spread one shader over the main layer and every active overlay, and composite-shader flags gate
 * later individual applications. Filter tracks come from an untyped track manager through
 * reflection.
 */
package com.example.flutter_mpv_player.compositor

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.util.Log
import android.view.Surface
import com.example.flutter_mpv_player.compositor.core.GLContextManager
import com.example.flutter_mpv_player.compositor.layer.LayerManager
import com.example.flutter_mpv_player.compositor.layer.MainTrackLayerData
import com.example.flutter_mpv_player.compositor.layer.OverlayLayerType
import com.example.flutter_mpv_player.compositor.layer.VideoLayerData
import com.example.flutter_mpv_player.compositor.render.RenderManager
import com.example.flutter_mpv_player.mpv.MpvPlayer
import com.example.flutter_mpv_player.track.BaseTrack
import com.example.flutter_mpv_player.track.SegmentPlayerManager
import com.example.flutter_mpv_player.track.StickerTrack
import com.example.flutter_mpv_player.track.TextTrack
import com.example.flutter_mpv_player.track.VideoTrack
import com.example.flutter_mpv_player.transitions.TransitionTrackManager
import io.flutter.view.TextureRegistry
import kotlin.math.max
import kotlin.math.min

/**
 * Public entry point that owns the GL, render and layer managers and the output texture. Every
 * GL-touching path synchronizes on glContextManager so that the render loop, frame callbacks,
 * export and resizes never draw at the same time.
 */
class VideoCompositorManager(
    private val context: Context,
    private val textureRegistry: TextureRegistry
) {
    companion object {
        private const val TAG = "VideoCompositorManager"
    }

    /**
     * Each lazy manager is built on first access, which may happen inside dispose if initialize
     * failed early. RenderManager reads both the GL and layer managers, so it is built after them.
     */
    private val glContextManager by lazy { GLContextManager() }
    private val renderManager by lazy { RenderManager(glContextManager, layerManager) }
    /**
     * Public so that callers can reach layers directly. Built with the Flutter texture registry so
     * that layers can register textures of their own.
     */
    val layerManager: LayerManager by lazy { LayerManager(context, textureRegistry) }
    /**
     * Created only at the end of a successful initialize and given this compositor. It stays null
     * until then, so transition checks fall back to "no transitions".
     */
    var transitionTrackManager: TransitionTrackManager? = null
        private set

    /**
     * Flutter-side texture that receives the composited output. Its id is what initialize returns
     * to the caller.
     */
    private var outputTextureEntry: TextureRegistry.SurfaceTextureEntry? = null

    /**
     * Becomes true only after every step of initialize succeeds, and returns to false in dispose.
     * It guards layer creation, resizing and repeated initialization.
     */
    private var isInitialized = false
    /**
     * Stored untyped and read only through reflection in updateActiveFilters, which needs a public
     * getFilterTracks method on it.
     */
    private var trackManager: Any? = null
    /**
     * Together with isPausedState, this feeds shouldAutoResumeVisibility, which every seek
     * forwards to LayerManager.
     */
    private var isPlayingState = false
    private var isPausedState = false
    private var playbackTimeProvider: (() -> Number)? = null
    /**
     * Fallback clock used when no provider is set. Export overwrites it, and forceRenderFrame
     * reads it directly.
     */
    private var currentPlaybackTime: Double = 0.0
    /**
     * Defaults used only until initialize or setOutputSize assigns the real canvas size.
     */
    private var outputWidth: Int = 1920
    private var outputHeight: Int = 1080
    /**
     * Layer that receives main-track shaders and filter clearing. LayerManager reads it through a
     * lambda, so later calls to setCurrentMainLayerId take effect without re-registering.
     */
    private var currentMainLayerId: String = "main_track_layer" // Default to main_track_layer
    /**
     * Incremented once per renderFrame pass that reaches the end of the locked block. Early
     * returns from context-recovery failures skip the increment.
     */
    private var frameCount = 0L

    // Background color components (0-255)
    private var backgroundRed: Int = 0
    /**
     * These fields hold the clamped 0–255 values. RenderManager receives them normalized to 0–1.
     */
    private var backgroundGreen: Int = 0
    private var backgroundBlue: Int = 0
    private var backgroundAlpha: Int = 255

    // Track whether a composite shader was recently applied to prevent conflicts
    private var isApplyingCompositeShader = false
    /**
     * Track IDs parsed from the most recent "composite_" trackId. They are reset to empty together
     * with isApplyingCompositeShader when a single filter or no filter becomes active.
     */
    private var lastCompositeTrackIds = setOf<String>()

    internal fun getGLContextManager(): GLContextManager = glContextManager

    internal fun getRenderManager(): RenderManager = renderManager

    internal fun getOutputWidth(): Int = outputWidth

    internal fun getOutputHeight(): Int = outputHeight

    /**
     * Idempotent: a second call returns the existing texture id and ignores the new width and
     * height. For example, calling with 1280x720 after 1920x1080 keeps 1920x1080. The order is
     * size, output texture, GL context, RenderManager, LayerManager, callbacks,
     * TransitionTrackManager, and that order matters because each step uses what the previous one
     * set up. Any exception disposes everything and returns null.
     */
    fun initialize(width: Int = 1920, height: Int = 1080): Long? {
        if (isInitialized) {
            return outputTextureEntry?.id()
        }

        try {
            outputWidth = width
            outputHeight = height

            // Create output texture entry
            outputTextureEntry = textureRegistry.createSurfaceTexture()
            // Setting the buffer size keeps the producer buffers the same size as the GL viewport,
            // so output is not rescaled by the consumer.
            val surfaceTexture = outputTextureEntry?.surfaceTexture()
            surfaceTexture?.setDefaultBufferSize(width, height)

            // Initialize GL context with output surface
            val surface = Surface(outputTextureEntry?.surfaceTexture())
            glContextManager.initialize(surface, width, height)

            // Initialize render manager
            renderManager.initialize(width, height)

            // Initialize layer manager
            layerManager.initialize()

            // Register frame callback to automatically refresh when new frames are ready
            layerManager.setFrameRefreshCallback {
                try {
                    // Ensure GL context is current before rendering
                    synchronized(glContextManager) {
                        if (glContextManager.isInitialized) {
                            renderFrame()
                        } else {
                            Log.w(TAG, "GL context not initialized, skipping frame refresh")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error during frame refresh callback", e)
                }
            }

            // Set current main layer ID provider for LayerManager
            layerManager.setCurrentMainLayerIdProvider { currentMainLayerId }

            // Initialize TransitionTrackManager
            transitionTrackManager = TransitionTrackManager(this)

            isInitialized = true

            Log.d(TAG, "Video compositor initialized successfully: ${width}x${height}")
            return outputTextureEntry?.id()

        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize video compositor", e)
            // Cleans up whatever was created before the failure. isInitialized is still false
            // here.
            dispose()
            return null
        }
    }

    /**
     * Does nothing before initialize. The render loop invokes renderFrame on each tick, and
     * RenderManager schedules those ticks.
     */
    fun startRendering() {
        if (!isInitialized) return

        // Start the render loop
        renderManager.startRenderLoop {
            renderFrame()
        }
    }

    fun stopRendering() {
        renderManager.stopRenderLoop()
    }

    /**
     * Per-frame pipeline under the GL lock: acquire the context with one retry, drain stale GL
     * errors, read the playback time, and prepare overlay and main-track frames. It then picks one
     * of three cases. Active transitions that the manager agrees to render are drawn off-screen
     * with overlays on top. No active transitions renders every visible layer normally. Active
     * transitions the manager declines to render draw nothing and swap nothing in this pass.
     * Exceptions are logged and never propagate.
     */
    private fun renderFrame() {
        try {
            // Ensure we're on the correct thread for GL operations
            synchronized(glContextManager) {
                // Always make context current before any GL operations
                // This is critical because GL context is thread-specific
                if (!glContextManager.makeCurrent()) {
                    Log.w(TAG, "Failed to make GL context current at render start")
                    // Try to recover by releasing and re-acquiring the context
                    try {
                        glContextManager.releaseCurrentContext()
                        Thread.sleep(1) // Brief pause
                        if (!glContextManager.makeCurrent()) {
                            Log.e(TAG, "Failed to recover GL context, skipping frame")
                            return
                        }
                        Log.d(TAG, "✅ Successfully recovered GL context")
                    } catch (e: Exception) {
                        Log.e(TAG, "Exception during GL context recovery", e)
                        return
                    }
                }

                // Ensure OpenGL error state is clear
                var error = GLES20.glGetError()
                while (error != GLES20.GL_NO_ERROR) {
                    error = GLES20.glGetError()
                }

                // Use the global playback time
                val globalPlaybackTime = getCurrentPlaybackTime()

                // Check and update dynamic frames for image/GIF overlays
                try {
                    layerManager.prepareDynamicOverlayFrames(globalPlaybackTime)
                } catch (e: Exception) {
                    Log.w(TAG, "prepareDynamicOverlayFrames error: ${e.message}")
                }

                // Ensure main track layer has proper frame data
                try {
                    layerManager.prepareMainTrackDynamicFrames(globalPlaybackTime)
                } catch (e: Exception) {
                    Log.w(TAG, "prepareMainTrackDynamicFrames error: ${e.message}")
                }

                // Check if transitions are active and should be rendered
                val activeTransitions = transitionTrackManager?.getActiveTransitions(globalPlaybackTime) ?: emptyList()
                // Both conditions must hold. A non-empty list alone is not enough, because
                // shouldRenderTransitions can still decline for this time.
                val shouldRenderTransition = activeTransitions.isNotEmpty() &&
                                            transitionTrackManager?.shouldRenderTransitions(globalPlaybackTime) ?: false

                if (shouldRenderTransition) {
                    // Transition mode: render off-screen, check for filter, then render overlays
                    // Ensure FBO is attached and clear it to transparent before transition
                    renderManager.beginOffscreenFrame(outputWidth, outputHeight)
                    GLES20.glViewport(0, 0, outputWidth, outputHeight)

                    // 🎨 Check for FilterTrack with shader effects during transition
                    var postProcessingFilter: TransitionTrackManager.FilterInfo? = null

                    // Check if there's a main track layer with filter effects applied
                    val allLayers = layerManager.getVisibleLayers()
                    // Takes the first visible MainTrackLayerData. If the main layer is hidden or
                    // absent, no filter is combined with the transition.
                    val mainTrackLayer = allLayers.find { it is MainTrackLayerData } as? MainTrackLayerData

                    Log.d(TAG, "🔍 Checking main track layer for filters: mainTrackLayer=$mainTrackLayer")
                    if (mainTrackLayer != null) {
                        Log.d(TAG, "🔍 Main track layer details: customFragment=${mainTrackLayer.customFragmentShader?.take(50)}, predefinedType=${mainTrackLayer.predefinedShaderType}, intensity=${mainTrackLayer.shaderIntensity}")
                    }
                    // A filter counts as present only when the layer carries a custom fragment
                    // shader or a predefined type. Intensity or parameters alone do not count.
                    if (mainTrackLayer != null && (mainTrackLayer.customFragmentShader != null || mainTrackLayer.predefinedShaderType != null)) {
                        // Create filter info from the main track layer's post-processing filters
                        Log.d(TAG, "🎨 Creating filter info for combined transition+filter rendering")

                        // Find active filter track to get current parameters
                        val activeFilterTracks = layerManager.getActiveFilterTracks()
                        // A filter track matches when it has shader text equal to the layer's, or
                        // its type name matches the predefined type, ignoring case. The first match
                        // wins.
                        val matchingFilterTrack = activeFilterTracks.find { track ->
                            // Match by shader content or predefined type
                            (track.customFragmentShader != null && track.customFragmentShader == mainTrackLayer.customFragmentShader) ||
                            track.filterType.name.lowercase() == mainTrackLayer.predefinedShaderType?.lowercase()
                        }

                        // Get current parameters from FilterTrack if available
                        val currentParameters = if (matchingFilterTrack != null) {
                            Log.d(TAG, "🕐 Found active filter track ${matchingFilterTrack.trackId}, getting current parameters with time")
                            matchingFilterTrack.getCurrentParameters(globalPlaybackTime)
                        } else {
                            Log.d(TAG, "⚠️ No active filter track found, using layer params without time")
                            mainTrackLayer.shaderParams
                        }

                        // Bundles the main layer's shader settings with the resolved parameters so
                        // that the transition manager can apply them to the composited transition.
                        postProcessingFilter = TransitionTrackManager.FilterInfo(
                            shaderType = mainTrackLayer.predefinedShaderType,
                            customVertexShader = mainTrackLayer.customVertexShader,
                            customFragmentShader = mainTrackLayer.customFragmentShader,
                            intensity = mainTrackLayer.shaderIntensity,
                            parameters = currentParameters
                        )
                    } else {
                        Log.d(TAG, "🔍 No filter detected on main track layer")
                    }

                    // On the filter branch, TransitionTrackManager does both the transition and
                    // the filter, and no presentOffscreenToScreen call is made here. On the other
                    // branch, the timeline is advanced first and the off-screen result is then
                    // presented.
                    if (postProcessingFilter != null) {
                        // Render transition with filter effects applied
                        Log.d(TAG, "🎨 Rendering transition with post-processing filter: ${postProcessingFilter.shaderType ?: "custom"}")
                        transitionTrackManager?.renderTransitionWithFilter(globalPlaybackTime, postProcessingFilter)
                    } else {
                        // Render transitions without effects
                        Log.d(TAG, "🎬 Rendering transition without filter")
                        transitionTrackManager?.updateTimeline(globalPlaybackTime)
                        renderManager.presentOffscreenToScreen()
                    }

                    // Apply overlays on top of composited transition
                    val transitionAllLayers = layerManager.getVisibleLayers()
                    // The main track is excluded because the transition already drew it. Video
                    // layers pass only when they are VIDEO_OVERLAY tracks. Every other layer type
                    // passes.
                    val overlayLayers = transitionAllLayers.filter { layer ->
                        when (layer) {
                            is MainTrackLayerData -> false // Skip main track - already rendered in transition
                            is VideoLayerData -> layer.videoTrack.trackType == BaseTrack.TrackType.VIDEO_OVERLAY // Only overlay videos
                            else -> true // Include text, sticker, filter, animation layers
                        }
                    }

                    if (overlayLayers.isNotEmpty()) {
                        renderManager.renderOverlayLayers(overlayLayers, outputWidth, outputHeight)

                        // Used only for the log. "text/stickers" counts every overlay that is not
                        // a video layer, including filter and animation layers.
                        val textOverlayCount = overlayLayers.count { layer ->
                            layer !is VideoLayerData
                        }

                        val videoOverlayCount = overlayLayers.count { layer ->
                            layer is VideoLayerData && layer.videoTrack.trackType == BaseTrack.TrackType.VIDEO_OVERLAY
                        }

                        Log.d(TAG, "🎨 Rendered ${overlayLayers.size} overlay layers during transition: text/stickers=$textOverlayCount, overlay_videos=$videoOverlayCount")
                    }

                    // A single swap publishes both the transition and its overlays, so the screen
                    // never shows the transition without its overlays.
                    glContextManager.swapBuffers()

                    Log.d(TAG, "🎨 Transition ${if (postProcessingFilter != null) "with filter" else "without filter"} + overlays render completed")

                } else if (activeTransitions.isEmpty()) {
                    // Normal mode: render all layers directly (including overlay texts, stickers, etc.)
                    val allLayers = layerManager.getVisibleLayers()
                    // In normal mode RenderManager receives the full visible list and output size,
                    // and no swap is issued here.
                    renderManager.renderFrame(allLayers, outputWidth, outputHeight)
                }

                frameCount++
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error rendering frame", e)
        }
    }

    /**
     * This value is used by the render loop only when no playbackTimeProvider is set.
     */
    fun setCurrentPlaybackTime(time: Double) {
        currentPlaybackTime = time
    }

    /**
     * LayerManager sees the new ID on its next provider call. Later shader application and
     * clearing target this ID.
     */
    fun setCurrentMainLayerId(layerId: String) {
        currentMainLayerId = layerId
        Log.d(TAG, "🎯 Set current main layer ID: $layerId")
    }

    /**
     * Auto-resume after a seek requires playing and not paused. For example, (true, true) gives
     * false, and (true, false) gives true.
     */
    fun setPlaybackState(isPlaying: Boolean, isPaused: Boolean) {
        this.isPlayingState = isPlaying
        this.isPausedState = isPaused
    }

    private fun shouldAutoResumeVisibility(): Boolean {
        return isPlayingState && !isPausedState
    }

    /**
     * Replaces any earlier provider, and from then on currentPlaybackTime is ignored by
     * getCurrentPlaybackTime. For example, a provider returning the Int 12 yields 12.0.
     */
    fun setPlaybackTimeProvider(provider: () -> Number) {
        playbackTimeProvider = provider
    }

    fun getCurrentPlaybackTime(): Double {
        return playbackTimeProvider?.invoke()?.toDouble() ?: currentPlaybackTime
    }

    /**
     * Only updateActiveFilters uses this value. It must expose a public getFilterTracks method
     * that returns a List.
     */
    fun setTrackManager(trackManager: Any) {
        this.trackManager = trackManager
    }

    // Render a single frame at the given time for export
    fun renderFrameForExportAt(timeSeconds: Double) {
        // Uses the same lock as live rendering so that export frames never interleave with
        // render-loop frames. Unlike renderFrame, it does not acquire the context or drain GL
        // errors here, and it prepares only main-track frames. Transitions are drawn with a null
        // filter and then presented. When transitions are active but declined, it falls through to
        // a normal render instead of drawing nothing.
        synchronized(glContextManager) {
            try {
                val baseTime = timeSeconds

                // Keep the playback time in sync with the exported frame
                currentPlaybackTime = baseTime

                // Ensure main track dynamic frames are prepared during export
                try {
                    layerManager.prepareMainTrackDynamicFrames(baseTime)
                } catch (e: Exception) {
                    Log.w(TAG, "prepareMainTrackDynamicFrames (export) error: ${e.message}")
                }

                val activeTransitions = transitionTrackManager?.getActiveTransitions(baseTime) ?: emptyList()
                val shouldRenderTransition = activeTransitions.isNotEmpty() &&
                                            transitionTrackManager?.shouldRenderTransitions(baseTime) ?: false

                if (shouldRenderTransition) {
                    // Use existing transition system with off-screen rendering
                    renderManager.beginOffscreenFrame(outputWidth, outputHeight)
                    transitionTrackManager?.renderTransitionWithFilter(baseTime, null)
                    renderManager.presentOffscreenToScreen()

                    // Apply overlays on top of composited transition
                    val transitionAllLayers = layerManager.getVisibleLayers()
                    // Uses the same overlay selection as live transition rendering: no main track,
                    // only VIDEO_OVERLAY videos, and every other layer type.
                    val overlayLayers = transitionAllLayers.filter { layer ->
                        when (layer) {
                            is MainTrackLayerData -> false // Skip main track - already rendered in transition
                            is VideoLayerData -> layer.videoTrack.trackType == BaseTrack.TrackType.VIDEO_OVERLAY // Only overlay videos
                            else -> true // Include text, sticker, filter, animation layers
                        }
                    }

                    if (overlayLayers.isNotEmpty()) {
                        renderManager.renderOverlayLayers(overlayLayers, outputWidth, outputHeight)
                    }

                    // Issued once after the transition and its overlays are drawn.
                    glContextManager.swapBuffers()
                } else {
                    // Normal mode: render all layers directly (including overlay texts, stickers, etc.)
                    val allLayers = layerManager.getVisibleLayers()
                    renderManager.renderFrame(allLayers, outputWidth, outputHeight)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to render frame for export at ${timeSeconds}", e)
            }
        }
    }

    /**
     * Returns false before initialize. Otherwise it returns LayerManager's result.
     */
    fun createVideoLayer(videoTrack: VideoTrack): Boolean {
        if (!isInitialized) {
            Log.w(TAG, "Compositor not initialized")
            return false
        }

        return layerManager.createLayer(videoTrack)
    }

    /**
     * Create main track layer at the current output size
     */
    fun createMainTrackLayer(layerId: String, segmentPlayerManager: SegmentPlayerManager? = null): Boolean {
        if (!isInitialized) {
            Log.w(TAG, "Compositor not initialized")
            return false
        }

        // The layer is created at the current canvas size. setOutputSize later resizes it through
        // updateAllLayersForNewSize as a "main" layer.
        val success = layerManager.createMainTrackLayer(layerId, outputWidth, outputHeight, segmentPlayerManager)
        if (success) {
            Log.d(TAG, "Created main track layer $layerId with size: ${outputWidth}x${outputHeight}")
        }
        return success
    }

    /**
     * Load video into the given layer
     */
    fun loadVideoToLayer(layerId: String, videoPath: String, width: Double, height: Double): Boolean {
        // Has no initialization guard and forwards directly to LayerManager.
        return layerManager.loadVideoToLayer(layerId, videoPath, width, height)
    }

    /**
     * After a successful removal of a FILTER overlay, shaders are stripped from the main layer,
     * but only if it carries one, and from every active overlay. Cleanup failures are logged but
     * do not change the result, which reflects only the removal.
     */
    fun removeVideoLayer(layerId: String): Boolean {
        // Check if this is a filter layer before removing
        val overlayLayer = layerManager.getOverlay(layerId)
        val isFilterLayer = overlayLayer?.layerType == OverlayLayerType.FILTER

        val removed = layerManager.removeLayer(layerId)

        // If a filter layer was removed, clear all filter effects
        if (removed && isFilterLayer) {
            try {
                var hasChanges = false

                // Clear filter effects from all layers
                val allLayers = layerManager.getVisibleLayers()
                val mainTrackLayer = allLayers.find { it is MainTrackLayerData } as? MainTrackLayerData

                if (mainTrackLayer != null && (mainTrackLayer.customFragmentShader != null || mainTrackLayer.predefinedShaderType != null)) {
                    // Clears by currentMainLayerId, while the shader check above looks at the
                    // first visible MainTrackLayerData.
                    if (layerManager.clearShaderFromLayer(currentMainLayerId)) {
                        hasChanges = true
                    } else {
                        Log.w(TAG, "⚠️ Failed to clear filter effects from main track layer")
                    }
                }

                // Clear filters from overlay layers
                val overlayLayerIds = layerManager.getAllActiveOverlayLayerIds()
                overlayLayerIds.forEach { id ->
                    if (layerManager.clearShaderFromLayer(id)) {
                        hasChanges = true
                    } else {
                        Log.w(TAG, "⚠️ Failed to clear filter effects from overlay layer $id")
                    }
                }

                if (hasChanges) {
                    Log.d(TAG, "✅ Filter cleanup completed")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error clearing filter effects after filter layer removal", e)
            }
        }

        return removed
    }

    fun playVideoLayer(layerId: String): Boolean {
        return layerManager.playLayer(layerId)
    }

    fun pauseVideoLayer(layerId: String): Boolean {
        return layerManager.pauseLayer(layerId)
    }

    /**
     * Calls with two arguments resolve to this overload, since Kotlin prefers the candidate that
     * needs no default arguments. It forwards with isGraphSeek set to false.
     */
    fun seekVideoLayer(layerId: String, position: Double): Boolean {
        return seekVideoLayer(layerId, position, false)
    }

    fun seekVideoLayer(layerId: String, position: Double, isGraphSeek: Boolean = false): Boolean {
        // The auto-resume flag is computed at call time from the last setPlaybackState values.
        return layerManager.seekLayer(layerId, position, shouldAutoResumeVisibility(), isGraphSeek)
    }

    fun setLayerAlpha(layerId: String, alpha: Float): Boolean {
        return layerManager.setLayerAlpha(layerId, alpha)
    }

    fun setLayerPosition(layerId: String, centerX: Float, centerY: Float, width: Float, height: Float): Boolean {
        return layerManager.setLayerPosition(layerId, centerX, centerY, width, height)
    }

    fun setLayerVisibility(layerId: String, visible: Boolean): Boolean {
        return layerManager.setLayerVisibility(layerId, visible)
    }

    fun setLayerSelected(layerId: String, selected: Boolean): Boolean {
        return layerManager.setLayerSelected(layerId, selected)
    }

    fun getLayerMpvPlayer(layerId: String): MpvPlayer? {
        return layerManager.getLayerMpvPlayer(layerId)
    }

    /**
     * Toggles the layer's shader without supplying any shader: both sources are null, intensity is
     * 1.0 and parameters are empty. LayerManager decides what enabling means with nothing
     * supplied.
     */
    fun setLayerShaderEnabled(layerId: String, enabled: Boolean): Boolean {
        return applyShaderToLayer(layerId, null, null, null, 1.0f, emptyMap(), enabled)
    }

    /**
     * Always enables the shader, with intensity 1.0 and no parameters.
     */
    fun setLayerCustomShader(layerId: String, vertexShader: String, fragmentShader: String): Boolean {
        return applyShaderToLayer(layerId, vertexShader, fragmentShader, null, 1.0f, emptyMap(), true)
    }

    /**
     * Supplies only the predefined type name and intensity, with no custom sources.
     */
    fun setLayerPredefinedShader(layerId: String, shaderType: String, intensity: Float): Boolean {
        return applyShaderToLayer(layerId, null, null, shaderType, intensity, emptyMap(), true)
    }

    /**
     * The Flutter id is a Long, and toInt keeps only its low 32 bits. Returns null when there is
     * no output texture or the lookup throws.
     */
    fun getOutputTextureId(): Int? {
        return try {
            outputTextureEntry?.id()?.toInt()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get output texture ID", e)
            null
        }
    }

    fun getOutputSurfaceTexture(): SurfaceTexture? {
        return outputTextureEntry?.surfaceTexture()
    }

    /**
     * A missing texture is reported as textureId -1. If an exception occurs, a smaller map with
     * "error" and "isInitialized" is returned instead.
     */
    fun getOutputTextureInfo(): Map<String, Any> {
        return try {
            val textureId = getOutputTextureId()
            val surfaceTexture = getOutputSurfaceTexture()
            mapOf(
                "textureId" to (textureId ?: -1),
                "width" to outputWidth,
                "height" to outputHeight,
                "hasSurfaceTexture" to (surfaceTexture != null),
                "isInitialized" to isInitialized
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get output texture info", e)
            mapOf(
                "error" to (e.message ?: "Unknown error"),
                "isInitialized" to isInitialized
            )
        }
    }

    fun getOutputSize(): Pair<Int, Int> {
        return Pair(outputWidth, outputHeight)
    }

    /**
     * Requires initialize. It updates the buffer size, then either refreshes the viewport on a
     * live context or rebuilds the GL context and RenderManager over the same SurfaceTexture. It
     * then rescales layers if the size changed and forces an immediate frame. The size fields are
     * assigned before the GL work, so if a later step throws they keep the new size while false is
     * returned.
     */
    fun setOutputSize(width: Int, height: Int): Boolean {
        if (!isInitialized) {
            Log.w(TAG, "Compositor not initialized")
            return false
        }

        try {
            val oldWidth = outputWidth
            val oldHeight = outputHeight

            outputWidth = width
            outputHeight = height

            // Update surface texture buffer size
            outputTextureEntry?.surfaceTexture()?.setDefaultBufferSize(width, height)

            // Check if GL context is valid, reinitialize if needed; under the lock, as in renderFrame
            synchronized(glContextManager) {
                // makeCurrent runs only when the context reports itself initialized. A failure of
                // either check leads to full reinitialization rather than an error.
                if (glContextManager.isInitialized && glContextManager.makeCurrent()) {
                    Log.d(TAG, "GL context valid, updating viewport only...")
                    // Update viewport and render manager with new size
                    renderManager.updateViewport(width, height)
                } else {
                    Log.d(TAG, "GL context invalid, reinitializing...")
                    // Need to reinitialize GL context since it was released
                    val surface = Surface(outputTextureEntry?.surfaceTexture())
                    glContextManager.initialize(surface, width, height)
                    renderManager.initialize(width, height)
                }
            }

            // Update all layers to match the new size (only if size actually changed)
            if (oldWidth > 0 && oldHeight > 0 && (oldWidth != width || oldHeight != height)) {
                Log.d(TAG, "Output size changed from ${oldWidth}x${oldHeight} to ${width}x${height}, updating layers")
                updateAllLayersForNewSize(width, height, oldWidth, oldHeight)
            } else {
                Log.d(TAG, "First time setting output size to ${width}x${height} or size unchanged")
            }

            // Force render a frame to refresh the display
            Log.d(TAG, "About to force render frame after size update to ${width}x${height}")
            // Draws right away so the display reflects the new size without waiting for the next
            // loop tick or frame callback.
            forceRenderFrame()

            Log.d(TAG, "Output size updated to: ${width}x${height}")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set output size", e)
            return false
        }
    }

    /**
     * Walks LayerManager's per-layer info maps. "main" layers are recentered to fill the new
     * canvas. "overlay" layers are scaled from their original placement relative to the output
     * size that placement was made for. Layer types other than these two are left unchanged, and
     * any exception stops the remaining layers.
     */
    private fun updateAllLayersForNewSize(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
        try {
            // Get all layer information
            val layersInfo = layerManager.getAllLayersInfo()

            Log.d(TAG, "Updating all layers for new size ${newWidth}x${newHeight} from ${oldWidth}x${oldHeight}, found ${layersInfo.size} layers")

            // Calculate scale factors
            val scaleX = newWidth.toFloat() / oldWidth.toFloat()
            val scaleY = newHeight.toFloat() / oldHeight.toFloat()

            Log.d(TAG, "Scale factors: scaleX=$scaleX, scaleY=$scaleY")

            // Update each layer to match the new size using original dimensions
            layersInfo.forEach { layerInfo ->
                val layerId = layerInfo["layerId"] as? String
                val layerType = layerInfo["type"] as? String

                // Entries without a String layerId or type cannot be addressed and are skipped.
                if (layerId == null || layerType == null) return@forEach

                Log.d(TAG, "Processing layer $layerId, type: $layerType")

                when (layerType) {
                    "main" -> {
                        // Main track layer - always fills entire canvas
                        if (layerManager.hasMainTrackLayer(layerId)) {
                            // For a 1280x720 canvas the main layer gets center (640, 360) and size
                            // 1280x720.
                            val newCenterX = newWidth.toFloat() / 2.0f
                            val newCenterY = newHeight.toFloat() / 2.0f

                            Log.d(TAG, "Updating main track layer $layerId: centerX=$newCenterX, centerY=$newCenterY, width=$newWidth, height=$newHeight")

                            val success = layerManager.setLayerPosition(layerId, newCenterX, newCenterY, newWidth.toFloat(), newHeight.toFloat())
                            if (success) {
                                Log.d(TAG, "Successfully updated main track layer $layerId position for new size")
                            } else {
                                Log.w(TAG, "Failed to update main track layer $layerId position")
                            }
                        }
                    }
                    "overlay" -> {
                        // Get original dimensions from layer info
                        val originalX = layerInfo["originalX"] as? Float
                        val originalY = layerInfo["originalY"] as? Float
                        val originalWidth = layerInfo["originalWidth"] as? Float
                        val originalHeight = layerInfo["originalHeight"] as? Float
                        // When the map does not record the output size the placement was made for,
                        // the previous output size is assumed.
                        val originalOutputWidth = layerInfo["originalOutputWidth"] as? Float ?: oldWidth.toFloat()
                        val originalOutputHeight = layerInfo["originalOutputHeight"] as? Float ?: oldHeight.toFloat()

                        // All four originals must be present to use them. Otherwise all four come
                        // from the layer's current geometry.
                        val (baseX, baseY, baseWidth, baseHeight) = if (originalX != null && originalY != null &&
                                                                      originalWidth != null && originalHeight != null) {
                            Log.d(TAG, "Using original dimensions for layer $layerId: original=($originalX, $originalY, ${originalWidth}x$originalHeight) in ${originalOutputWidth}x${originalOutputHeight}")
                            // Use original dimensions for proper scaling
                            arrayOf(originalX, originalY, originalWidth, originalHeight)
                        } else {
                            // Fallback to current dimensions if original not available
                            val fallbackX = (layerInfo["x"] as? Float) ?: (newWidth.toFloat() / 2.0f)
                            val fallbackY = (layerInfo["y"] as? Float) ?: (newHeight.toFloat() / 2.0f)
                            val fallbackWidth = (layerInfo["width"] as? Float) ?: newWidth.toFloat()
                            val fallbackHeight = (layerInfo["height"] as? Float) ?: newHeight.toFloat()

                            Log.d(TAG, "No original dimensions for layer $layerId, using current: ($fallbackX, $fallbackY, ${fallbackWidth}x${fallbackHeight})")
                            arrayOf(fallbackX, fallbackY, fallbackWidth, fallbackHeight)
                        }

                        // Calculate proportional scale based on original output size vs new output size
                        val proportionalScaleX = newWidth.toFloat() / originalOutputWidth
                        val proportionalScaleY = newHeight.toFloat() / originalOutputHeight

                        // Determine layer type for specialized scaling
                        val overlayTypeStr = layerInfo["overlayType"] as? String

                        val scaledX: Float
                        val scaledY: Float
                        val scaledWidth: Float
                        val scaledHeight: Float

                        // Stickers and text keep their aspect ratio by using the smaller axis
                        // scale. Going from 1920x1080 to 1080x1920 gives scales 0.5625 and ≈1.778,
                        // so the uniform scale is 0.5625. A 400x200 sticker at (960, 540) becomes
                        // 225x112.5 at (540, 960).
                        if (overlayTypeStr == "STICKER" || overlayTypeStr == "TEXT") {
                            // For stickers and text, scale the size uniformly to keep the aspect ratio
                            val uniformScale = minOf(proportionalScaleX, proportionalScaleY)

                            // Keep the proportional position but apply more consistent scaling for size
                            scaledX = baseX * proportionalScaleX
                            scaledY = baseY * proportionalScaleY
                            scaledWidth = baseWidth * uniformScale
                            scaledHeight = baseHeight * uniformScale

                            Log.d(TAG, "Updating overlay layer $layerId ($overlayTypeStr) with uniform scaling: " +
                                  "originalOutput=${originalOutputWidth}x${originalOutputHeight}, " +
                                  "newOutput=${newWidth}x${newHeight}, " +
                                  "scaleFactors=(${proportionalScaleX}, ${proportionalScaleY}), " +
                                  "uniformScale=$uniformScale, " +
                                  "base=($baseX, $baseY, ${baseWidth}x${baseHeight}), " +
                                  "scaled=($scaledX, $scaledY, ${scaledWidth}x${scaledHeight})")
                        } else {
                            // For other overlay types (images, videos), use proportional scaling
                            scaledX = baseX * proportionalScaleX
                            scaledY = baseY * proportionalScaleY
                            scaledWidth = baseWidth * proportionalScaleX
                            scaledHeight = baseHeight * proportionalScaleY

                            Log.d(TAG, "Updating overlay layer $layerId ($overlayTypeStr) with proportional scaling: " +
                                  "base=($baseX, $baseY, ${baseWidth}x${baseHeight}), " +
                                  "scaled=($scaledX, $scaledY, ${scaledWidth}x${scaledHeight})")
                        }

                        // Apply the calculated values to the layer
                        val success = layerManager.setLayerPosition(layerId, scaledX, scaledY, scaledWidth, scaledHeight)
                        if (success) {
                            Log.d(TAG, "Successfully updated overlay layer $layerId position for new size")
                        } else {
                            Log.w(TAG, "Failed to update overlay layer $layerId position")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating layers for new size", e)
        }
    }

    /**
     * Single-shot normal render under the GL lock, with no context-recovery retry. It advances the
     * transition timeline using the stored currentPlaybackTime rather than the provider, then
     * renders every visible layer without the transition path.
     */
    private fun forceRenderFrame() {
        try {
            // Only force render if the GL context can be made current
            synchronized(glContextManager) {
                if (!glContextManager.makeCurrent()) {
                    Log.w(TAG, "Failed to make GL context current for forced render")
                    return
                }

                // Get all visible layers and render immediately
                val allLayers = layerManager.getVisibleLayers()

                // 🎬 Temporal state updates for immediate renders (overlays)
                transitionTrackManager?.updateTimeline(currentPlaybackTime)

                renderManager.renderFrame(allLayers, outputWidth, outputHeight)

                Log.d(TAG, "Force rendered frame with new size: ${outputWidth}x${outputHeight}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in forced frame render", e)
        }
    }

    /**
     * Each component is clamped to 0–255 and then normalized for RenderManager. For example, (300,
     * -5, 128, 255) is stored as (255, 0, 128, 255) and sent as (1.0, 0.0, ≈0.502, 1.0). The
     * result is whatever RenderManager.setBackgroundColor returns, or false if anything throws.
     */
    fun setBackgroundColor(red: Int, green: Int, blue: Int, alpha: Int = 255): Boolean {
        return try {
            // Clamp values to 0-255 range
            val clampedRed = max(0, min(255, red))
            val clampedGreen = max(0, min(255, green))
            val clampedBlue = max(0, min(255, blue))
            val clampedAlpha = max(0, min(255, alpha))

            // Store background color components
            backgroundRed = clampedRed
            backgroundGreen = clampedGreen
            backgroundBlue = clampedBlue
            backgroundAlpha = clampedAlpha

            Log.d(TAG, "Set background color: R=$clampedRed, G=$clampedGreen, B=$clampedBlue, A=$clampedAlpha")

            // Update render manager immediately
            renderManager.setBackgroundColor(
                clampedRed / 255f,
                clampedGreen / 255f,
                clampedBlue / 255f,
                clampedAlpha / 255f
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set background color", e)
            false
        }
    }

    /**
     * The overlay is laid out against the current canvas size, passed as floats.
     */
    fun addCanvasBasedTextOverlay(textTrack: TextTrack): Boolean {
        Log.d(TAG, "Adding Canvas-based text overlay: ${textTrack.trackId}")

        // Use Canvas-based approach for better native MPV integration
        return layerManager.addCanvasBasedTextOverlay(textTrack, outputWidth.toFloat(), outputHeight.toFloat())
    }

    /**
     * Uses removeOverlay rather than removeVideoLayer, so no filter cleanup runs here.
     */
    fun removeTextOverlay(layerId: String): Boolean {
        return layerManager.removeOverlay(layerId)
    }

    fun addStickerOverlay(stickerTrack: StickerTrack): Boolean {
        return layerManager.addStickerOverlay(stickerTrack, outputWidth.toFloat(), outputHeight.toFloat())
    }

    fun removeStickerOverlay(layerId: String): Boolean {
        return layerManager.removeOverlay(layerId)
    }

    /**
     * The loop is stopped first so that no frame draws while layers, the renderer and the GL
     * context are torn down in that order, after which the output texture is released. An
     * exception from any step skips the remaining steps, and isInitialized is then not reset.
     */
    fun dispose() {
        try {
            stopRendering()
            layerManager.dispose()
            renderManager.dispose()
            glContextManager.dispose()
            outputTextureEntry?.release()
            outputTextureEntry = null
            isInitialized = false
            Log.d(TAG, "Video compositor disposed")
        } catch (e: Exception) {
            Log.e(TAG, "Error disposing compositor", e)
        }
    }

    // Filter management system
    fun applyShaderToLayer(
        layerId: String,
        customVertexShader: String?,
        customFragmentShader: String?,
        predefinedShaderType: String?,
        intensity: Float,
        params: Map<String, Float>,
        enabled: Boolean
    ): Boolean {
        return layerManager.applyShaderToLayer(layerId, customVertexShader, customFragmentShader, predefinedShaderType, intensity, params, enabled)
    }

    /**
     * Apply custom shader to the main layer and all active overlay layers
     */
    fun applyCustomShader(trackId: String, customVertexShader: String?, fragmentShader: String, intensity: Float, parameters: Map<String, Float>): Boolean {
        return try {
            Log.d(TAG, "🎨 APPLYING CUSTOM SHADER: track=$trackId, intensity=$intensity")
            Log.d(TAG, "🎯 Target main layer: $currentMainLayerId")
            Log.d(TAG, "🔧 DEBUG: isApplyingCompositeShader=$isApplyingCompositeShader, lastCompositeTrackIds=$lastCompositeTrackIds")

            // Prevent redundant individual shader application that might interfere with active composite shader
            if (isApplyingCompositeShader && !trackId.startsWith("composite_")) {
                Log.w(TAG, "🚫 BLOCKING INDIVIDUAL SHADER: Composite shader is active, ignoring individual shader application for track $trackId")
                return true // Return success to prevent error handling
            }

            // Double-check for any redundant shader applications
            if (trackId.startsWith("composite_")) {
                // Extract actual track IDs from composite trackId (format: "composite_trackId1_trackId2_...")
                val actualTrackIds = trackId.substringAfter("composite_").split("_").toSet()
                // Mark that we're applying a composite shader
                isApplyingCompositeShader = true
                lastCompositeTrackIds = actualTrackIds
                Log.d(TAG, "🔀 COMPOSITE SHADER ACTIVE: Applied for tracks $actualTrackIds")
            } else {
                // Check if this is a redundant individual application
                if (lastCompositeTrackIds.contains(trackId)) {
                    Log.w(TAG, "🚫 BLOCKING REDUNDANT SHADER: Track $trackId is already part of active composite shader")
                    return true // Return success to prevent further processing
                }
            }

            // Apply to main track layer
            var success = layerManager.applyShaderToLayer(
                currentMainLayerId,
                customVertexShader,
                fragmentShader,
                null, // not predefined
                intensity,
                parameters,
                true // always enable custom shaders
            )

            if (success) {
                Log.d(TAG, "✅ MAIN SHADER SUCCESS: Applied shader to main layer $currentMainLayerId (from filter track $trackId)")
            } else {
                Log.w(TAG, "⚠️ MAIN SHADER WARNING: Failed to apply shader to main layer $currentMainLayerId (from filter track $trackId)")
            }

            // Also apply to all active overlay layers (videos, texts, stickers, etc.)
            val activeOverlayLayerIds = layerManager.getAllActiveOverlayLayerIds()
            activeOverlayLayerIds.forEach { overlayLayerId ->
                val overlaySuccess = layerManager.applyShaderToLayer(
                    overlayLayerId,
                    customVertexShader,
                    fragmentShader,
                    null, // not predefined
                    intensity,
                    parameters,
                    true // always enable custom shaders
                )

                if (overlaySuccess) {
                    Log.d(TAG, "✅ OVERLAY SHADER SUCCESS: Applied shader to overlay layer $overlayLayerId (from filter track $trackId)")
                } else {
                    Log.w(TAG, "⚠️ OVERLAY SHADER WARNING: Failed to apply shader to overlay layer $overlayLayerId (from filter track $trackId)")
                    // Continue with the remaining layers, but report failure
                    success = false
                }
            }

            // Return success only if all layers received the shader
            if (success) {
                Log.d(TAG, "🔄 SHADER APPLIED: Shader will be rendered in next frame cycle")
            }
            success
        } catch (e: Exception) {
            Log.e(TAG, "❌ CUSTOM SHADER ERROR: Failed to apply custom shader for track $trackId", e)
            false
        }
    }

    /**
     * trackId is used only in logs. This clears the main layer and every active overlay regardless
     * of which track applied the shader. Unlike clearAllFilters, it leaves the composite flags
     * unchanged.
     */
    fun clearFilters(trackId: String): Boolean {
        return try {
            Log.d(TAG, "Clearing filters for track $trackId")
            Log.d(TAG, "🎯 Target main layer: $currentMainLayerId")
            var success = true

            // Clear shader from main track layer (where filters are applied)
            if (!layerManager.clearShaderFromLayer(currentMainLayerId)) {
                Log.w(TAG, "Failed to clear filters from main layer for track $trackId")
                success = false
            }

            // Also clear shaders from all overlay layers for complete cleanup
            val activeOverlayLayerIds = layerManager.getAllActiveOverlayLayerIds()
            activeOverlayLayerIds.forEach { overlayLayerId ->
                if (!layerManager.clearShaderFromLayer(overlayLayerId)) {
                    Log.w(TAG, "Failed to clear filters from overlay layer $overlayLayerId for track $trackId")
                    success = false
                } else {
                    Log.d(TAG, "✅ Cleared filters from overlay layer: $overlayLayerId")
                }
            }

            if (success) {
                Log.d(TAG, "Successfully cleared filters for track $trackId")
            } else {
                Log.w(TAG, "Partially failed to clear filters for track $trackId")
            }
            success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear filters for track $trackId", e)
            false
        }
    }

    /**
     * Update active filter states based on current time.
     * Only the no-filter and single-filter cases are applied; otherwise false is returned.
     */
    fun updateActiveFilters(currentTime: Double): Boolean {
        try {
            // Get all filter tracks and check which ones should be active at current time
            val trackManagerRef = trackManager
            if (trackManagerRef == null) {
                Log.d(TAG, "⚠️ No TrackManager reference, skipping filter update")
                return true // Not an error, just no tracks to process
            }

            // Use reflection to get filter tracks
            val getFilterTracksMethod = trackManagerRef.javaClass.getMethod("getFilterTracks")
            @Suppress("UNCHECKED_CAST")
            val filterTracks = getFilterTracksMethod.invoke(trackManagerRef) as List<Any>

            // Find active filter track at current time
            val activeFilterTracks = mutableListOf<Any>()
            for (track in filterTracks) {
                val isActive = try {
                    // getMethod finds only public methods. Double::class.java is the primitive
                    // double type, so the method must take a primitive double.
                    val shouldBeActiveMethod = track.javaClass.getMethod("shouldBeActiveAtTime", Double::class.java)
                    val active = shouldBeActiveMethod.invoke(track, currentTime) as Boolean

                    // trackId is read from the direct superclass. Because this read sits inside
                    // the same try, a track whose superclass lacks that field is treated as
                    // inactive even when shouldBeActiveAtTime returned true.
                    val trackIdField = track.javaClass.superclass.getDeclaredField("trackId")
                    trackIdField.isAccessible = true
                    val trackId = trackIdField.get(track) as String
                    Log.d(TAG, "🔍 Filter track $trackId: active=$active at time=$currentTime")
                    active
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to check filter track active state", e)
                    false
                }

                if (isActive) {
                    activeFilterTracks.add(track)
                }
            }

            // If no filter tracks are active at current time, clear all filters
            if (activeFilterTracks.isEmpty()) {
                Log.d(TAG, "🧹 No active filters, clearing all effects")
                return clearAllFilters()
            }

            if (activeFilterTracks.size == 1) {
                // Reset composite shader flag when single filter is applied
                isApplyingCompositeShader = false
                lastCompositeTrackIds = emptySet()

                // Apply the single active filter track
                val activeFilterTrack = activeFilterTracks[0]

                // Get track info
                val trackIdField = activeFilterTrack.javaClass.superclass.getDeclaredField("trackId")
                trackIdField.isAccessible = true
                val trackId = trackIdField.get(activeFilterTrack) as String

                Log.d(TAG, "🎯 Single active filter: $trackId")
                return applySingleFilter(activeFilterTrack, currentTime)
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ FILTER UPDATE ERROR: Failed to update active filters", e)
        }
        return false
    }

    /**
     * Apply single filter effect
     */
    private fun applySingleFilter(filterTrack: Any, currentTime: Double): Boolean {
        return try {
            // Get track info using reflection
            val trackIdField = filterTrack.javaClass.superclass.getDeclaredField("trackId")
            trackIdField.isAccessible = true
            val trackId = trackIdField.get(filterTrack) as String

            // Get current parameters at the given time
            val getCurrentParametersMethod = filterTrack.javaClass.getDeclaredMethod("getCurrentParameters", Double::class.java)
            @Suppress("UNCHECKED_CAST")
            val parameters = getCurrentParametersMethod.invoke(filterTrack, currentTime) as Map<String, Float>

            // Get shader content
            val customVertexShaderField = filterTrack.javaClass.getDeclaredField("customVertexShader")
            customVertexShaderField.isAccessible = true
            val customVertexShader = customVertexShaderField.get(filterTrack) as String?

            val customFragmentShaderField = filterTrack.javaClass.getDeclaredField("customFragmentShader")
            customFragmentShaderField.isAccessible = true
            val customFragmentShader = customFragmentShaderField.get(filterTrack) as String?

            // The track's own intensity, as the filter track applies it
            val intensity = filterTrack.javaClass.getMethod("getIntensity").invoke(filterTrack) as Float

            if (customFragmentShader != null) {
                applyCustomShader(trackId, customVertexShader, customFragmentShader, intensity, parameters)
            } else {
                Log.w(TAG, "⚠️ SINGLE FILTER WARNING: Fragment shader is null for track $trackId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ SINGLE FILTER ERROR: Failed to apply single filter", e)
            false
        }
    }

    /**
     * Clear all filters
     */
    private fun clearAllFilters(): Boolean {
        return try {
            // Reset composite shader flag when all filters are cleared
            isApplyingCompositeShader = false
            lastCompositeTrackIds = emptySet()

            var success = true

            // Clear filter effects from main layer
            if (!layerManager.clearShaderFromLayer(currentMainLayerId)) {
                Log.w(TAG, "Failed to clear filters from main layer")
                success = false
            }

            // Clear filters from overlay layers
            val overlayLayerIds = layerManager.getAllActiveOverlayLayerIds()
            overlayLayerIds.forEach { overlayLayerId ->
                if (!layerManager.clearShaderFromLayer(overlayLayerId)) {
                    Log.w(TAG, "Failed to clear filters from overlay layer $overlayLayerId")
                    success = false
                }
            }

            success
        } catch (e: Exception) {
            Log.e(TAG, "❌ CLEAR ALL FILTERS ERROR", e)
            false
        }
    }
}
