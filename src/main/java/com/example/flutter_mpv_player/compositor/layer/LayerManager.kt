package com.example.flutter_mpv_player.compositor.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.example.flutter_mpv_player.compositor.overlay.StickerRenderer
import com.example.flutter_mpv_player.compositor.overlay.TextRenderer
import com.example.flutter_mpv_player.compositor.utils.FrameRefreshUtils
import com.example.flutter_mpv_player.compositor.utils.LayerStateUtils
import com.example.flutter_mpv_player.compositor.utils.TextureUtils
import com.example.flutter_mpv_player.mpv.MpvPlayer
import com.example.flutter_mpv_player.track.BaseTrack
import com.example.flutter_mpv_player.track.FilterTrack
import com.example.flutter_mpv_player.track.SegmentPlayerManager
import com.example.flutter_mpv_player.track.StickerTrack
import com.example.flutter_mpv_player.track.TextTrack
import com.example.flutter_mpv_player.track.VideoTrack
import io.flutter.view.TextureRegistry
import java.io.File

/**
 * Layer manager for managing output layers and overlays
 */
class LayerManager(
    private val context: Context,
    private val textureRegistry: TextureRegistry
) {
    
    companion object {
        private const val TAG = "LayerManager"
    }
    
    // Video layer data storage
    private val videoLayers = mutableMapOf<String, VideoLayerData>()
    
    // Main track layer data storage
    private val mainTrackLayers = mutableMapOf<String, MainTrackLayerData>()
    
    // Overlay layer data storage
    private val overlayLayers = mutableMapOf<String, OverlayLayerData>()
    
    // Text renderer instance
    private val textRenderer = TextRenderer()
    
    // Sticker renderer instance
    private val stickerRenderer = StickerRenderer()
    
    // Last seek time per layer
    private val lastSeekTimeMap = mutableMapOf<String, Long>()
    
    // Initialization state
    private var isInitialized = false

    // Throttle dynamic GIF frame preparation by requested timeSec
    private var lastDynamicPrepareTimeSec: Double? = null
    
    // Frame refresh callback
    private var frameRefreshCallback: (() -> Unit)? = null
    
    // Current main layer ID provider
    private var currentMainLayerIdProvider: (() -> String?)? = null
    
    /**
     * Initialize layer manager
     */
    fun initialize(): Boolean {
        if (isInitialized) {
            return true
        }
        
        try {
            Log.d(TAG, "Initializing LayerManager")
            
            isInitialized = true
            Log.d(TAG, "LayerManager initialized successfully")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize LayerManager", e)
            return false
        }
    }
    
    /**
     * Create a new output layer
     */
    fun createLayer(videoTrack: VideoTrack): Boolean {
        if (!isInitialized) {
            Log.w(TAG, "Layer manager not initialized")
            return false
        }
        
        try {
            val layerId = videoTrack.trackId
            // A duplicate track ID returns true without building a second player, so repeated
            // creation is allowed and has no effect.
            if (videoLayers.containsKey(layerId)) {
                Log.w(TAG, "Video layer already exists: $layerId")
                return true
            }
            
            // Enable audio for main track (videoTrack layers), disable for overlays
            val enableAudio = videoTrack.trackType == BaseTrack.TrackType.VIDEO_MAIN
            val mpvPlayer = MpvPlayer(context, textureRegistry, enableAudio)
            mpvPlayer.initialize()
            
            // Set initial volume for audio-enabled layers
            if (enableAudio) {
                mpvPlayer.setVolume(videoTrack.volume.toDouble())
                Log.d(TAG, "Set initial volume for layer $layerId: ${videoTrack.volume}")
            }
            
            val layerData = VideoLayerData(layerId, videoTrack, mpvPlayer)
            videoLayers[layerId] = layerData
            
            Log.d(TAG, "Created video layer: $layerId (audio: $enableAudio)")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create video layer: ${videoTrack.trackId}", e)
            return false
        }
    }
    
    /**
     * Create a new main track layer
     */
    fun createMainTrackLayer(layerId: String, outputWidth: Int = 1920, outputHeight: Int = 1080, segmentPlayerManager: SegmentPlayerManager? = null): Boolean {
        if (!isInitialized) {
            Log.w(TAG, "Layer manager not initialized")
            return false
        }
        
        try {
            if (mainTrackLayers.containsKey(layerId)) {
                Log.w(TAG, "Main track layer already exists: $layerId")
                return true
            }
            
            // Main and video layers share one ID space; lookups check main layers first, so an ID
            // in both maps would hide the video layer.
            if (videoLayers.containsKey(layerId)) {
                Log.w(TAG, "Layer ID conflicts with existing video layer: $layerId")
                return false
            }
            
            val mpvPlayer = MpvPlayer(context, textureRegistry, true) // Enable audio for main track
            mpvPlayer.initialize()
            
            // Create main track layer data with segment reference
            val layerData = MainTrackLayerData(layerId, mpvPlayer, 0, segmentReference = {
                segmentPlayerManager?.getSegment(layerId.removePrefix("segment_"))
            })
            // The fallback position is centred: a 1920x1080 output gives the centre (960, 540) and
            // a full-size 1920x1080 frame.
            layerData.setFallbackPosition(outputWidth / 2f, outputHeight / 2f, outputWidth.toFloat(), outputHeight.toFloat())
            mainTrackLayers[layerId] = layerData
            
            Log.d(TAG, "Created main track layer: $layerId")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create main track layer: $layerId", e)
            return false
        }
    }
    
    /**
     * Add a new Canvas-based text overlay
     * 
     * @param textTrack 文本轨道配置实体
     * @return 是否添加成功
     */
    fun addCanvasBasedTextOverlay(textTrack: TextTrack, outputWidth: Float = 1920f, outputHeight: Float = 1080f): Boolean {
        try {
            val overlayData = OverlayLayerData(
                layerId = textTrack.trackId,
                track = textTrack,
                index = textTrack.index,
                layerType = OverlayLayerType.TEXT,
                visible = textTrack.visible,
                alpha = textTrack.alpha,
                originalX = textTrack.x,  // 保存原始坐标用于缩放
                originalY = textTrack.y,
                originalWidth = textTrack.width,
                originalHeight = textTrack.height,
                originalOutputWidth = outputWidth,
                originalOutputHeight = outputHeight
            )
            
            // 创建使用Canvas直接绘制的TextureView
            if (createCanvasTexture(overlayData, textTrack)) {
                overlayLayers[textTrack.trackId] = overlayData
                Log.d(TAG, "Added Canvas-based text overlay: ${textTrack.trackId} " +
                      "at index ${textTrack.index} with dimensions (${textTrack.x}, ${textTrack.y}, ${textTrack.width}x${textTrack.height}) " +
                      "in output ${outputWidth}x${outputHeight}")
                return true
            } else {
                Log.e(TAG, "Failed to create Canvas texture for: ${textTrack.trackId}")
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add Canvas-based text overlay: ${textTrack.trackId}", e)
            return false
        }
    }
    
    /**
     * Update Canvas content for text overlay (fast update)
     * 
     * @param layerId 轨道ID
     * @param textTrack 文本轨道配置实体
     * @return 是否更新成功
     */
    fun updateCanvasContent(layerId: String, textTrack: TextTrack): Boolean {
        val layerData = overlayLayers[layerId]
        if (layerData == null) {
            Log.w(TAG, "Overlay layer not found for Canvas update: $layerId")
            return false
        }
        
        try {
            // Use Canvas-based text renderer
            val success = textRenderer.updateCanvasContent(textTrack) {
                // Refresh the frame when the renderer requests it
                triggerFrameRefresh()
            }
            
            if (success) {
                // The map gets a copy holding the new track, and that stored copy is flagged.
                overlayLayers[layerId] = layerData.copy(track = textTrack)
                // Mark content as needing update
                overlayLayers[layerId]?.contentNeedsUpdate = true
                
                Log.d(TAG, "Canvas content updated for track: $layerId with immediate refresh")
            } else {
                Log.w(TAG, "Failed to update Canvas content for track: $layerId")
            }
            
            return success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update Canvas content for track: $layerId", e)
            return false
        }
    }
    
    /**
     * Update text font style
     * 
     * @param layerId 轨道ID
     * @param textTrack 文本轨道配置实体
     * @return 是否更新成功
     */
    fun updateTextFontStyle(layerId: String, textTrack: TextTrack): Boolean {
        val layerData = overlayLayers[layerId]
        if (layerData == null || layerData.layerType != OverlayLayerType.TEXT) {
            Log.w(TAG, "Overlay layer not found or not a text layer for font update: $layerId")
            return false
        }
        
        try {
            Log.d(TAG, "🎨 Updating font style for text track: $layerId")
            Log.d(TAG, "🔍 Font details: family='${textTrack.fontFamily}', path='${textTrack.fontPath}'")
            
            // Use Canvas-based text renderer to update font style
            val success = textRenderer.updateCanvasContent(textTrack) {
                // Refresh the frame when the renderer requests it
                triggerFrameRefresh()
            }
            
            if (success) {
                // As in updateCanvasContent, the flag is set on the new copy in the map.
                overlayLayers[layerId] = layerData.copy(track = textTrack)
                // Mark content as needing update
                overlayLayers[layerId]?.contentNeedsUpdate = true
                
                Log.d(TAG, "Font style updated for track: $layerId with immediate refresh")
            } else {
                Log.w(TAG, "Failed to update font style for track: $layerId")
            }
            
            return success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update font style for track: $layerId", e)
            return false
        }
    }
    
    /**
     * Start playing on a layer
     */
    fun playLayer(layerId: String): Boolean {
        val mpvPlayer = getLayerMpvPlayer(layerId)
        if (mpvPlayer == null) {
            return false
        }
        
        return try {
            mpvPlayer.play()
            // Restore visibility when playing
            setLayerVisibility(layerId, true)
            Log.d(TAG, "Played layer: $layerId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play layer: $layerId", e)
            false
        }
    }
    
    /**
     * Pause playback on a layer
     */
    fun pauseLayer(layerId: String): Boolean {
        val mpvPlayer = getLayerMpvPlayer(layerId)
        if (mpvPlayer == null) {
            return false
        }
        
        return try {
            mpvPlayer.pause()
            Log.d(TAG, "Paused layer: $layerId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to pause layer: $layerId", e)
            false
        }
    }
    
    /**
     * Seek layer to specific position
     */
    fun seekLayer(layerId: String, positionSeconds: Double, maintainVisibility: Boolean = true, isDragging: Boolean = false): Boolean {
        // Record seek time
        lastSeekTimeMap[layerId] = System.currentTimeMillis()
        
        val mpvPlayer = getLayerMpvPlayer(layerId)
        if (mpvPlayer == null) {
            return false
        }
        
        return try {
            mpvPlayer.seekTo(positionSeconds, isDragging)
            // Restore visibility after seek if requested and not ended
            if (maintainVisibility && !isLayerEnded(layerId)) {
                setLayerVisibility(layerId, true)
                Log.d(TAG, "Seeked layer $layerId to position $positionSeconds (isDragging=$isDragging) and restored visibility")
            } else {
                Log.d(TAG, "Seeked layer $layerId to position $positionSeconds (isDragging=$isDragging) (visibility unchanged)")
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to seek layer: $layerId to position $positionSeconds", e)
            false
        }
    }
    
    /**
     * Set layer alpha (transparency)
     */
    fun setLayerAlpha(layerId: String, alpha: Float): Boolean {
        // Main track layers are checked first; overlay layers are not handled here and return
        // false.
        val clampedAlpha = LayerStateUtils.clampAlpha(alpha)
        
        // Check if it's a main track layer
        val mainTrackLayer = mainTrackLayers[layerId]
        if (mainTrackLayer != null) {
            // Update main track's fallback values
            mainTrackLayer.setFallbackAlpha(clampedAlpha)
            Log.d(TAG, "Set main track layer $layerId alpha: ${mainTrackLayer.alpha}")
            triggerFrameRefresh()
            return true
        }
        
        // Check if it's a video layer
        val layerData = videoLayers[layerId]
        if (layerData != null) {
            layerData.videoTrack.alpha = clampedAlpha
            Log.d(TAG, "Set layer $layerId alpha: ${layerData.videoTrack.alpha}")
            triggerFrameRefresh()
            return true
        }
        
        return false
    }
    
    /**
     * Set layer position and size
     */
    fun setLayerPosition(layerId: String, x: Float, y: Float, width: Float, height: Float): Boolean {
        Log.d(TAG, "setLayerPosition called: layerId=$layerId, x=$x, y=$y, width=$width, height=$height")
        
        // 映射特殊的主轨道ID "0" 到当前实际的主轨道ID
        val mappedLayerId = mapLayerId(layerId)
        Log.d(TAG, "Mapped layerId '$layerId' to '$mappedLayerId'")
        
        if (!LayerStateUtils.isValidPosition(x, y, width, height)) {
            Log.w(TAG, "Invalid position parameters for layer $mappedLayerId")
            return false
        }
        
        // Check if it's a main track layer
        val mainTrackLayer = mainTrackLayers[mappedLayerId]
        if (mainTrackLayer != null) {
            Log.d(TAG, "Found main track layer, updating position from (${mainTrackLayer.x}, ${mainTrackLayer.y}) to ($x, $y)")
            mainTrackLayer.setFallbackPosition(x, y, width, height)
            Log.d(TAG, "Set main track layer $mappedLayerId position: ($x, $y), size: ${width}x${height}")
            // 延迟触发帧刷新
            Handler(Looper.getMainLooper()).postDelayed({
                triggerFrameRefresh()
            }, 16) // 约一帧的延迟
            return true
        }
        
        // Check if it's a video layer
        val layerData = videoLayers[mappedLayerId]
        if (layerData != null) {
            Log.d(TAG, "Found video layer, updating position")
            layerData.videoTrack.x = x
            layerData.videoTrack.y = y
            layerData.videoTrack.width = width
            layerData.videoTrack.height = height
            Log.d(TAG, "Set layer $mappedLayerId position: ($x, $y), size: ${width}x${height}")
            // 延迟触发帧刷新
            Handler(Looper.getMainLooper()).postDelayed({
                triggerFrameRefresh()
            }, 16) // 约一帧的延迟
            return true
        }

        // Check if it's an overlay layer
        val overlayLayer = overlayLayers[mappedLayerId]
        if (overlayLayer != null) {
            Log.d(TAG, "Found overlay layer (${overlayLayer.overlayType}), updating position from (${overlayLayer.x}, ${overlayLayer.y}) to ($x, $y)")
            // The overlay's track is mutated, but the overlay's own x, y, width and height fields
            // stay as they were.
            overlayLayer.track.x = x
            overlayLayer.track.y = y
            overlayLayer.track.width = width
            overlayLayer.track.height = height
            Log.d(TAG, "Set overlay layer $mappedLayerId position: ($x, $y), size: ${width}x${height}")
            // 延迟触发帧刷新
            Handler(Looper.getMainLooper()).postDelayed({
                triggerFrameRefresh()
            }, 16) // 约一帧的延迟
            return true
        }
        
        return false
    }
    
    /**
     * Set layer selected state
     */
    fun setLayerSelected(layerId: String, selected: Boolean): Boolean {
        Log.d(TAG, "setLayerSelected called: layerId=$layerId, selected=$selected")
        
        // 映射特殊的主轨道ID "0"到当前实际的主轨道ID
        val mappedLayerId = mapLayerId(layerId)
        Log.d(TAG, "Mapped layerId '$layerId' to '$mappedLayerId'")
        
        // Check if it's a main track layer
        val mainTrackLayer = mainTrackLayers[mappedLayerId]
        if (mainTrackLayer != null) {
            mainTrackLayer.setFallbackSelected(selected)
            Log.d(TAG, "Set main track layer $mappedLayerId selected: $selected")
            triggerFrameRefresh()
            return true
        }
        
        // Check if it's a video layer
        val layerData = videoLayers[mappedLayerId]
        if (layerData != null) {
            layerData.videoTrack.selected = selected
            Log.d(TAG, "Set video layer $mappedLayerId selected: $selected")
            triggerFrameRefresh()
            return true
        }

        // Check if it's an overlay layer
        val overlayLayer = overlayLayers[mappedLayerId]
        if (overlayLayer != null) {
            overlayLayer.track.selected = selected
            Log.d(TAG, "Set overlay layer $mappedLayerId selected: $selected")
            triggerFrameRefresh()
            return true
        }
        
        Log.w(TAG, "Layer not found for selection: $mappedLayerId (original: $layerId)")
        return false
    }
    
    /**
     * Set layer visibility
     */
    fun setLayerVisibility(layerId: String, visible: Boolean): Boolean {
        // Check if it's a main track layer
        val mainTrackLayer = mainTrackLayers[layerId]
        if (mainTrackLayer != null) {
            val oldVisible = mainTrackLayer.visible
            mainTrackLayer.setFallbackVisibility(visible)
            Log.d(TAG, "🎯 Set main track layer $layerId visibility: $oldVisible -> $visible")
            
            // Debug segment reference
            val segmentVisible = mainTrackLayer.segmentReference?.invoke()?.visible
            Log.d(TAG, "🔍 Main track layer $layerId - fallback visible: $visible, segment visible: $segmentVisible, final visible: ${mainTrackLayer.visible}")
            
            // Trigger frame refresh after visibility change
            if (oldVisible != visible) {
                Log.d(TAG, "⚡ Triggering frame refresh for main track layer $layerId visibility change")
                triggerFrameRefresh()
            } else {
                Log.d(TAG, "💡 No visibility change for main track layer $layerId, skipping frame refresh")
            }
            return true
        }
        
        // Check if it's a video layer
        val layerData = videoLayers[layerId]
        if (layerData != null) {
            val oldVisible = layerData.videoTrack.visible
            layerData.videoTrack.visible = visible
            // Trigger frame refresh after visibility change
            if (oldVisible != visible) {
                triggerFrameRefresh()
            }
            return true
        }
        
        return false
    }
    
    /**
     * Load video to layer
     */
    fun loadVideoToLayer(layerId: String, videoPath: String, width: Double, height: Double): Boolean {
        // Check if it's a main track layer
        val mainTrackLayer = mainTrackLayers[layerId]
        if (mainTrackLayer != null) {
            try {
                mainTrackLayer.mpvPlayer.loadFile(videoPath)
                Log.d(TAG, "Loaded video to main track layer $layerId: $videoPath")
                return true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load video to main track layer $layerId", e)
                return false
            }
        }
        
        // Check if it's a video layer
        val layerData = videoLayers[layerId]
        if (layerData != null) {
            try {
                layerData.mpvPlayer.loadFile(videoPath)
                // Only overlay video layers get an explicit size; the main layer takes its size
                // from the loaded media.
                layerData.mpvPlayer.setVideoSize(width.toInt(), height.toInt())
                Log.d(TAG, "Loaded video to layer $layerId: $videoPath")
                return true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load video to layer $layerId", e)
                return false
            }
        }
        
        return false
    }
    
    /**
     * Remove layer
     */
    fun removeLayer(layerId: String): Boolean {
        // Check if it's a main track layer
        val mainTrackLayer = mainTrackLayers[layerId]
        if (mainTrackLayer != null) {
            return removeMainTrackLayer(layerId, mainTrackLayer)
        }
        
        // Check if it's a video layer
        val layerData = videoLayers[layerId]
        if (layerData != null) {
            return removeVideoLayer(layerId, layerData)
        }
        
        return false
    }
    
    /**
     * Remove main track layer and release its resources
     */
    private fun removeMainTrackLayer(layerId: String, layerData: MainTrackLayerData): Boolean {
        return try {
            // The custom surface and entry are released one at a time with errors swallowed, so a
            // failure in one does not stop the player from being disposed.
            cleanupLayerTexture(layerData.textureId)
            try {
                layerData.customSurfaceTexture?.release()
            } catch (_: Exception) {
            }
            try {
                layerData.customTextureEntry?.release()
            } catch (_: Exception) {
            }
            layerData.customSurfaceTexture = null
            layerData.customTextureEntry = null
            layerData.imagePath = null
            layerData.mpvPlayer.dispose()
            // The map entry and its seek time are removed only after disposal; if dispose throws,
            // the layer stays registered and the call returns false.
            mainTrackLayers.remove(layerId)
            lastSeekTimeMap.remove(layerId)
            Log.d(TAG, "Removed main track layer: $layerId")
            triggerFrameRefresh()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove main track layer: $layerId", e)
            false
        }
    }
    
    /**
     * Hide and remove an overlay video layer
     */
    private fun removeVideoLayer(layerId: String, layerData: VideoLayerData): Boolean {
        return try {
            Log.d(TAG, "Starting removal of overlay video layer: $layerId")
            // Playback is paused and the layer hidden before any resources are released, so it is
            // drawn invisible during the refresh that follows.
            layerData.mpvPlayer.pause()
            // Hide the layer before releasing resources
            layerData.videoTrack.visible = false
            layerData.videoTrack.alpha = 0f
            if (layerData.textureId != 0) {
                try {
                    GLES20.glBindTexture(android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES, layerData.textureId)
                    Log.d(TAG, "Attempted to clear texture content for layer: $layerId")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to clear texture content for layer $layerId: ${e.message}")
                }
            }
            Log.d(TAG, "Set overlay layer $layerId to invisible and transparent")
            triggerFrameRefresh()
            
            try {
                // The SurfaceTexture is detached before its GL texture is deleted and the player
                // disposed, so the texture is not deleted while it is still attached.
                layerData.mpvPlayer.getSurfaceTexture()?.detachFromGLContext()
                cleanupLayerTexture(layerData.textureId)
                layerData.mpvPlayer.dispose()
                videoLayers.remove(layerId)
                lastSeekTimeMap.remove(layerId)
                Log.d(TAG, "Completed immediate removal of overlay video layer: $layerId")
                triggerFrameRefresh()
            } catch (e: Exception) {
                Log.e(TAG, "Error in immediate cleanup for overlay layer $layerId", e)
                // The layer may be left in videoLayers, so the removal is not reported as done.
                return false
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove video layer: $layerId", e)
            false
        }
    }
    
    /**
     * Get layer texture ID for rendering
     */
    fun getLayerTextureId(layerId: String): Int? {
        return try {
            // Check main track layers first
            val mainTrackLayer = mainTrackLayers[layerId]
            if (mainTrackLayer != null) {
                val textureId = mainTrackLayer.textureId
                // Zero or a negative id means no texture yet and is returned as null, so callers
                // never get texture name 0.
                return if (textureId > 0) textureId else null
            }
            
            // Check video layers
            val videoLayer = videoLayers[layerId]
            if (videoLayer != null) {
                val textureId = videoLayer.textureId
                return if (textureId > 0) textureId else null
            }
            
            // Check overlay layers
            val overlayLayer = overlayLayers[layerId]
            if (overlayLayer != null) {
                val textureId = overlayLayer.textureId
                return if (textureId > 0) textureId else null
            }
            
            Log.w(TAG, "Layer not found or texture not available: $layerId")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get texture ID for layer $layerId", e)
            null
        }
    }
    
    /**
     * Get all layers info
     */
    fun getAllLayersInfo(): List<Map<String, Any>> {
        val layers = mutableListOf<Map<String, Any>>()
        
        // Add main track layers
        for (layerData in mainTrackLayers.values) {
            layers.add(mapOf(
                "layerId" to layerData.layerId,
                "type" to "main",
                "x" to layerData.x,
                "y" to layerData.y,
                "width" to layerData.width,
                "height" to layerData.height,
                "alpha" to layerData.alpha,
                "visible" to layerData.visible,
                "selected" to layerData.selected,
                "isPlaying" to (layerData.mpvPlayer.isPlaying() ?: false),
                "duration" to (layerData.mpvPlayer.getDuration() ?: 0.0),
                "position" to (layerData.mpvPlayer.getCurrentPosition() ?: 0.0)
            ))
        }
        
        // Add video layers
        for (layerData in videoLayers.values) {
            val videoTrack = layerData.videoTrack
            layers.add(mapOf(
                "layerId" to videoTrack.trackId,
                "type" to "overlay",
                "x" to videoTrack.x,
                "y" to videoTrack.y,
                "width" to videoTrack.width,
                "height" to videoTrack.height,
                "alpha" to videoTrack.alpha,
                "visible" to videoTrack.visible,
                "selected" to videoTrack.selected,
                "isPlaying" to (layerData.mpvPlayer.isPlaying() ?: false),
                "duration" to (layerData.mpvPlayer.getDuration() ?: 0.0),
                "position" to (layerData.mpvPlayer.getCurrentPosition() ?: 0.0)
            ))
        }

        // Add overlay layers
        for (layerData in overlayLayers.values) {
            layers.add(mapOf(
                "layerId" to layerData.layerId,
                "type" to "overlay",
                "x" to layerData.x,
                "y" to layerData.y,
                "width" to layerData.width,
                "height" to layerData.height,
                "alpha" to layerData.alpha,
                "visible" to layerData.visible,
                "selected" to layerData.selected,
                "overlayType" to layerData.overlayType,
                "originalX" to layerData.originalX,
                "originalY" to layerData.originalY,
                "originalWidth" to layerData.originalWidth,
                "originalHeight" to layerData.originalHeight,
                "originalOutputWidth" to layerData.originalOutputWidth,
                "originalOutputHeight" to layerData.originalOutputHeight
            ))
        }
        
        return layers
    }
    
    /**
     * Get IDs of all visible and active video layers
     */
    fun getAllActiveOverlayLayerIds(): List<String> {
        val layerIds = mutableListOf<String>()
        for ((layerId, layerData) in videoLayers) {
            if (layerData.videoTrack.visible && layerData.videoTrack.isActive) {
                layerIds.add(layerId)
            }
        }
        return layerIds
    }
    
    /**
     * Get layer MPV player
     */
    fun getLayerMpvPlayer(layerId: String): MpvPlayer? {
        // Check if it's a main track layer
        val mainTrackLayer = mainTrackLayers[layerId]
        if (mainTrackLayer != null) {
            return mainTrackLayer.mpvPlayer
        }

        // Check if it's a video layer
        val layerData = videoLayers[layerId]
        return layerData?.mpvPlayer
    }
    
    /**
     * Initialize texture for a main track or video layer
     */
    fun setupLayerTexture(layerId: String): Boolean {
        // Check if it's a main track layer
        val mainTrackLayer = mainTrackLayers[layerId]
        if (mainTrackLayer != null) {
            return setupMainTrackTexture(mainTrackLayer)
        }
        
        // Check if it's a video layer
        val videoLayer = videoLayers[layerId]
        if (videoLayer != null) {
            return setupVideoLayerTexture(videoLayer)
        }
        
        return false
    }
    
    /**
     * Load static image to main track layer and render to its TextureView (first frame for GIF)
     */
    fun setMainLayerImage(layerId: String, imagePath: String, width: Int, height: Int): Boolean {
        val mainLayer = mainTrackLayers[layerId] ?: return false
        return try {
            // A new texture entry is registered for the image, separate from the one used by MPV,
            // so image and video content do not share one SurfaceTexture.
            val texEntry = textureRegistry.createSurfaceTexture()
            val st = texEntry.surfaceTexture()
            // The buffer size must be set before the Surface is made, otherwise the canvas would
            // not match the requested width and height.
            st.setDefaultBufferSize(width, height)
            val surface = Surface(st)
            val canvas = surface.lockCanvas(null)
            drawImageFirstFrame(canvas, imagePath, width, height)
            surface.unlockCanvasAndPost(canvas)
            surface.release()

            // Detach MPV's SurfaceTexture from the GL context
            try { mainLayer.mpvPlayer.getSurfaceTexture()?.detachFromGLContext() } catch (_: Exception) {}

            mainLayer.setImageContent(st, texEntry, imagePath)
            // Delete the previous texture and reset the cached texture id
            cleanupLayerTexture(mainLayer.textureId)
            mainLayer.textureId = 0
            triggerFrameRefresh()
            true
        } catch (e: Exception) {
            Log.e(TAG, "setMainLayerImage failed: ${e.message}")
            false
        }
    }
    
    /**
     * Draw the image (first frame for GIF) scaled to the given size
     */
    private fun drawImageFirstFrame(canvas: Canvas, imagePath: String, width: Int, height: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (imagePath.lowercase().endsWith(".gif")) {
            try {
                val drawable = pl.droidsonroids.gif.GifDrawable(File(imagePath))
                val src = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val srcCanvas = Canvas(src)
                drawable.setBounds(0, 0, src.width, src.height)
                drawable.draw(srcCanvas)
                val m = Matrix()
                // Scales the decoded frame to fill the target without keeping its aspect ratio;
                // for example, a 200x100 source into 400x400 gives scale 2 by 4.
                m.setScale(width.toFloat() / src.width, height.toFloat() / src.height)
                canvas.drawColor(Color.TRANSPARENT)
                canvas.drawBitmap(src, m, paint)
                drawable.recycle()
                src.recycle()
            } catch (e: Exception) {
                // Fall back to static decoding
                drawStaticImage(canvas, imagePath, width, height, paint)
            }
        } else {
            drawStaticImage(canvas, imagePath, width, height, paint)
        }
    }
    
    /**
     * Decode a static image and draw it scaled to the given size
     */
    private fun drawStaticImage(canvas: Canvas, imagePath: String, width: Int, height: Int, paint: Paint) {
        // If the file cannot be decoded, nothing is drawn and the canvas stays as locked.
        val bitmap = BitmapFactory.decodeFile(imagePath) ?: return
        val m = Matrix()
        m.setScale(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        canvas.drawColor(Color.TRANSPARENT)
        canvas.drawBitmap(bitmap, m, paint)
        bitmap.recycle()
    }
    
    /**
     * Setup texture for main track layer
     */
    private fun setupMainTrackTexture(layerData: MainTrackLayerData): Boolean {
        // A non-zero textureId means setup already ran, so calling it again does not create a
        // second GL texture.
        if (layerData.textureId != 0) {
            return true // Already setup
        }
        
        try {
            // Create a texture and attach the layer's SurfaceTexture to it
            layerData.textureId = TextureUtils.ensureSurfaceTextureBinding(layerData.surfaceTexture, layerData.textureId)
            
            Log.d(TAG, "Setup texture for main track layer ${layerData.layerId}: ${layerData.textureId}")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to setup texture for main track layer ${layerData.layerId}", e)
            return false
        }
    }
    
    /**
     * Setup texture for video layer
     */
    private fun setupVideoLayerTexture(layerData: VideoLayerData): Boolean {
        if (layerData.textureId != 0) {
            return true // Already setup
        }
        
        try {
            // Create a texture and attach MPV's SurfaceTexture to it
            layerData.textureId = TextureUtils.ensureSurfaceTextureBinding(layerData.mpvPlayer.getSurfaceTexture(), layerData.textureId)
            
            Log.d(TAG, "Setup texture for video layer ${layerData.layerId}: ${layerData.textureId}")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to setup texture for video layer ${layerData.layerId}", e)
            return false
        }
    }
    
    /**
     * Check if a main track layer exists
     */
    fun hasMainTrackLayer(layerId: String): Boolean {
        return mainTrackLayers.containsKey(layerId)
    }
    
    /**
     * Get main track layer by ID
     */
    fun getMainTrackLayer(layerId: String): MainTrackLayerData? {
        return mainTrackLayers[layerId]
    }
    
    /**
     * Get visible layers for rendering
     */
    fun getVisibleLayers(): List<LayerData> {
        val visibleLayers = mutableListOf<LayerData>()
        
        // Add main track layers first
        for (layerData in mainTrackLayers.values) {
            // Main track visibility includes segment validation
            if (layerData.visible && layerData.alpha > 0f) {
                visibleLayers.add(layerData.toLayerData())
            }
        }
        
        // Add video layers except ended ones
        for (layerData in videoLayers.values) {
            if (layerData.videoTrack.visible && 
                layerData.videoTrack.alpha > 0f &&
                !isVideoLayerEnded(layerData)) {
                visibleLayers.add(layerData.toLayerData())
            }
        }
        
        // Add overlay layers only if their underlying track is active and visible
        val sortedOverlays = overlayLayers.values
            .filter { overlay ->
                val t = overlay.track
                // Only include active, visible tracks with positive alpha
                t.isActive && t.visible && t.alpha > 0f && overlay.visible && overlay.alpha > 0f
            }
            .sortedBy { it.index }
        visibleLayers.addAll(sortedOverlays.map { convertOverlayToLayerData(it) })
        
        // Sort all layers by their index from tracks (ascending order for correct rendering)
        return visibleLayers.sortedWith { a, b ->
            val indexA = when (a) {
                // Main track layers (MainTrackLayerData) always get highest priority (lowest index)
                is MainTrackLayerData -> -1
                // Video layers get their index from videoTrack
                is VideoLayerData -> a.videoTrack.index
                // Overlay layers get their index from overlayLayers
                else -> {
                    // Overlays are matched by layerId each time two layers are compared, which is
                    // a linear scan; layers with no matching overlay sort last with Int.MAX_VALUE.
                    val overlayLayer = overlayLayers.values.find { it.layerId == a.layerId }
                    overlayLayer?.index ?: Int.MAX_VALUE
                }
            }
            val indexB = when (b) {
                // Main track layers (MainTrackLayerData) always get highest priority (lowest index)
                is MainTrackLayerData -> -1
                // Video layers get their index from videoTrack
                is VideoLayerData -> b.videoTrack.index
                // Overlay layers get their index from overlayLayers
                else -> {
                    val overlayLayer = overlayLayers.values.find { it.layerId == b.layerId }
                    overlayLayer?.index ?: Int.MAX_VALUE
                }
            }
            // Ascending order: 0 comes first (background), higher numbers come later (foreground)
            indexA.compareTo(indexB)
        }
    }
    
    /**
     * Check if the layer has ended
     */
    private fun isLayerEnded(layerId: String): Boolean {
        // A layer counts as ended only when it is no longer in videoLayers; playback finishing
        // does not make it ended.
        return isVideoLayerEnded(videoLayers[layerId])
    }
    
    /**
     * A video layer counts as ended only when it no longer exists
     */
    private fun isVideoLayerEnded(layerData: VideoLayerData?): Boolean {
        return layerData == null
    }
    
    /**
     * Load texture from file path
     */
    fun loadTextureFromPath(filePath: String): Int? {
        return TextureUtils.loadTextureFromPath(filePath)
    }
    
    /**
     * Clean up texture
     */
    private fun cleanupLayerTexture(textureId: Int) {
        TextureUtils.cleanupTexture(textureId)
    }
    
    /**
     * Dispose layer manager
     */
    fun dispose() {
        try {
            // Dispose main track layers
            for (layerData in mainTrackLayers.values) {
                cleanupLayerTexture(layerData.textureId)
                layerData.clearImageContent()
                layerData.mpvPlayer.dispose()
            }
            mainTrackLayers.clear()
            
            // Dispose video layers
            for (layerData in videoLayers.values) {
                cleanupLayerTexture(layerData.textureId)
                layerData.mpvPlayer.dispose()
            }
            videoLayers.clear()
            
            // Dispose overlays
            disposeAllOverlays()
            
            // Clear seek time map
            lastSeekTimeMap.clear()
            
            Log.d(TAG, "Layer manager disposed")
        } catch (e: Exception) {
            Log.e(TAG, "Error disposing layer manager", e)
        }
    }
    
    /**
     * Release resources of all overlays
     */
    private fun disposeAllOverlays() {
        try {
            for (overlayData in overlayLayers.values) {
                cleanupOverlayResources(overlayData)
            }
            overlayLayers.clear()
            Log.d(TAG, "Disposed all overlays")
        } catch (e: Exception) {
            Log.e(TAG, "Error disposing overlays", e)
        }
    }
    
    /**
     * Release resources of a single overlay
     */
    private fun cleanupOverlayResources(overlayData: OverlayLayerData) {
        if (overlayData.layerType == OverlayLayerType.TEXT) {
            textRenderer.cleanUpCanvasTrack(overlayData.layerId)
        }
        cleanupTextTextureResources(overlayData)
    }
    
    /**
     * Release the texture resources of a text overlay and reset its texture state
     */
    private fun cleanupTextTextureResources(overlayData: OverlayLayerData) {
        try {
            val surfaceTexture = overlayData.surfaceTexture
            if (surfaceTexture != null) {
                try {
                    surfaceTexture.release()
                } catch (e: Exception) {
                    Log.w(TAG, "Error releasing SurfaceTexture for ${overlayData.layerId}: ${e.message}")
                }
            }
            val textureEntry = overlayData.textureEntry
            if (textureEntry != null) {
                try {
                    textureEntry.release()
                } catch (e: Exception) {
                    Log.w(TAG, "Error releasing TextureEntry for ${overlayData.layerId}: ${e.message}")
                }
            }
            textRenderer.cleanUpCanvasTrack(overlayData.layerId)
            overlayData.surfaceTexture = null
            overlayData.textureEntry = null
            overlayData.textureId = 0
            overlayData.contentNeedsUpdate = false
            Log.d(TAG, "Cleaned up text texture resources for: ${overlayData.layerId}")
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up text texture resources for ${overlayData.layerId}", e)
        }
    }
    
    // MARK: - Overlay Layer Management
    
    /**
     * Set frame refresh callback for immediate Canvas content updates
     */
    fun setFrameRefreshCallback(callback: () -> Unit) {
        frameRefreshCallback = callback
        Log.d(TAG, "Frame refresh callback set")
    }
    
    /**
     * Set current main layer ID provider
     */
    fun setCurrentMainLayerIdProvider(provider: () -> String?) {
        currentMainLayerIdProvider = provider
        Log.d(TAG, "Current main layer ID provider set")
    }
    
    /**
     * Map special layer IDs to actual IDs
     * Maps "0" to the current main layer ID in Flutter canvas
     */
    private fun mapLayerId(layerId: String): String {
        // If the provider is missing or returns null, "0" becomes "main_track_layer", which
        // matches only when a layer was created with that ID.
        return if (layerId == "0") {
            // Get current main layer ID from provider
            val currentMainLayerId = currentMainLayerIdProvider?.invoke()
            if (currentMainLayerId != null) {
                Log.d(TAG, "Mapped '0' to current main layer ID: $currentMainLayerId")
                currentMainLayerId
            } else {
                // Fallback to main_track_layer if no current main layer ID is available
                "main_track_layer"
            }
        } else {
            layerId
        }
    }

    /**
     * Trigger immediate frame refresh for Canvas content updates
     */
    private fun triggerFrameRefresh() {
        if (frameRefreshCallback != null) {
            Log.d(TAG, "🔄 Triggering frame refresh callback")
            // The check here only decides which message to log; the callback reference is passed
            // on as is.
            FrameRefreshUtils.triggerFrameRefresh(frameRefreshCallback)
        } else {
            Log.w(TAG, "⚠️ Frame refresh callback is null - cannot trigger refresh")
        }
    }
    
    /**
     * Create TextureView for text track with automatic Canvas rendering
     */
    private fun createCanvasTexture(layerData: OverlayLayerData, textTrack: TextTrack): Boolean {
        return textRenderer.createCanvasBasedTexture(layerData, textTrack, textureRegistry) {
            // Mark content as needing update when layer requests it
            layerData.contentNeedsUpdate = true
            // Trigger frame refresh to update rendering
            triggerFrameRefresh()
            Log.d(TAG, "Canvas content refresh triggered for: ${textTrack.trackId}")
        }
    }
    
    /**
     * Create Canvas-based texture for text track
     */
    private fun createTextTexture(layerData: OverlayLayerData, textTrack: TextTrack): Boolean {
        return textRenderer.createCanvasBasedTexture(layerData, textTrack, textureRegistry) {
            layerData.contentNeedsUpdate = true
            triggerFrameRefresh()
            Log.d(TAG, "Canvas-based text content refresh triggered for: ${textTrack.trackId}")
        }
    }
    
    /**
     * Create texture for sticker track
     */
    private fun createStickerTexture(layerData: OverlayLayerData, stickerTrack: StickerTrack): Boolean {
        return stickerRenderer.createStickerTexture(layerData, stickerTrack, textureRegistry) {
            // Mark content as needing update when layer requests it
            layerData.contentNeedsUpdate = true
        }
    }
    
    /**
     * Ensure an OpenGL texture is bound to the overlay's SurfaceTexture
     */
    fun ensureOverlayTexture(layerId: String): Boolean {
        val overlayData = overlayLayers[layerId] ?: return false
        // A non-zero textureId means the overlay is already bound, so no new GL texture is made.
        if (overlayData.textureId != 0) {
            return true
        }
        
        return try {
            // The overlay has no SurfaceTexture until its renderer made one, so binding fails with
            // false and not with an error.
            val surfaceTexture = overlayData.surfaceTexture ?: return false
            val textureId = TextureUtils.ensureSurfaceTextureBinding(surfaceTexture, overlayData.textureId)
            if (textureId != 0) {
                overlayData.textureId = textureId
                Log.d(TAG, "✅ Created OpenGL texture for overlay $layerId: textureId=$textureId")
                true
            } else {
                Log.e(TAG, "❌ Failed to generate GL texture for overlay: $layerId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error creating texture for overlay $layerId", e)
            false
        }
    }
    
    /**
     * Convert OverlayLayerData to LayerData for rendering
     */
    private fun convertOverlayToLayerData(overlayData: OverlayLayerData): LayerData {
        return when (overlayData.layerType) {
            OverlayLayerType.TEXT -> {
                // The cast relies on layerType matching the track's class; a mismatch throws
                // ClassCastException out of getVisibleLayers.
                val textTrack = overlayData.track as TextTrack
                createTextLayerData(overlayData, textTrack)
            }
            OverlayLayerType.STICKER -> {
                val stickerTrack = overlayData.track as StickerTrack
                createStickerLayerData(overlayData, stickerTrack)
            }
            OverlayLayerType.OVERLAY_VIDEO -> {
                // For overlay videos, build layer data from the overlay's MPV player
                val videoTrack = overlayData.track as VideoTrack
                createOverlayVideoLayerData(overlayData, videoTrack)
            }
            OverlayLayerType.FILTER -> {
                // For filter layers, create special filter layer data
                createFilterLayerData(overlayData)
            }
            OverlayLayerType.EFFECT -> {
                // For effect layers, create special effect layer data
                createEffectLayerData(overlayData)
            }
        }
    }
    
    /**
     * Create LayerData for text overlay
     */
    private fun createTextLayerData(overlayData: OverlayLayerData, textTrack: TextTrack): LayerData {
        return TextLayerData(overlayData.layerId, textTrack, overlayData)
    }
    
    /**
     * Create LayerData for sticker overlay
     */
    private fun createStickerLayerData(overlayData: OverlayLayerData, stickerTrack: StickerTrack): LayerData {
        return StickerLayerData(overlayData.layerId, stickerTrack, overlayData)
    }
    
    /**
     * Create LayerData for overlay video
     */
    private fun createOverlayVideoLayerData(overlayData: OverlayLayerData, videoTrack: VideoTrack): LayerData {
        val mpvPlayer = overlayData.mpvPlayer
        return if (mpvPlayer != null) {
            VideoLayerData(overlayData.layerId, videoTrack, mpvPlayer).toLayerData()
        } else {
            Log.w(TAG, "No MPV player for overlay video layer: ${overlayData.layerId}")
            // Return dummy data
            createDummyLayerData(overlayData)
        }
    }
    
    /**
     * Create LayerData for filter layer
     */
    private fun createFilterLayerData(overlayData: OverlayLayerData): LayerData {
        return FilterLayerData(overlayData)
    }
    
    /**
     * Create LayerData for effect layer
     */
    private fun createEffectLayerData(overlayData: OverlayLayerData): LayerData {
        return EffectLayerData(overlayData)
    }
    
    /**
     * Create dummy LayerData when actual data is not available
     */
    private fun createDummyLayerData(overlayData: OverlayLayerData): LayerData {
        return DummyLayerData(overlayData)
    }
    
    /**
     * Get all overlay layers
     */
    fun getAllOverlays(): List<OverlayLayerData> {
        return overlayLayers.values.toList()
    }
    
    /**
     * Update text/sticker track
     */
    fun updateOverlay(
        layerId: String,
        track: BaseTrack,
        forceRecreate: Boolean = false
    ): Boolean {
        return try {
            val existingData = overlayLayers[layerId]
            if (existingData == null) {
                Log.w(TAG, "Overlay not found for update: $layerId")
                return false
            }

            // Check if content has changed (file path or size for stickers/texts)
            val contentChanged = when {
                // A sticker counts as changed only when its resource path differs, and a text
                // track only when its width or height differs; any other edit, or a change of
                // track type, keeps the existing texture.
                forceRecreate -> true  // 强制重建纹理
                track is StickerTrack && existingData.track is StickerTrack -> {
                    val newStickerTrack = track
                    val oldStickerTrack = existingData.track
                    newStickerTrack.resourcePath != oldStickerTrack.resourcePath
                }
                track is TextTrack && existingData.track is TextTrack -> {
                    // 对于文本轨道，检查尺寸是否改变
                    val newTextTrack = track
                    val oldTextTrack = existingData.track
                    newTextTrack.width != oldTextTrack.width || newTextTrack.height != oldTextTrack.height
                }
                else -> false
            }

            if (contentChanged) {
                val trackTypeName = when (track) {
                    is StickerTrack -> "sticker"
                    is TextTrack -> "text"
                    else -> "unknown"
                }
                Log.d(TAG, "Content changed for $trackTypeName track: $layerId, cleaning old texture")

                try {
                    // 完全释放所有旧的SurfaceTexture资源
                    
                    existingData.textureEntry?.release()
                    existingData.surfaceTexture?.release()
                    cleanupLayerTexture(existingData.textureId)

                    // 重置状态
                    existingData.textureId = 0
                    existingData.surfaceTexture = null
                    existingData.textureEntry = null

                    Log.d(TAG, "Completely cleaned old texture resources for $trackTypeName track: $layerId")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to clean old texture resources", e)
                }
            }

            // Create updated layer data
            val updatedData = existingData.copy(
                track = track,
                index = track.index,
                visible = track.visible,
                alpha = track.alpha
            )

            overlayLayers[layerId] = updatedData

            // 如果内容发生变化，重新创建纹理
            if (contentChanged) {
                when (track) {
                    is StickerTrack -> {
                        Log.d(TAG, "Recreating sticker texture for: $layerId due to resource path change")

                        // 重新创建贴纸纹理
                        createStickerTexture(updatedData, track)
                    }
                    is TextTrack -> {
                        Log.d(TAG, "Recreating text texture for: $layerId due to size change")

                        // 首先清理现有的文本纹理资源
                        overlayLayers[layerId]?.let { currentData ->
                            Log.d(TAG, "Content changed for text track: $layerId, cleaning old texture")
                            cleanupTextTextureResources(currentData)
                            Log.d(TAG, "Completely cleaned old texture resources for text track: $layerId")
                        }

                        // 等待清理完成
                        try {
                            // Blocks the calling thread for 50 ms between releasing the old text
                            // texture and creating the new one; this call runs on whatever thread
                            // invoked updateOverlay, so on the main thread it stalls the UI for
                            // that long.
                            Thread.sleep(50)
                        } catch (e: InterruptedException) {
                            // Ignore
                        }

                        // 重新创建文本纹理
                        createCanvasTexture(updatedData, track)
                    }
                }

                // 触发帧刷新以应用更改
                triggerFrameRefresh()

                // 延迟一点再次触发刷新
                Handler(Looper.getMainLooper()).postDelayed({
                    triggerFrameRefresh()
                    Log.d(TAG, "Delayed refresh triggered for track: $layerId")
                }, 150)
            }

            Log.d(TAG, "Updated overlay: $layerId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update overlay: $layerId", e)
            false
        }
    }

    /**
     * Add sticker overlay with resource path
     * @param stickerTrack 贴纸轨道配置实体
     * @return 是否添加成功
     */
    fun addStickerOverlay(stickerTrack: StickerTrack, outputWidth: Float = 1920f, outputHeight: Float = 1080f): Boolean {
        return try {
            val overlayData = OverlayLayerData(
                layerId = stickerTrack.trackId,
                track = stickerTrack,
                index = stickerTrack.index,
                layerType = OverlayLayerType.STICKER,
                visible = stickerTrack.visible,
                alpha = stickerTrack.alpha,
                originalX = stickerTrack.x,  // 保存原始坐标用于缩放
                originalY = stickerTrack.y,
                originalWidth = stickerTrack.width,
                originalHeight = stickerTrack.height,
                originalOutputWidth = outputWidth,
                originalOutputHeight = outputHeight
            )
            
            // 加载贴纸资源并创建纹理
            if (createStickerTexture(overlayData, stickerTrack)) {
                overlayLayers[stickerTrack.trackId] = overlayData
                Log.d(TAG, "Added sticker overlay: ${stickerTrack.trackId} " +
                      "at index ${stickerTrack.index} with original dimensions (${stickerTrack.x}, ${stickerTrack.y}, ${stickerTrack.width}x${stickerTrack.height}) " +
                      "in output ${outputWidth}x${outputHeight}")
                true
            } else {
                Log.e(TAG, "Failed to create sticker texture for: ${stickerTrack.trackId}")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add sticker overlay: ${stickerTrack.trackId}", e)
            false
        }
    }
    
    /**
     * Remove overlay layer
     */
    fun removeOverlay(layerId: String): Boolean {
        return try {
            // Removed from the map before cleanup, so a failure during cleanup still leaves the
            // overlay unregistered.
            val overlayData = overlayLayers.remove(layerId)
            if (overlayData != null) {
                cleanupOverlayResources(overlayData)
                Log.d(TAG, "Removed overlay: $layerId")
                triggerFrameRefresh()
                true
            } else {
                Log.w(TAG, "Overlay not found for removal: $layerId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove overlay: $layerId", e)
            false
        }
    }
    
    /**
     * Get overlay layer by track ID
     */
    fun getOverlay(layerId: String): OverlayLayerData? {
        return overlayLayers[layerId]
    }

    /**
     * Prepare dynamic overlay frames for a given timeline time.
     * Updates GIF stickers for the given time.
     *
     * 优化：增加简单的时间节流，避免相同 timeSec 的重复准备。
     */
    fun prepareDynamicOverlayFrames(timeSec: Double) {
        try {
            // 时间节流：如果本次 time 与上次相同且不属于手动控制情况，则跳过重复工作
            val lastT = lastDynamicPrepareTimeSec
            if (lastT != null) {
                // small epsilon
                val eps = 1e-6
                var isManualControlledAny = false
                for (overlay in overlayLayers.values) {
                    val track = overlay.track
                    if (track is StickerTrack) {
                        if (track.gifManualFrameIndex != null || track.gifManualProgress != null) {
                            isManualControlledAny = true
                            break
                        }
                    }
                }
                // The epsilon of 1e-6 s treats times such as 2.0000004 and 2.0 as equal, so
                // repeated calls for one paused frame do no GIF work.
                if (!isManualControlledAny && kotlin.math.abs(timeSec - lastT) < eps) {
                    return
                }
            }

            for (overlay in overlayLayers.values) {
                when (overlay.layerType) {
                    OverlayLayerType.STICKER -> {
                        val st = overlay.track as? StickerTrack ?: continue
                        val isGifType = st.stickerType == StickerTrack.StickerType.GIF
                        val hasGifExtension = try {
                            st.resourcePath.lowercase().endsWith(".gif")
                        } catch (_: Exception) {
                            false
                        }
                        // A sticker is animated when either its type is GIF or its path ends in
                        // ".gif", so a GIF file still animates when the type was set wrongly.
                        if ((isGifType || hasGifExtension) && st.visible && st.isActive) {
                            stickerRenderer.updateGifFrame(overlay, st, timeSec)
                        }
                    }
                    else -> {
                        // Static overlays: nothing to prepare
                    }
                }
            }
            // Stored only after every overlay was prepared; if preparation throws, the old value
            // remains and the next call at the same time tries again.
            lastDynamicPrepareTimeSec = timeSec
        } catch (e: Exception) {
            Log.w(TAG, "prepareDynamicOverlayFrames failed: ${e.message}")
        }
    }

    /**
     * Prepare dynamic frames for main track layers (e.g., GIF image main tracks).
     */
    fun prepareMainTrackDynamicFrames(timeSec: Double) {
        for (mainLayer in mainTrackLayers.values) {
            if (mainLayer.contentType != MainTrackLayerData.ContentType.IMAGE) continue
            val path = mainLayer.imagePath ?: continue
            if (!path.lowercase().endsWith(".gif")) continue
            val segment = mainLayer.segmentReference?.invoke() ?: continue
            // Time relative to the segment start on the timeline
            val segmentRelativeTime = timeSec - segment.startTimeInTimeline
            if (segmentRelativeTime < 0) continue
            if (segmentRelativeTime > segment.effectiveDuration) continue
            
            // Output size is at least 2px
            val width = segment.width.toInt().coerceAtLeast(2)
            val height = segment.height.toInt().coerceAtLeast(2)
            try {
                // A layer with no custom SurfaceTexture has never been given image content, so
                // there is nowhere to draw and it is skipped.
                val st = mainLayer.customSurfaceTexture ?: continue
                val surface = Surface(st)
                val canvas = surface.lockCanvas(null)
                try {
                    val file = File(path)
                    val drawable = pl.droidsonroids.gif.GifDrawable(file)
                    val durationMs = drawable.duration
                    
                    // Calculate target frame time using segment-relative time
                    // segmentRelativeTime is in seconds, convert to milliseconds
                    val targetMs = (segmentRelativeTime * 1000.0) % durationMs.coerceAtLeast(1)
                    // Use seekTo for precise frame control
                    drawable.seekTo(targetMs.toInt())
                    
                    // Render the frame at target time
                    val src = android.graphics.Bitmap.createBitmap(
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight,
                        android.graphics.Bitmap.Config.ARGB_8888
                    )
                    val srcCanvas = android.graphics.Canvas(src)
                    drawable.setBounds(0, 0, src.width, src.height)
                    drawable.draw(srcCanvas)
                    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
                    val m = android.graphics.Matrix()
                    m.setScale(width.toFloat() / src.width, height.toFloat() / src.height)
                    canvas.drawColor(android.graphics.Color.TRANSPARENT)
                    canvas.drawBitmap(src, m, paint)
                    drawable.recycle()
                    src.recycle()
                } finally {
                    // The canvas is always posted and the Surface released, even if decoding
                    // fails, so the SurfaceTexture is not left with a locked canvas.
                    surface.unlockCanvasAndPost(canvas)
                    surface.release()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Get active filter tracks from overlay layers
     * 
     * @return 所有活跃的滤镜轨道列表
     */
    fun getActiveFilterTracks(): List<FilterTrack> {
        return overlayLayers.values
            .filter { it.layerType == OverlayLayerType.FILTER }
            .filter { it.track.isActive && it.track.visible }
            .mapNotNull { it.track as? FilterTrack }
    }

    // MARK: - Shader Management
    
    /**
     * Apply shader to a main track or video layer
     */
    fun applyShaderToLayer(
        layerId: String,
        vertexShader: String?,
        fragmentShader: String?,
        predefinedShader: String?,
        shaderIntensity: Float,
        params: Map<String, Float>,
        shaderEnabled: Boolean
    ): Boolean {
        // Check if it's a main track layer
        val mainTrackLayer = mainTrackLayers[layerId]
        if (mainTrackLayer != null) {
            return try {
                Log.d(TAG, "🎯 Applying shader to main track layer: $layerId")
                
                if (!shaderEnabled) {
                    // Clear shader
                    mainTrackLayer.clearShaders()
                    return true
                }
                
                // Set up shader parameters
                if (!fragmentShader.isNullOrEmpty()) {
                    mainTrackLayer.setCustomShader(vertexShader, fragmentShader)
                    Log.d(TAG, "🎨 Applied custom shader to main track layer: $layerId")
                } else if (!predefinedShader.isNullOrEmpty()) {
                    mainTrackLayer.setPredefinedShader(predefinedShader)
                    Log.d(TAG, "🎨 Applied predefined shader to main track layer: $layerId")
                }
                
                mainTrackLayer.setShaderIntensity(shaderIntensity)
                mainTrackLayer.setShaderParams(params)
                mainTrackLayer.setShaderEnabled(shaderEnabled)
                
                Log.d(TAG, "✅ Successfully applied shader to main track layer: $layerId (intensity: $shaderIntensity)")
                true
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error applying shader to main track layer: $layerId", e)
                false
            }
        }
        
        // Check if it's a video layer
        val videoLayer = videoLayers[layerId]
        if (videoLayer != null) {
            Log.d(TAG, "🎯 Applying shader to video layer: $layerId")
            
            return try {
                if (!shaderEnabled) {
                    // Clear shader
                    clearLayerShaders(layerId)
                    return true
                }
                
                // Set up shader parameters
                val videoTrack = videoLayer.videoTrack
                
                // Handle custom shader
                if (!fragmentShader.isNullOrEmpty()) {
                    videoTrack.customVertexShader = vertexShader
                    videoTrack.customFragmentShader = fragmentShader
                    videoTrack.predefinedShaderType = null // Clear predefined when using custom
                    Log.d(TAG, "🎨 SET CUSTOM SHADER: layer=$layerId, vertex=${vertexShader?.take(30)}, fragment=${fragmentShader.take(50)}")
                }
                // Handle predefined shader
                else if (!predefinedShader.isNullOrEmpty()) {
                    videoTrack.predefinedShaderType = predefinedShader
                    videoTrack.customVertexShader = null // Clear custom when using predefined
                    videoTrack.customFragmentShader = null
                    Log.d(TAG, "🎨 SET PREDEFINED SHADER: layer=$layerId, type=$predefinedShader")
                }
                
                // Update common properties
                videoTrack.shaderIntensity = shaderIntensity
                // Params are replaced, not merged, so keys missing from the new map are removed.
                videoTrack.shaderParams.clear()
                videoTrack.shaderParams.putAll(params)
                videoTrack.shaderEnabled = shaderEnabled
                
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error applying shader to layer $layerId", e)
                false
            }
        }
        
        Log.w(TAG, "Layer not found for shader application: $layerId")
        return false
    }
    
    /**
     * Clear all shader effects from a layer
     */
    fun clearShaderFromLayer(layerId: String): Boolean {
        return clearLayerShaders(layerId)
    }
    
    /**
     * Clear shader effects from a main track or video layer
     */
    private fun clearLayerShaders(layerId: String): Boolean {
        // Check if it's a main track layer
        val mainTrackLayer = mainTrackLayers[layerId]
        if (mainTrackLayer != null) {
            mainTrackLayer.clearShaders()
            Log.d(TAG, "✅ Cleared shader for main track layer: $layerId")
            return true
        }
        
        val videoLayer = videoLayers[layerId]
        if (videoLayer == null) {
            Log.w(TAG, "❌ Video layer not found: $layerId")
            return false
        }
        
        videoLayer.videoTrack.apply {
            predefinedShaderType = null
            customVertexShader = null
            customFragmentShader = null
            shaderParams.clear()
            // Intensity returns to 1.0 when cleared on a video layer; main layers are reset
            // through clearShaders instead.
            shaderIntensity = 1.0f
            shaderEnabled = false
        }
        
        return true
    }
    
}
