/*
 * Models a timed overlay track that shows a sticker (image, GIF, SVG, Lottie or emoji) over video
 * and holds its appearance, animation and interaction settings. The caller drives it through
 * initialize, then update and render on each tick, and dispose at the end. Update decides activity
 * from the time window and advances the frame index. Render proceeds only when the track is
 * initialized, active and visible. Changing the resource through updateResourcePath clears the
 * initialized flag and frame state, reruns the type-specific loader and fires the content-change
 * callback, so initialize must run again before update or render do anything.
 */
package com.example.flutter_mpv_player.track

import android.util.Log

import com.example.flutter_mpv_player.compositor.VideoCompositorManager

/**
 * A track for displaying stickers, GIFs, and other overlay content.
 * Supports animations, interactivity, and dynamic content changes.
 */
class StickerTrack(
    trackId: String,
    private var _resourcePath: String,
    val stickerType: StickerType,
    trackIndex: Int,
    startTime: Double = 0.0,
    duration: Double = 3.0,
    rotation: Float = 0f
) : BaseTrack(trackId, TrackType.STICKER, trackIndex, startTime, duration) {
    
    companion object {
        private const val TAG = "StickerTrack"
    }
    
    /**
     * Sticker types supported by the track
     */
    enum class StickerType {
        IMAGE,      // Static images (PNG, JPG)
        GIF,        // Animated GIFs
        SVG,        // Vector graphics
        LOTTIE,     // Lottie animations
        EMOJI       // Emoji stickers
    }
    
    // Manual GIF frame selection
    var gifManualFrameIndex: Int? = null  // optional: use a specific GIF frame
    /**
     * Assigning this property directly skips the 0..1 clamp that setGifProgress applies.
     */
    var gifManualProgress: Float? = null   // optional: use progress 0.0-1.0 for frame selection
    fun setGifFrameIndex(index: Int?) { gifManualFrameIndex = index }
    /**
     * A null clears the manual progress; 1.4 is stored as 1.0 and -0.2 as 0.0.
     */
    fun setGifProgress(progress: Float?) { gifManualProgress = progress?.coerceIn(0f, 1f) }
    
    // Sticker properties
    // resourcePath is read-only from outside; the backing field is private.
    val resourcePath: String
        get() = _resourcePath
    
    // Internal setter path is managed by updateResourcePath() to keep behaviour consistent.
    // (No external can directly assign to resourcePath.)
    // Color/effect fields
    var brightnessAdjustment: Float = 0f      // -1.0f to 1.0f
    /**
     * setColorFilter clamps brightness, contrast and saturation to -1..1 and wraps the hue; direct
     * assignment to these fields bypasses both.
     */
    var contrastAdjustment: Float = 0f        // -1.0f to 1.0f
    var saturationAdjustment: Float = 0f      // -1.0f to 1.0f
    var hueShift: Float = 0f                  // degrees
    var loopAnimation: Boolean = true
    /**
     * Only setAnimation enforces this range; updateAnimation multiplies elapsed time by whatever
     * value is stored here.
     */
    var animationSpeed: Float = 1.0f          // 0.1f to 10.0f multiplier
    var borderEnabled: Boolean = false
    var borderColor: Int = 0xFFFFFFFF.toInt()
    var borderWidth: Float = 2f
    /**
     * Kept private so setCornerRadius can hold it at zero or above; copy writes the field directly
     * because it has access inside the class.
     */
    private var _cornerRadius: Float = 0f
    val cornerRadius: Float get() = _cornerRadius
    
    // Animation state
    private var currentFrame: Int = 0
    /**
     * Frame count of the loaded content; at 1 or less updateAnimation returns early and
     * currentFrame does not move.
     */
    private var totalFrames: Int = 1
    /**
     * Divides totalFrames to give one animation cycle in seconds, e.g. 60 frames at 30 fps is a
     * 2-second cycle.
     */
    var frameRate: Float = 30f
    private var animationStartTime: Double = 0.0
    
    // Layer integration
    private var isInitialized: Boolean = false
    
    /**
     * Invoked only by updateResourcePath, after a real path change and after the loader has run.
     */
    private var contentChangeCallback: (() -> Unit)? = null
    
    // Interactive feedback
    var clickable: Boolean = false
    var draggable: Boolean = false
    var resizable: Boolean = false
    
    /**
     * The constructor's rotation is written to the base-class property, since BaseTrack's
     * constructor does not take it.
     */
    init {
        // Apply rotation (base position / size handled in base class)
        this.rotation = rotation
    }
    
    /**
     * Load resource based on sticker type
     */
    private fun loadResourceBasedOnType() {
        // Every StickerType has a branch, so the when is exhaustive without an else.
        when (stickerType) {
            StickerType.IMAGE -> {
                loadStaticImage()
            }
            StickerType.GIF -> {
                loadAnimatedGif()
            }
            StickerType.SVG -> {
                loadSvgImage()
            }
            StickerType.LOTTIE -> {
                loadLottieAnimation()
            }
            StickerType.EMOJI -> {
                loadEmojiSticker()
            }
        }
    }
    
    /**
     * Load static image (PNG/JPG)
     */
    private fun loadStaticImage() {
        Log.d(TAG, "Loading static image: $resourcePath")
        // A single frame makes updateAnimation return immediately for static images.
        totalFrames = 1
        
        try {
            Log.d(TAG, "Static image loaded successfully: $resourcePath")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load static image: $resourcePath", e)
        }
    }
    
    /**
     * Load animated GIF
     */
    private fun loadAnimatedGif() {
        // Leaves totalFrames untouched; after updateResourcePath that value is 1.
        Log.d(TAG, "Loading animated GIF: $resourcePath")
    }
    
    /**
     * Load SVG image
     */
    private fun loadSvgImage() {
        Log.d(TAG, "Loading SVG image: $resourcePath")
        totalFrames = 1 // SVG is static vector
    }    
    /**
     * Load Lottie animation
     */
    private fun loadLottieAnimation() {
        Log.d(TAG, "Loading Lottie animation: $resourcePath")
    }
    
    /**
     * Load emoji sticker
     */
    private fun loadEmojiSticker() {
        Log.d(TAG, "Loading emoji sticker: $resourcePath")
        totalFrames = 1
    }
    
    /**
     * Update animation state (for GIFs and Lottie)
     */
    private fun updateAnimation(currentTime: Double) {
        // Returning here also keeps single-frame stickers away from the totalFrames / frameRate
        // division below.
        if (totalFrames <= 1) return
        
        // Elapsed time is measured from the track's startTime and scaled by animationSpeed, so at
        // speed 2.0 frames advance twice as fast.
        val animationTime = currentTime - startTime
        val adjustedTime = animationTime * animationSpeed
        
        if (loopAnimation) {
            // Example: 60 frames at 30 fps give a 2 s cycle; startTime 1.0, currentTime 4.5, speed
            // 1 gives 3.5 s, loopTime 1.5, and frame 1.5 / 2 * 60 = 45.
            val totalAnimationDuration = totalFrames / frameRate
            val loopTime = adjustedTime % totalAnimationDuration
            currentFrame = ((loopTime / totalAnimationDuration) * totalFrames).toInt()
                .coerceIn(0, totalFrames - 1)
        } else {
            // Without looping the same 3.5 s gives progress 1.75, clamped to 1.0, so 60 frames is
            // coerced to the last frame, 59, and the animation holds there.
            val progress = (adjustedTime / (totalFrames / frameRate)).coerceIn(0.0, 1.0)
            currentFrame = (progress * totalFrames).toInt().coerceIn(0, totalFrames - 1)
        }
    }
    
    /**
     * Render the sticker for the current frame
     */
    private fun renderSticker(currentTime: Double) {
        Log.d(TAG, "Rendering sticker track $trackId at frame $currentFrame")
    }
    
    /**
     * When already initialized this returns true at once; when the manager is null it returns the
     * current flag, which is false on a fresh track.
     */
    override fun initialize(videoCompositorManager: VideoCompositorManager?): Boolean {
        if (isInitialized || videoCompositorManager == null) {
            return isInitialized
        }
        
        try {
            Log.d(TAG, "Initializing sticker track: $trackId")
            
            isInitialized = true
            Log.d(TAG, "Sticker track $trackId initialized successfully")
            
    return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize sticker track $trackId", e)
            return false
        }
    }
    
    /**
     * Activity is recomputed and pushed to the base class on every tick, and the frame advances
     * only while the track is inside its time window.
     */
    override fun update(currentTime: Double, videoCompositorManager: VideoCompositorManager?) {
        if (!isInitialized) return
        
        val shouldBeActive = shouldBeActiveAtTime(currentTime)
        setActive(shouldBeActive, currentTime)
        
        if (shouldBeActive) {
            updateAnimation(currentTime)
        }
    }
    
    /**
     * All three conditions must hold; after updateResourcePath, isInitialized is false, so nothing
     * renders until initialize runs again.
     */
    override fun render(currentTime: Double, videoCompositorManager: VideoCompositorManager?) {
        if (!isActive || !isInitialized || !visible) return
        
        renderSticker(currentTime)
    }
    
    /**
     * Clears the layer link and animation position and drops the initialized flag, so update and
     * render become no-ops until initialize runs again.
     */
    override fun dispose() {
        Log.d(TAG, "Disposing sticker track: $trackId")
        isInitialized = false
        layerId = null
        currentFrame = 0
        animationStartTime = 0.0
    }
    
    /**
     * The start bound is widened and the end bound narrowed by 1e-6. With startTime 2.0, time
     * 1.9999995 already counts as active. With endTime 5.0, time 4.9999995 is already inactive.
     */
    override fun shouldBeActiveAtTime(currentTime: Double): Boolean {
        // Small epsilon tolerance on both time bounds
        return currentTime + 1e-6 >= startTime && currentTime < endTime - 1e-6
    }
    
    /**
     * Update color filter settings
     */
    fun setColorFilter(
        brightness: Float = brightnessAdjustment,
        contrast: Float = contrastAdjustment,
        saturation: Float = saturationAdjustment,
        hue: Float = hueShift
    ) {
        brightnessAdjustment = brightness.coerceIn(-1.0f, 1.0f)
        contrastAdjustment = contrast.coerceIn(-1.0f, 1.0f)
        saturationAdjustment = saturation.coerceIn(-1.0f, 1.0f)
        // Kotlin's % keeps the sign of the dividend, so 370 becomes 10 and -30 stays -30.
        hueShift = hue % 360f
        
        Log.d(TAG, "Updated color filter for sticker track $trackId")
    }
    
    /**
     * Configure animation properties
     */
    fun setAnimation(loop: Boolean = loopAnimation, speed: Float = animationSpeed) {
        loopAnimation = loop
        // Speeds outside 0.1..10 are clamped, e.g. 25 becomes 10 and 0 becomes 0.1.
        animationSpeed = speed.coerceIn(0.1f, 10.0f)
        
        Log.d(TAG, "Set animation for sticker track $trackId: loop=$loop, speed=$speed")
    }
    
    /**
     * Configure border properties
     */
    fun setBorder(enabled: Boolean, color: Int = borderColor, width: Float = borderWidth) {
        borderEnabled = enabled
        borderColor = color
        borderWidth = width
        
        Log.d(TAG, "Updated border for sticker track $trackId: enabled=$enabled")
    }
    
    /**
     * Enable interactive features
     */
    fun setInteractive(clickable: Boolean = false, draggable: Boolean = false, resizable: Boolean = false) {
        this.clickable = clickable
        this.draggable = draggable
        this.resizable = resizable
        
        Log.d(TAG, "Set interactive for sticker track $trackId: click=$clickable, drag=$draggable, resize=$resizable")
    }
    
    /**
     * Handle touch interactions
     */
    fun onTouch(x: Float, y: Float): Boolean {
        if (!clickable || !isActive) return false
        
        // Bounds are inclusive on all four edges and use the base-class position and size in the
        // same coordinate space as the touch point.
        return if (x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height) {
            Log.d(TAG, "Sticker track $trackId clicked at ($x, $y)")
            true
        } else {
            false
        }
    }
    
    /**
     * Convert to map for platform channel
     */
    override fun toMap(): Map<String, Any> {
        // Only these keys reach the platform channel; the color adjustments, border color and
        // width, frame rate and GIF frame selection are not part of the map.
        return mapOf(
            "trackId" to trackId,
            "trackType" to trackType.typeName,
            "resourcePath" to resourcePath,
            "stickerType" to stickerType.name,
            "index" to index,
            "startTime" to startTime,
            "duration" to duration,
            "x" to x,
            "y" to y,
            "width" to width,
            "height" to height,
            "alpha" to alpha,
            "rotation" to rotation,
            "visible" to visible,
            "loopAnimation" to loopAnimation,
            "animationSpeed" to animationSpeed,
            "borderEnabled" to borderEnabled,
            "cornerRadius" to cornerRadius,
            "clickable" to clickable,
            "draggable" to draggable,
            "resizable" to resizable
        )
    }
    
    /**
     * Set a callback to be triggered when resource content changes
     */
    fun setContentChangeCallback(callback: (() -> Unit)?) {
        contentChangeCallback = callback
        Log.d(TAG, "Content change callback set for sticker track: $trackId")
    }
    
    /**
     * Set border corner radius
     */
    fun setCornerRadius(radius: Float) {
        // Negative radii are stored as 0.
        this._cornerRadius = radius.coerceAtLeast(0f)
        Log.d(TAG, "Set corner radius for sticker track $trackId: $radius")
    }
    
    /**
     * Update the resource path and trigger content refresh
     */
    fun updateResourcePath(newResourcePath: String): Boolean {
        // Paths are compared after trimming, so " a.png" and "a.png" count as unchanged. The new
        // path is stored untrimmed.
        try {
            val trimmedOldPath = _resourcePath.trim()
            val trimmedNewPath = newResourcePath.trim()
            
            Log.d(TAG, "Comparing resource paths for $trackId:")
            Log.d(TAG, "Old: '$trimmedOldPath'")
            Log.d(TAG, "New: '$trimmedNewPath'")
            Log.d(TAG, "Equal: ${trimmedOldPath == trimmedNewPath}")
            
            if (trimmedNewPath != trimmedOldPath) {
                val oldPath = _resourcePath
                _resourcePath = newResourcePath
                
                // Reset initialization state to reload the content
                isInitialized = false
                
                // Reset animation state for new content  
                currentFrame = 0
                // Frame state is reset before the loader runs so the new content starts at frame
                // 0; loaders that don't set totalFrames leave it at 1.
                totalFrames = 1
                
                Log.d(TAG, "Updated resource path for sticker track $trackId: $oldPath -> $newResourcePath")
                
                // Reload resource based on new path
                loadResourceBasedOnType()
                
                // Trigger callback to refresh visual content
                contentChangeCallback?.invoke()
                Log.d(TAG, "Triggered content change callback for sticker track: $trackId")
                // True means the path changed and the callback, if any, has fired; false covers
                // both an unchanged path and an exception.
                return true
            } else {
                Log.d(TAG, "Resource path unchanged for sticker track $trackId: $newResourcePath")
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update resource path for sticker track $trackId", e)
            return false
        }
    }
    
    /**
     * Create a copy of this track
     */
    override fun copy(newTrackId: String): StickerTrack {
        // The copy gets the default rotation from the constructor, leaving base fields to
        // copyBasicPropertiesTo. It starts uninitialized, with no content callback and no manual
        // GIF frame or progress.
        return StickerTrack(
            newTrackId,
            resourcePath,
            stickerType,
            index,
            startTime,
        duration
        ).also { copyTrack ->
            copyBasicPropertiesTo(copyTrack)
            copyTrack.loopAnimation = loopAnimation
            copyTrack.animationSpeed = animationSpeed
            copyTrack.frameRate = frameRate
            copyTrack.borderEnabled = borderEnabled
            copyTrack.borderColor = borderColor
            copyTrack.borderWidth = borderWidth
            copyTrack._cornerRadius = cornerRadius
            copyTrack.brightnessAdjustment = brightnessAdjustment
            copyTrack.contrastAdjustment = contrastAdjustment
            copyTrack.saturationAdjustment = saturationAdjustment
            copyTrack.hueShift = hueShift
            copyTrack.clickable = clickable
            copyTrack.draggable = draggable
            copyTrack.resizable = resizable
        }
    }
}
