package com.example.flutter_mpv_player.track

import android.util.Log
import com.example.flutter_mpv_player.compositor.VideoCompositorManager
import com.example.flutter_mpv_player.mpv.MpvPlayer

class VideoTrack : BaseTrack {

    companion object {
        private const val TAG = "VideoTrack"
    }
    val filePath: String

    // Trimming support
    var originalDuration: Double = 0.0 // 视频文件的原始总长度
    var trimStart: Double = 0.0 // 左边裁剪偏移（秒）
    var trimEnd: Double = 0.0 // 右边裁剪偏移（秒）
    var effectiveDuration: Double = 0.0 // 有效时长（originalDuration - trimStart - trimEnd）

    // Video properties
    private var _volume: Float = 1.0f
    private var _playbackSpeed: Float = 1.0f
    var audioEnabled: Boolean = true // 控制视频音轨是否发声
    var flipHorizontal: Boolean = false
    var flipVertical: Boolean = false
    var autoVisibilityControl: Boolean = true // 是否自动控制可见性（VIDEO_OVERLAY）

    // Shader properties
    var customVertexShader: String? = null
    var customFragmentShader: String? = null
    var predefinedShaderType: String? = null
    private var _shaderEnabled: Boolean = false
    var shaderIntensity: Float = 1.0f
    var shaderParams: MutableMap<String, Float> = mutableMapOf()
    var shaderStartTime: Double = 0.0 // Shader在素材时长中的开始时间
    var shaderDuration: Double = -1.0 // Shader效果持续时长，-1表示从startTime到素材结束

    // Internal state
    private var isInitialized: Boolean = false
    private var isLoaded: Boolean = false // Track if video is loaded and ready for playback
    private var lastSeekPosition: Double = -1.0

    // 主视频轨道构造函数
    constructor(
            trackId: String,
            filePath: String,
            index: Int,
            originalDuration: Double,
            leftTrim: Double = 0.0,
            rightTrim: Double = 0.0
    ) : this(
        trackId = trackId,
        trackType = TrackType.VIDEO_MAIN,
        filePath = filePath,
        index = index,
        startTime = 0.0,
        duration = (originalDuration - leftTrim - rightTrim).coerceAtLeast(0.0)
    ) {
        this.originalDuration = originalDuration
        // The main-track constructor clamps only negative trims to zero; it has no upper bound.
        this.trimStart = leftTrim.coerceAtLeast(0.0)
        this.trimEnd = rightTrim.coerceAtLeast(0.0)
        this.effectiveDuration = (originalDuration - trimStart - trimEnd).coerceAtLeast(0.0)
        // The delegated duration used the raw trims. With leftTrim −1 on a 10 s file it was 11;
        // after clamping it becomes 10.
        this.duration = this.effectiveDuration

        // Main track is centered on a 1920x1080 canvas
        this.x = 960.0f // Center (1920/2)
        this.y = 540.0f // Center (1080/2)
    }

    // 覆盖轨道构造函数
    constructor(
            trackId: String,
            filePath: String,
            index: Int,
            startTime: Double,
            originalDuration: Double,
            leftTrim: Double = 0.0,
            rightTrim: Double = 0.0,
            x: Float = 960.0f,
            y: Float = 540.0f,
            width: Float = 1920.0f,
            height: Float = 1080.0f,
            alpha: Float = 1.0f,
            rotation: Float = 0.0f
    ) : this(
            trackId = trackId,
            trackType = TrackType.VIDEO_OVERLAY,
            filePath = filePath,
            index = index,
            startTime = startTime,
            duration = (originalDuration - leftTrim - rightTrim).coerceAtLeast(0.0),
            rotation = rotation
    ) {
        this.originalDuration = originalDuration
        this.trimStart = leftTrim.coerceIn(0.0, originalDuration)
        // trimEnd is limited to what remains after trimStart, so trimStart plus trimEnd is at most
        // originalDuration.
        this.trimEnd = rightTrim.coerceIn(0.0, (originalDuration - trimStart).coerceAtLeast(0.0))
        this.effectiveDuration = (originalDuration - trimStart - trimEnd).coerceAtLeast(0.0)
        // This replaces the duration passed to the delegated constructor, which was computed from
        // the unclamped trims.
        this.duration = this.effectiveDuration

        this.x = x
        this.y = y
        this.width = width
        this.height = height
        this.alpha = alpha
        this.rotation = rotation
    }

    // 通过路径和轨道的坐标名以及索引创建轨道， 一切的轨道都是从这里开始的
    constructor(
        trackId: String,
        trackType: TrackType,
        filePath: String,
        index: Int,
        startTime: Double = 0.0,
        duration: Double = 0.0,
        rotation: Float = 0.0f
    ) : super(
        trackId = trackId,
        trackType = trackType,
        index = index,
        startTime = startTime,
        duration = duration
    ) {
        this.filePath = filePath
        this.rotation = rotation

        // Initialize video-specific properties
        this._volume = 1.0f
        this._playbackSpeed = 1.0f
        this.audioEnabled = true
        this.autoVisibilityControl = true
        this.lastSeekPosition = -1.0
        this.shaderIntensity = 1.0f
        this.shaderParams = mutableMapOf()
        this.shaderDuration = -1.0
    }

    /**
     * Updates the file path while maintaining the track ID and other properties.
     */
    fun updateFilePath(newFilePath: String) {
        try {
            // Use reflection to modify the private filePath field
            val filePathField = VideoTrack::class.java.getDeclaredField("filePath")
            filePathField.isAccessible = true
            filePathField.set(this, newFilePath)
            Log.d(TAG, "Updated file path for track ${trackId}: $newFilePath")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update file path for track $trackId", e)
        }
    }

    override fun initialize(compositor: VideoCompositorManager?): Boolean {
        // Calling this again after success returns true and creates nothing new. A null compositor
        // on an uninitialized track returns false.
        if (isInitialized || compositor == null) {
            return isInitialized
        }

        return try {
            Log.d(TAG, "Initializing video track: $trackId")

            // Create compositor layer using the same trackId
            layerId = trackId
            if (!compositor.createVideoLayer(this)) {
                Log.e(TAG, "Failed to create video layer for track $trackId")
                return false
            }

            // Load video file using compositor API with track dimensions
            if (!compositor.loadVideoToLayer(layerId!!, filePath, width.toDouble(), height.toDouble())) {
                Log.e(TAG, "Failed to load video file for track $trackId")
                return false
            }

            // 初始状态：暂停播放，确保第一帧显示
            compositor.pauseVideoLayer(layerId!!)

            // Apply initial properties to compositor
            updateCompositorProperties(compositor)

            // The flags are set only after every step succeeds. The early false returns leave them
            // false, so a later call runs the whole sequence again.
            isInitialized = true
            isLoaded = true
            Log.d(TAG, "Video track $trackId initialized successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize video track $trackId", e)
            false
        }
    }

    override fun dispose() {
        Log.d(TAG, "Disposing video track: $trackId")
        isInitialized = false
        isLoaded = false
        // Only local state is cleared here. No compositor call is made, and layerId becoming null
        // makes update, render and seekTo return early.
        layerId = null
    }

    override fun shouldBeActiveAtTime(currentTime: Double): Boolean {
        // Use tolerance for precision issues (1 microsecond)
        return when (trackType) {
            TrackType.VIDEO_OVERLAY -> {
                // Overlay tracks use [startTime, endTime) range for better boundary handling
                currentTime + 0.000001 >= startTime && currentTime < endTime - 0.000001
            }
            TrackType.VIDEO_MAIN -> {
                super.shouldBeActiveAtTime(currentTime)
            }
            else -> {
                // Fallback for other track types
                super.shouldBeActiveAtTime(currentTime)
            }
        }
    }

    override fun update(currentTime: Double, compositor: VideoCompositorManager?) {
        if (!isInitialized || compositor == null || layerId == null) return

        val shouldBeActive = shouldBeActiveAtTime(currentTime)
        val wasActive = isActive

        // Update track state based on time
        setActive(shouldBeActive, currentTime)

        // Handle playback state and seeking when track becomes active/inactive
        if (shouldBeActive) {
            // Calculate relative time for this track and seek to correct position for immediate display
            if (lastSeekPosition < 0.0) {
                // Example: startTime 4, trimStart 1 and currentTime 6 give a file position of 3.
                val relativeTime = currentTime - startTime
                val videoCurrentPosition = trimStart + relativeTime

                // Validate the calculated position is within valid range
                val effectiveEnd = (originalDuration - trimEnd).coerceIn(0.0, originalDuration)
                // If the position falls outside the trimmed range, no seek is done and
                // lastSeekPosition stays negative. The next update then tries again.
                if (videoCurrentPosition >= trimStart && videoCurrentPosition <= effectiveEnd) {
                    // Seek to the calculated position when track first becomes active or seek position is invalid
                    compositor.seekVideoLayer(layerId!!, videoCurrentPosition)
                    lastSeekPosition = videoCurrentPosition
                    Log.d(TAG, "Initial seek for track $trackId to position $videoCurrentPosition")
                }
            }

            // Update shader state based on time
            if (shaderEnabled) {
                val shaderActive = isShaderActiveAtTime(currentTime)
                compositor.setLayerShaderEnabled(layerId!!, shaderActive)
            }
        } else {
            // Clearing the marker makes the next activation seek to the matching file position
            // again.
            lastSeekPosition = -1.0 // Reset for next activation

            // If track was active but now should be inactive, immediately update layer state
            if (wasActive && !shouldBeActive) {
                // Immediately pause the layer to prevent MPV from running to EOF
                compositor.pauseVideoLayer(layerId!!)
                // Hide the layer immediately
                compositor.setLayerVisibility(layerId!!, false)
                Log.d(TAG, "Track $trackId became inactive (currentTime=$currentTime, startTime=$startTime, endTime=$endTime) - hiding layer immediately")
            }
        }

        // Always render with the current time
        render(currentTime, compositor)
    }

    override fun render(renderTime: Double, compositor: VideoCompositorManager?) {
        if (!isInitialized || compositor == null || layerId == null) return

        val shouldBeActive = shouldBeActiveAtTime(renderTime)

        // Check if current video time has exceeded the effective end time using MPV current position
        // to prevent running into EOF and auto-looping
        var actualVideoTime = renderTime
        var isMpvAtEOF = false

        // Only overlay tracks read the live mpv position. Main tracks keep actualVideoTime equal
        // to renderTime, so their end check below uses timeline time.
        if (trackType == TrackType.VIDEO_OVERLAY && shouldBeActive && isActive) {
            try {
                // Get the actual current position from MPV instead of calculating from timeline
                val mpvCurrentPosition = compositor.getLayerMpvPlayer(layerId!!)?.getCurrentPosition()
                if (mpvCurrentPosition != null) {
                    // Convert MPV position back to timeline time
                    actualVideoTime = startTime + (mpvCurrentPosition - trimStart)

                    // Check if MPV has reached the end of trimmed content or actual EOF
                    val effectiveEnd = (originalDuration - trimEnd).coerceIn(0.0, originalDuration)
                    val effectiveDuration = effectiveEnd - trimStart
                    // The 0.1 s margin stops playback just before mpv reaches its real end. With
                    // originalDuration 10 and trimEnd 2, effectiveEnd is 8, so EOF is flagged from
                    // position 7.9.
                    isMpvAtEOF = mpvCurrentPosition >= (effectiveEnd - 0.1) || mpvCurrentPosition >= (trimStart + effectiveDuration - 0.1)

                    if (isMpvAtEOF) {
                        Log.d(TAG, "Track $trackId reached EOF: mpvCurrentPos=$mpvCurrentPosition, endAbs=$effectiveEnd, trimStart=$trimStart")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to get MPV current position for track $trackId: ${e.message}")
            }
        }

        // Time-based playback control
        if (isActive && shouldBeActive) {
            if (visible) {
                // Check if current video time has exceeded the effective end time or reached MPV EOF
                if (actualVideoTime >= endTime || isMpvAtEOF) {
                    // Immediately pause and hide the layer when reaching effective end time or MPV EOF
                    compositor.pauseVideoLayer(layerId!!)
                    compositor.setLayerVisibility(layerId!!, false)
                    Log.d(TAG, "Track $trackId exceeded end time or reached EOF (actualVideoTime=$actualVideoTime >= $endTime, isAtEOF=$isMpvAtEOF), hiding layer immediately")
                } else {
                    compositor.setLayerVisibility(layerId!!, true)

                    // Ensure playback has started for visible overlay tracks (only if not at EOF)
                    try {
                        val mpvPlayer = compositor.getLayerMpvPlayer(layerId!!)
                        // A missing player counts as not playing, so play is requested again on
                        // every frame while the layer has no player.
                        val isPlaying = mpvPlayer?.isPlaying() ?: false

                        if (!isPlaying) {
                            // Start playback when track becomes visible
                            compositor.playVideoLayer(layerId!!)
                            Log.d(TAG, "Started playback for visible overlay track $trackId")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to start playback for track $trackId: ${e.message}")
                    }
                }
            } else {
                compositor.setLayerVisibility(layerId!!, false)
                Log.d(TAG, "Track $trackId is active but not visible, hiding layer")
            }
        } else {
            // Track should be inactive - hide and pause it immediately
            // Pause first to prevent auto-looping, even if track was not marked as active
            compositor.pauseVideoLayer(layerId!!)
            compositor.setLayerVisibility(layerId!!, false)
            Log.d(TAG, "Track $trackId out of time range or inactive (currentTime=$renderTime, startTime=$startTime, endTime=$endTime, isActive=$isActive, shouldBeActiveNow=$shouldBeActive) - hiding layer")
        }

    }

    /**
     * Seeks the track's layer to the video position that matches the given timeline time
     */
    fun seekTo(targetTime: Double, compositor: VideoCompositorManager?, isDragging: Boolean = false) {
        if (!isInitialized || compositor == null || layerId == null) return

        Log.d(TAG, "VideoTrack seekTo: trackId=$trackId, trackType=$trackType, targetTime=$targetTime, isDragging=$isDragging, startTime=$startTime, endTime=${endTime}, trimStart=$trimStart, trimEnd=$trimEnd  duration=${duration},")

        // Convert timeline time to video position
        val videoPosition: Double = when (trackType) {
            TrackType.VIDEO_MAIN -> {
                // Main video track: offset from trimStart, never before the track start
                val relativeTime = (targetTime - startTime).coerceAtLeast(0.0)
                trimStart + relativeTime
            }
            else -> {
                // Overlay video track: handle timing boundaries
                if (targetTime >= startTime && targetTime < endTime) {
                    // Within track active range
                    val relativeTime = targetTime - startTime
                    val result = trimStart + relativeTime
                    Log.d(TAG, "Overlay track in range: relativeTime=$relativeTime, calculatedPosition=$result")

                    // Ensure track is active when entering the range
                    setActive(true, targetTime)
                    // Recording the seek here stops update from issuing its one-time activation
                    // seek again for this range.
                    lastSeekPosition = result

                    // Always make layer visible when in range
                    compositor.setLayerVisibility(layerId!!, true)
                    Log.d(TAG, "Overlay track back in range, activating and making layer visible (visible=$visible)")

                    result
                } else {
                    // Outside track active range
                    Log.d(TAG, "Overlay track out of range (targetTime=$targetTime, startTime=$startTime, endTime=$endTime), deactivating and hiding layer")
                    setActive(false, targetTime)
                    // Immediately pause and hide the layer when out of range
                    compositor.pauseVideoLayer(layerId!!)
                    compositor.setLayerVisibility(layerId!!, false)
                    // Use a position that won't cause seeking issues
                    trimStart
                }
            }
        }

        // Ensure video position is within the effective trimmed range
        val effectiveEnd = (originalDuration - trimEnd).coerceIn(0.0, originalDuration)
        // Example: originalDuration 10, trimStart 1, trimEnd 2 keeps every seek within [1, 8].
        // Trims that leave no range (or an unknown length of 0) seek to trimStart.
        val clampedPosition = videoPosition.coerceIn(trimStart, effectiveEnd.coerceAtLeast(trimStart))

        // Seek compositor layer, passing the dragging flag
        compositor.seekVideoLayer(layerId!!, clampedPosition, isDragging)
        lastSeekPosition = clampedPosition

        Log.d(TAG, "Manual seek for track $trackId ($trackType) to position $clampedPosition (target: $targetTime) with isDragging: $isDragging")
    }

    // Video-specific property setters
    fun setVolume(volume: Float) {
        this._volume = volume.coerceIn(0.0f, 1.0f)
        Log.d(TAG, "Set volume for track $trackId: $volume")
    }

    fun setPlaybackSpeed(speed: Float) {
        this._playbackSpeed = speed.coerceIn(0.1f, 4.0f)
        Log.d(TAG, "Set playback speed for track $trackId: $speed")
    }

    fun setCustomShader(
        vertexShader: String?,
        fragmentShader: String?,
        startTime: Double = 0.0,
        duration: Double = -1.0,
        intensity: Float = 1.0f
    ) {
        this.customVertexShader = vertexShader
        this.customFragmentShader = fragmentShader
        this.shaderStartTime = startTime
        this.shaderDuration = duration
        this.shaderIntensity = intensity
        // Only a fragment shader turns the shader on; a vertex shader alone leaves it disabled.
        this._shaderEnabled = fragmentShader != null
        Log.d(TAG, "Set custom shader for track $trackId: enabled=${this._shaderEnabled}, startTime=$startTime, duration=$duration, intensity=$intensity")
    }

    fun setPredefinedShader(shaderType: String, intensity: Float = 1.0f) {
        this.predefinedShaderType = shaderType
        this.shaderIntensity = intensity.coerceIn(0.0f, 1.0f)
        this._shaderEnabled = true
        Log.d(TAG, "Set predefined shader for track $trackId: $shaderType")
    }

    /**
     * 设置裁剪范围（支持实时动态调整）
     * @param leftTrim 左边裁剪偏移（秒）
     * @param rightTrim 右边裁剪偏移（秒）
     */
    fun setTrim(leftTrim: Double, rightTrim: Double) {
        // Trims need a known file length. On any early return, the previous trim values are kept
        // unchanged.
        if (originalDuration <= 0.0) {
            Log.w(TAG, "Cannot set trim: original duration not set")
            return
        }

        // 验证裁剪参数
        val newTrimStart = leftTrim.coerceIn(0.0, originalDuration)
        // rightTrim is bounded so the two trims never exceed the file length. With length 10, left
        // 7 and right 5, right becomes 3, the duration is 0, and the change is rejected.
        val newTrimEnd = rightTrim.coerceIn(0.0, (originalDuration - newTrimStart).coerceAtLeast(0.0))

        // 计算裁剪后的有效范围
        val effectiveStart = newTrimStart
        val effectiveEnd = originalDuration - newTrimEnd

        // 验证裁剪后时长有效
        val newEffectiveDuration = (effectiveEnd - effectiveStart).coerceAtLeast(0.0)
        if (newEffectiveDuration <= 0.0) {
            Log.w(TAG, "Invalid trim range: start=$effectiveStart, endAbs=$effectiveEnd")
            return
        }

        // 更新裁剪状态
        this.trimStart = newTrimStart
        this.trimEnd = newTrimEnd
        this.effectiveDuration = newEffectiveDuration
        // duration is tied to the trimmed length, so endTime moves when trims change.
        this.duration = newEffectiveDuration

        Log.d(TAG, "Set trim for track $trackId: leftTrim=$newTrimStart, rightTrim=$newTrimEnd, duration=$newEffectiveDuration (orig=$originalDuration)")
    }

    /**
     * 检查在指定时间是否应该应用自定义着色器
     */
    fun isShaderActiveAtTime(trackTime: Double): Boolean {
        if (!shaderEnabled) return false

        // trackTime is timeline time; convert it to time relative to the track start
        val relativeTime = trackTime - startTime
        // A shaderDuration of zero or below, such as the default −1, keeps the shader on from
        // shaderStartTime to the end of the track.
        return if (shaderDuration > 0) {
            relativeTime >= shaderStartTime && relativeTime < (shaderStartTime + shaderDuration)
        } else {
            relativeTime >= shaderStartTime
        }
    }

    override fun onActivated(currentTime: Double) {
        super.onActivated(currentTime)
        Log.d(TAG, "Video track $trackId activated at time $currentTime")

        // 对于OVERLAY类型视频轨道，激活时自动设置visibility为true
        if (autoVisibilityControl && trackType == TrackType.VIDEO_OVERLAY) {
            visible = true
            Log.d(TAG, "Auto-enabled visibility for overlay track $trackId on activation")
        }
    }

    override fun onDeactivated(currentTime: Double) {
        super.onDeactivated(currentTime)
        Log.d(TAG, "Video track $trackId deactivated at time $currentTime")

        // 对于OVERLAY类型视频轨道，取消激活时自动设置visibility为false
        if (autoVisibilityControl && trackType == TrackType.VIDEO_OVERLAY) {
            visible = false
            Log.d(TAG, "Auto-disabled visibility for overlay track $trackId on deactivation")
        }
    }

    override fun copy(newTrackId: String): VideoTrack {
        val copiedTrack = VideoTrack(
                trackId = newTrackId,
                trackType = trackType,
                filePath = filePath,
                index = index,
                startTime = startTime,
                duration = duration,
                rotation = 0.0f
        )
        copyBasicPropertiesTo(copiedTrack)

        // Copy video-specific properties
        copiedTrack.originalDuration = originalDuration
        copiedTrack.trimStart = trimStart
        copiedTrack.trimEnd = trimEnd
        copiedTrack.effectiveDuration = effectiveDuration
        copiedTrack._volume = _volume
        copiedTrack._playbackSpeed = _playbackSpeed
        copiedTrack.audioEnabled = audioEnabled
        copiedTrack.autoVisibilityControl = autoVisibilityControl
        copiedTrack.flipHorizontal = flipHorizontal
        copiedTrack.flipVertical = flipVertical

        // Copy shader properties
        copiedTrack.customVertexShader = customVertexShader
        copiedTrack.customFragmentShader = customFragmentShader
        copiedTrack.predefinedShaderType = predefinedShaderType
        copiedTrack.shaderIntensity = shaderIntensity
        // The params map is copied, so later edits to either track's map do not affect the other.
        copiedTrack.shaderParams = shaderParams.toMutableMap()
        copiedTrack._shaderEnabled = _shaderEnabled
        copiedTrack.shaderStartTime = shaderStartTime
        copiedTrack.shaderDuration = shaderDuration

        return copiedTrack
    }

    /**
     * Pushes the track's position, alpha, visibility and shader state to its compositor layer.
     */
    private fun updateCompositorProperties(compositor: VideoCompositorManager) {
        if (layerId == null) return

        compositor.setLayerPosition(layerId!!, x, y, width, height)
        compositor.setLayerAlpha(layerId!!, alpha)
        compositor.setLayerVisibility(layerId!!, visible)

        if (this.shaderEnabled) {
            // When both shader kinds are set, the predefined shader takes precedence over the
            // custom one.
            if (predefinedShaderType != null) {
                compositor.setLayerPredefinedShader(layerId!!, predefinedShaderType!!, shaderIntensity)
            } else if (customFragmentShader != null) {
                compositor.setLayerCustomShader(
                    layerId!!,
                    customVertexShader ?: "",
                    customFragmentShader!!
                )
            }
        }
    }

    override fun toMap(): Map<String, Any?> {
        return mapOf(
            "trackId" to trackId,
            "trackType" to trackType.typeName,
            "filePath" to filePath,
            "index" to index,
            "startTime" to startTime,
            "duration" to duration,
            "originalDuration" to originalDuration,
            "trimStart" to trimStart,
            "trimEnd" to trimEnd,
            "effectiveDuration" to effectiveDuration,
            "x" to x,
            "y" to y,
            "width" to width,
            "height" to height,
            "alpha" to alpha,
            "visible" to visible,
            "selected" to selected,
            "locked" to locked,
            "muted" to muted,
            "volume" to volume,
            "playbackSpeed" to playbackSpeed,
            "audioEnabled" to audioEnabled,
            "shaderEnabled" to shaderEnabled,
            "shaderType" to (predefinedShaderType ?: "custom"),
            "shaderIntensity" to shaderIntensity
        )
    }


    val volume: Float
        get() = _volume

    val playbackSpeed: Float
        get() = _playbackSpeed

    /**
     * The track holds no compositor reference, so this always returns null;
     * use compositor.getLayerMpvPlayer instead.
     */
    fun getMpvPlayer(): MpvPlayer? {
        return try {
            Log.w(TAG, "Cannot get MPV player directly from track, use compositor.getLayerMpvPlayer instead")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Exception getting MPV player for track: $trackId", e)
            null
        }
    }

    var shaderEnabled: Boolean
        get() = _shaderEnabled
        set(enabled) {
            _shaderEnabled = enabled
        }

}
