/*
 * Describes one main-track layer for the compositor. Position, size, alpha, rotation, visibility
 * and selection are read live from a segment lookup, with locally stored fallbacks when there is
 * none. The layer switches its texture source between the mpv player's surface texture and an
 * image texture it owns and releases itself. It also holds shader settings and caches the player's
 * video size, re-polling it at most every 100ms.
 */
package com.example.flutter_mpv_player.compositor.layer

import android.util.Log

import com.example.flutter_mpv_player.mpv.MpvPlayer
import com.example.flutter_mpv_player.track.SegmentPlayerManager

/**
 * Layer data for a main track video segment
 */
data class MainTrackLayerData(
    override val layerId: String,
    val mpvPlayer: MpvPlayer,
    override var textureId: Int = 0,
    var segmentReference: (() -> SegmentPlayerManager.VideoSegment?)? = null
) : LayerData {
    /**
     * Each read calls the segment lambda again, so values follow the segment as it changes. A null
     * lambda or a null segment falls back to the private defaults. For example, with no segment, x
     * is 960f until setFallbackPosition changes it.
     */
    override val x: Float get() = segmentReference?.invoke()?.x ?: fallbackX
    override val y: Float get() = segmentReference?.invoke()?.y ?: fallbackY
    override val width: Float get() = segmentReference?.invoke()?.width ?: fallbackWidth
    override val height: Float get() = segmentReference?.invoke()?.height ?: fallbackHeight
    override val alpha: Float get() = segmentReference?.invoke()?.alpha ?: fallbackAlpha
    override val rotation: Float get() = segmentReference?.invoke()?.rotation ?: fallbackRotation
    override val visible: Boolean get() = segmentReference?.invoke()?.visible ?: fallbackVisible
    override val selected: Boolean get() = segmentReference?.invoke()?.selected ?: fallbackSelected

    fun setFallbackPosition(x: Float, y: Float, width: Float, height: Float) {
        fallbackX = x; fallbackY = y; fallbackWidth = width; fallbackHeight = height
    }
    fun setFallbackAlpha(alpha: Float) { fallbackAlpha = alpha }
    fun setFallbackRotation(rotation: Float) { fallbackRotation = rotation }
    fun setFallbackVisibility(visible: Boolean) { fallbackVisible = visible }
    fun setFallbackSelected(selected: Boolean) { fallbackSelected = selected }

    /**
     * These are body properties, so the data-class equals, hashCode and copy ignore them. Two
     * layers with the same constructor values compare equal even if their fallbacks differ. The
     * default position values 960 and 540 are half of the default 1920 and 1080.
     */
    private var fallbackX = 960f
    private var fallbackY = 540f
    private var fallbackWidth = 1920f
    private var fallbackHeight = 1080f
    private var fallbackAlpha = 1f
    private var fallbackRotation = 0f
    private var fallbackVisible = true
    private var fallbackSelected = false

    /**
     * The texture and its registry entry are held only while contentType is IMAGE. They are
     * released whenever image content is replaced or cleared.
     */
    var customSurfaceTexture: android.graphics.SurfaceTexture? = null
    var customTextureEntry: io.flutter.view.TextureRegistry.SurfaceTextureEntry? = null
    var imagePath: String? = null
    var contentType: ContentType = ContentType.VIDEO
    enum class ContentType { VIDEO, IMAGE }

    var customVertexShaderInternal: String? = null
    override val customVertexShader: String? get() = customVertexShaderInternal
    var customFragmentShaderInternal: String? = null
    override val customFragmentShader: String? get() = customFragmentShaderInternal
    var predefinedShaderTypeInternal: String? = null
    override val predefinedShaderType: String? get() = predefinedShaderTypeInternal
    var shaderIntensityInternal: Float = 1.0f
    override val shaderIntensity: Float get() = shaderIntensityInternal
    val shaderParamsInternal = mutableMapOf<String, Float>()
    /**
     * toMap hands out a snapshot copy, so later setShaderParams calls do not change a map a caller
     * already holds.
     */
    override val shaderParams: Map<String, Float> get() = shaderParamsInternal.toMap()
    var shaderEnabledInternal = false
    /**
     * Only the flag changes; the shader sources, intensity and params are kept, so enabling again
     * restores the same shader.
     */
    fun setShaderEnabled(enabled: Boolean) {
        Log.d("MainTrackLayerData", "🔧 SETTING SHADER ENABLED: $enabled (was: $shaderEnabledInternal)")
        shaderEnabledInternal = enabled
        Log.d("MainTrackLayerData", "🔧 SHADER ENABLED SET: now=$shaderEnabledInternal, hasCustomShader=${hasCustomShader()}")
    }

    override val surfaceTexture: android.graphics.SurfaceTexture?
        get() {
            // In IMAGE mode the image texture is returned even if it is null. It never falls back
            // to the player's texture.
            if (contentType == ContentType.IMAGE) {
                return customSurfaceTexture
            }
            return mpvPlayer.getSurfaceTexture()
        }

    /**
     * Clear image content and reset to video
     */
    fun clearImageContent() {
        // Release failures are ignored so the fields below are still reset and the layer always
        // returns to VIDEO.
        try { customSurfaceTexture?.release() } catch (_: Exception) {}
        try { customTextureEntry?.release() } catch (_: Exception) {}
        customSurfaceTexture = null
        customTextureEntry = null
        imagePath = null
        contentType = ContentType.VIDEO
    }

    /**
     * Dynamic video dimensions from MPV
     * These values will update automatically when video loads
     */
    private var cachedVideoWidth: Int? = null
    private var cachedVideoHeight: Int? = null
    private var cachedAspectRatio: Float? = null
    private var lastUpdateTime = 0L
    
    /**
     * Update cached video dimensions if needed
     * Updates every 100ms to catch dimension changes
     */
    private fun refreshVideoSizeIfNeeded() {
        val now = System.currentTimeMillis()
        // A read happens when more than 100ms have passed or nothing is cached yet. lastUpdateTime
        // advances only on a valid size, so while the player reports null or zero, every access
        // queries it again.
        if (now - lastUpdateTime > 100 || cachedVideoWidth == null) {
            val width = mpvPlayer.getVideoWidth()
            val height = mpvPlayer.getVideoHeight()
            if (width != null && height != null && width > 0 && height > 0) {
                // The cache is overwritten only on a real change. For example, 1920x1080 gives an
                // aspect ratio of 1920/1080 ≈ 1.778, which stays cached until the size differs.
                if (cachedVideoWidth != width || cachedVideoHeight != height) {
                    cachedVideoWidth = width
                    cachedVideoHeight = height
                    cachedAspectRatio = width.toFloat() / height.toFloat()
                    android.util.Log.d("MainTrackLayerData", "Video size changed: ${width}x${height}, aspect ratio: $cachedAspectRatio")
                }
                lastUpdateTime = now
            }
        }
    }
    
    /**
     * Get current video width from MPV (dynamic)
     */
    val videoWidth: Int?
        get() {
            refreshVideoSizeIfNeeded()
            return cachedVideoWidth
        }
    
    /**
     * Get current video height from MPV (dynamic)
     */
    val videoHeight: Int?
        get() {
            refreshVideoSizeIfNeeded()
            return cachedVideoHeight
        }
    
    /**
     * Get current video aspect ratio from MPV (dynamic)
     */
    val videoAspectRatio: Float?
        get() {
            refreshVideoSizeIfNeeded()
            return cachedAspectRatio
        }

    fun setCustomShader(vertexShader: String?, fragmentShader: String?) {
        Log.d("MainTrackLayerData", "🎨 SETTING CUSTOM SHADER: vertex=${vertexShader?.take(30)}, fragment=${fragmentShader?.take(30)}")
        customVertexShaderInternal = vertexShader
        customFragmentShaderInternal = fragmentShader
        // Custom and predefined shaders exclude each other, and whichever setter runs last wins.
        // Neither setter touches the enabled flag.
        predefinedShaderTypeInternal = null // Custom shaders override predefined
        Log.d("MainTrackLayerData", "🎨 SHADER SET: hasCustomShader=${hasCustomShader()}, enabled=${shaderEnabledInternal}")
    }

    fun setPredefinedShader(shaderType: String?) {
        predefinedShaderTypeInternal = shaderType
        customVertexShaderInternal = null // Predefined shaders override custom
        customFragmentShaderInternal = null
    }

    fun setShaderIntensity(intensity: Float) {
        shaderIntensityInternal = intensity
    }

    fun setShaderParams(params: Map<String, Float>) {
        // The params are replaced as a whole, not merged; keys missing from params are dropped.
        shaderParamsInternal.clear()
        shaderParamsInternal.putAll(params)
    }

    /**
     * Reset all shader settings and disable shading
     */
    fun clearShaders() {
        customVertexShaderInternal = null
        customFragmentShaderInternal = null
        predefinedShaderTypeInternal = null
        // Unlike the two shader setters, clearing also resets intensity to 1.0 and disables
        // shading.
        shaderIntensityInternal = 1.0f
        shaderParamsInternal.clear()
        shaderEnabledInternal = false
    }
    
    /**
     * Set image content for this layer
     */
    fun setImageContent(surfaceTexture: android.graphics.SurfaceTexture?, textureEntry: io.flutter.view.TextureRegistry.SurfaceTextureEntry?, imagePath: String?) {
        // The previously owned texture and entry are released before the new ones are stored, so
        // this layer owns only one image texture at a time.
        try { customSurfaceTexture?.release() } catch (_: Exception) {}
        try { customTextureEntry?.release() } catch (_: Exception) {}
        customSurfaceTexture = surfaceTexture
        customTextureEntry = textureEntry
        this.imagePath = imagePath
        contentType = ContentType.IMAGE
    }

    /**
     * Returns this same instance, not a copy, so changes made through either reference are shared.
     */
    fun toLayerData(): LayerData = this
}
