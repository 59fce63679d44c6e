/*
 * Manages sticker tracks on top of a shared TrackManager. To add a sticker, a type string is
 * resolved to a StickerTrack.StickerType, TrackFactory builds the track, the TrackManager
 * registers it, and the video compositor attaches an overlay; if the overlay cannot be attached,
 * the track is removed again. The GIF and property setters look the track up by id, change it, and
 * then flag its compositor overlay through the layer manager so the overlay is redrawn. Each track
 * also gets a content-change callback that asks the layer manager to rebuild its overlay with
 * forceRecreate. Every public method catches exceptions and reports failure as a false return
 * instead of throwing.
 */
package com.example.flutter_mpv_player.manager

import android.util.Log
import com.example.flutter_mpv_player.track.StickerTrack
import com.example.flutter_mpv_player.track.TrackFactory
import com.example.flutter_mpv_player.track.TrackManager

/**
 * 贴纸轨道管理器 - 处理所有贴纸相关功能
 * 
 * 职责：
 * - 贴纸轨道的创建、删除、属性管理
 * - GIF 动画控制
 * - 与视频合成器的集成
 * - 贴纸特有的变换和效果处理
 */
class StickerTrackManager(private val trackManager: TrackManager) {
    companion object {
        private const val TAG = "StickerTrackManager"
    }
    
    /**
     * 添加贴纸轨道
     * 
     * @param trackId 轨道ID
     * @param resourcePath 资源路径
     * @param stickerType 贴纸类型
     * @param startTime 开始时间
     * @param duration 持续时间
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param selected 是否选中
     * @param rotation 旋转角度
     * @return 是否添加成功
     */
    fun addStickerTrack(
        trackId: String,
        resourcePath: String,
        stickerType: String,
        startTime: Double,
        duration: Double,
        x: Float = 0.5f,
        y: Float = 0.5f,
        width: Float = 0.3f,
        height: Float = 0.3f,
        selected: Boolean = false,
        rotation: Float = 0f
    ): Boolean {
        Log.d(TAG, "Adding sticker track: $trackId, resourcePath='$resourcePath', type='$stickerType'")
        
        // Any exception from the factory, the TrackManager or the compositor is logged by the
        // outer catch and becomes a false return.
        try {
            // 转换贴纸类型
            var type = try {
                // The string is uppercased before the enum lookup, so "gif" resolves to GIF. A
                // name that matches no constant throws, and the catch falls back to IMAGE instead
                // of rejecting the sticker.
                StickerTrack.StickerType.valueOf(stickerType.uppercase())
            } catch (e: Exception) {
                Log.w(TAG, "Unknown stickerType '$stickerType', fallback to IMAGE")
                StickerTrack.StickerType.IMAGE
            }

            // 若路径以 .gif 结尾，强制使用 GIF 类型 (a web address stays an image, which is downloaded)
            val lower = resourcePath.lowercase()
            if (type == StickerTrack.StickerType.IMAGE && lower.endsWith(".gif") && !lower.startsWith("http://") && !lower.startsWith("https://")) {
                Log.d(TAG, "Overriding sticker type to GIF based on file extension: $resourcePath")
                type = StickerTrack.StickerType.GIF
            }
            
            // 使用 TrackFactory 创建贴纸轨道
            val track = TrackFactory.createStickerTrack(
                trackId = trackId,
                resourcePath = resourcePath,
                stickerType = type,
                startTime = startTime,
                duration = duration,
                x = x,
                y = y,
                width = width,
                height = height,
                isSelected = selected,
                rotation = rotation
            )
            
            // 添加到轨道管理器
            val success = trackManager.addTrack(track)
            // At this point nothing has been attached to the compositor, so a refusal from the
            // TrackManager needs no rollback.
            if (!success) {
                Log.e(TAG, "Failed to add sticker track to TrackManager: $trackId")
                return false
            }
            
            // 设置内容变化回调
            track.setContentChangeCallback {
                // This body runs later, whenever the track reports a content change. It reads
                // trackManager.videoCompositor at that moment rather than capturing it now. If the
                // compositor or its layer manager is null, the callback does nothing.
                Log.d(TAG, "Sticker content changed for track: $trackId, triggering texture recreation")
                val compositor = trackManager.videoCompositor
                
                // 触发图层更新，这会导致纹理重新创建
                compositor?.layerManager?.updateOverlay(trackId, track, forceRecreate = true)
            }
            
            // 添加到合成器的叠加层
            val compositor = trackManager.videoCompositor
            // A sticker counts as added only when both the track and its overlay exist. When the
            // compositor is absent or refuses the overlay, the track is removed from the
            // TrackManager so no track is left without an overlay, and the result of that removal
            // is not checked.
            if (compositor != null) {
                val overlaySuccess = compositor.addStickerOverlay(track)
                if (!overlaySuccess) {
                    Log.e(TAG, "Failed to add sticker overlay to LayerManager: $trackId")
                    // 回滚轨道添加
                    trackManager.removeTrack(trackId)
                    return false
                }
                
                Log.d(TAG, "Successfully added sticker track and overlay: $trackId")
                return true
            } else {
                Log.e(TAG, "Video compositor not available for sticker track: $trackId")
                // 回滚轨道添加
                trackManager.removeTrack(trackId)
                return false
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add sticker track: $trackId", e)
            return false
        }
    }
    
    /**
     * 移除贴纸轨道
     */
    fun removeStickerTrack(trackId: String): Boolean {
        // The result comes entirely from TrackManager.removeTrack, and this method makes no call
        // to the compositor itself.
        Log.d(TAG, "Removing sticker track: $trackId")
        
        try {
            // 使用轨道管理器移除轨道
            return trackManager.removeTrack(trackId)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove sticker track: $trackId", e)
            return false
        }
    }
    
    /**
     * 设置贴纸 GIF 帧
     */
    fun setStickerGifFrame(trackId: String, frameIndex: Int?): Boolean {
        try {
            // The safe cast yields null both for an unknown id and for a track that is not a
            // StickerTrack. Either case returns false without logging.
            val track = trackManager.getTrack(trackId) as? StickerTrack ?: return false
            track.setGifFrameIndex(frameIndex)
            // 标记内容需要更新
            val compositor = trackManager.videoCompositor
            // This only sets the contentNeedsUpdate flag and does not force texture recreation. If
            // no overlay exists, the frame index is still stored on the track and the method
            // returns true.
            compositor?.layerManager?.getOverlay(trackId)?.let { layer ->
                layer.contentNeedsUpdate = true
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set sticker gif frame: $trackId", e)
            return false
        }
    }

    /**
     * 设置贴纸 GIF 进度
     */
    fun setStickerGifProgress(trackId: String, progress: Float?): Boolean {
        try {
            // This works like setStickerGifFrame. A null progress is passed through to the track
            // unchanged, and the overlay, if present, is only flagged for a content update.
            val track = trackManager.getTrack(trackId) as? StickerTrack ?: return false
            track.setGifProgress(progress)
            // 标记内容需要更新
            val compositor = trackManager.videoCompositor
            compositor?.layerManager?.getOverlay(trackId)?.let { overlay ->
                overlay.contentNeedsUpdate = true
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set sticker gif progress: $trackId", e)
            return false
        }
    }

    /**
     * 设置贴纸轨道属性
     */
    fun setStickerTrackProperties(
        trackId: String,
        resourcePath: String? = null,
        x: Float? = null,
        y: Float? = null,
        width: Float? = null,
        height: Float? = null,
        scaleX: Float? = null,
        scaleY: Float? = null,
        skewX: Float? = null,
        skewY: Float? = null,
        rotation: Float? = null,
        alpha: Float? = null,
        borderEnabled: Boolean? = null,
        borderWidth: Float? = null,
        borderColor: Int? = null,
        colorFilter: String? = null,
        filterIntensity: Float? = null,
        loopAnimation: Boolean? = null,
        animationSpeed: Float? = null,
        startTime: Double? = null,
        duration: Double? = null,
        visible: Boolean? = null,
        selected: Boolean? = null
    ): Boolean {
        // A null argument means "leave this property as it is". Related arguments are merged with
        // the track's current values group by group, so each track setter receives a complete set
        // of values.
        Log.d(TAG, "Setting sticker track properties: $trackId")
        
        try {
            val track = trackManager.getTrack(trackId) as? StickerTrack
            if (track == null) {
                Log.e(TAG, "Sticker track not found: $trackId")
                return false
            }
            
            // 设置内容变化回调（确保在更新前设置）
            track.setContentChangeCallback {
                // The callback is registered again before any change is made, so a content change
                // raised by the updates below, such as a new resource path, reaches the layer
                // manager with forceRecreate.
                Log.d(TAG, "Sticker content changed for track: $trackId, triggering texture recreation")
                val compositor = trackManager.videoCompositor
                compositor?.layerManager?.updateOverlay(trackId, track, forceRecreate = true)
            }
            
            // hasChanges is also the return value. A call that passes only trackId, or only skew
            // values, returns false even though the track exists.
            var hasChanges = false
            
            // 更新资源路径
            if (resourcePath != null) {
                Log.d(TAG, "Attempting to update sticker resourcePath: $trackId")
                Log.d(TAG, "Current path: ${track.resourcePath}")
                Log.d(TAG, "New path: $resourcePath")
                
                // 使用 StickerTrack 的 updateResourcePath 方法
                val pathChanged = track.updateResourcePath(resourcePath)
                // updateResourcePath reports whether the path actually changed. When it did not,
                // the branch below still rebuilds the texture so that reloading the same file
                // takes effect.
                if (pathChanged) {
                    Log.d(TAG, "Updated sticker resourcePath: $trackId -> $resourcePath")
                    hasChanges = true
                } else {
                    Log.d(TAG, "Resource path unchanged, but forcing texture recreation for: $trackId")
                    // 即使路径相同，也强制重新创建纹理
                    val compositor = trackManager.videoCompositor
                    // The forced rebuild needs both the compositor and an existing overlay. If
                    // either is missing, only a warning is logged and this branch leaves
                    // hasChanges false.
                    if (compositor != null) {
                        val layerManager = compositor.layerManager
                        val overlayLayer = layerManager.getOverlay(trackId)
                        if (overlayLayer != null) {
                            // 强制标记内容需要更新
                            overlayLayer.contentNeedsUpdate = true
                            // 调用 updateOverlay 触发纹理重新创建
                            layerManager.updateOverlay(trackId, track, forceRecreate = true)
                            hasChanges = true
                            Log.d(TAG, "Forced texture recreation for sticker: $trackId")
                        } else {
                            Log.w(TAG, "Overlay layer not found for sticker: $trackId")
                        }
                    } else {
                        Log.w(TAG, "Compositor not found, cannot force texture recreation for sticker: $trackId")
                    }
                }
            }
            
            // 更新视觉属性
            if (x != null || y != null || width != null || height != null || 
                scaleX != null || scaleY != null || rotation != null || alpha != null) {
                
                // For example, a call with only x = 0.2 gives newX = 0.2 and copies the other
                // seven values from the track, so updateVisualProperties always receives a full
                // set.
                val newX = x ?: track.x
                val newY = y ?: track.y
                val newWidth = width ?: track.width
                val newHeight = height ?: track.height
                val newScaleX = scaleX ?: track.scaleX
                val newScaleY = scaleY ?: track.scaleY
                val newRotation = rotation ?: track.rotation
                val newAlpha = alpha ?: track.alpha
                
                track.updateVisualProperties(newX, newY, newWidth, newHeight, newAlpha, newRotation, newScaleX, newScaleY)
                hasChanges = true
                Log.d(TAG, "Updated sticker visual properties: $trackId")
            }
            
            // 注意：skewX 和 skewY 暂不支持
            if (skewX != null || skewY != null) {
                Log.w(TAG, "Skew properties not supported for sticker track: $trackId")
            }
            
            // 更新边框属性
            if (borderEnabled != null || borderWidth != null || borderColor != null) {
                val newBorderEnabled = borderEnabled ?: track.borderEnabled
                val newBorderWidth = borderWidth ?: track.borderWidth
                val newBorderColor = borderColor ?: track.borderColor
                // setBorder takes the color before the width, which is a different order from the
                // parameters of this method.
                track.setBorder(newBorderEnabled, newBorderColor, newBorderWidth)
                hasChanges = true
                Log.d(TAG, "Updated sticker border: $trackId -> enabled:$newBorderEnabled width:$newBorderWidth color:$newBorderColor")
            }
            
            // 更新颜色滤镜
            if (colorFilter != null || filterIntensity != null) {
                // Intensity defaults to 0, and each named filter sets one channel of the color
                // filter. Hue is scaled into degrees, so an intensity of 0.5 becomes 180. A null
                // or unrecognised filter name clears all four channels, which means passing only
                // filterIntensity = 0.8 clears the filter rather than applying it.
                val intensity = filterIntensity ?: 0f
                when (colorFilter) {
                    "brightness" -> track.setColorFilter(brightness = intensity)
                    "contrast" -> track.setColorFilter(contrast = intensity)
                    "saturation" -> track.setColorFilter(saturation = intensity)
                    "hue" -> track.setColorFilter(hue = intensity * 360f)
                    else -> when(colorFilter) {
                        null -> track.setColorFilter(0f, 0f, 0f, 0f) // 清除所有滤镜
                        else -> track.setColorFilter(0f, 0f, 0f, 0f) // 未知滤镜类型
                    }
                }
                hasChanges = true
                Log.d(TAG, "Updated sticker filter: $trackId -> $colorFilter intensity:$intensity")
            }
            
            // 更新动画属性
            if (loopAnimation != null || animationSpeed != null) {
                val newLoop = loopAnimation ?: track.loopAnimation
                val newSpeed = animationSpeed ?: track.animationSpeed
                track.setAnimation(newLoop, newSpeed)
                hasChanges = true
                // The log prints the raw arguments, which may be null, not the merged values
                // passed to setAnimation.
                Log.d(TAG, "Updated sticker animation: $trackId -> loop:$loopAnimation speed:$animationSpeed")
            }
            
            // 更新时间属性
            if (startTime != null || duration != null) {
                // Timing is merged the same way as the other groups: giving only a duration keeps
                // the track's current startTime.
                val newStartTime = startTime ?: track.startTime
                val newDuration = duration ?: track.duration
                track.updateTiming(newStartTime, newDuration)
                hasChanges = true
                Log.d(TAG, "Updated sticker timing: $trackId -> start:$startTime duration:$duration")
            }
            
            // 更新可见性
            if (visible != null) {
                // Visibility and selection are assigned directly on the track, and each counts as
                // a change even when the value is the same as before.
                track.visible = visible
                hasChanges = true
                Log.d(TAG, "Updated sticker visibility: $trackId -> $visible")
            }
            
            // 更新选择状态
            if (selected != null) {
                track.selected = selected
                hasChanges = true
                Log.d(TAG, "Updated sticker selection: $trackId -> $selected")
            }
            
            // 如果有任何属性发生变化，更新合成器中的贴纸层
            if (hasChanges) {
                val compositor = trackManager.videoCompositor
                if (compositor != null) {
                    val layerManager = compositor.layerManager
                    val overlayLayer = layerManager.getOverlay(trackId)
                    if (overlayLayer != null) {
                        // 标记内容需要更新
                        overlayLayer.contentNeedsUpdate = true
                        // 同时更新图层属性
                        layerManager.updateOverlay(trackId, track)
                        
                        Log.d(TAG, "Marked sticker overlay for re-rendering after properties update: $trackId")
                    }
                }
            }
            
            return hasChanges
            
        } catch (e: Exception) {
            // Changes applied to the track before the exception stay in place, even though the
            // method returns false.
            Log.e(TAG, "Failed to set sticker track properties: $trackId", e)
            return false
        }
    }
}
