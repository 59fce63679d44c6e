package com.example.flutter_mpv_player.track

import android.util.Log

/**
 * 轨道工厂类 - 统一管理所有轨道的创建
 * 提供方法创建各种类型的轨道，确保创建逻辑的一致性
 */
object TrackFactory {
    private const val TAG = "TrackFactory"
    
    /**
     * 创建视频轨道（主轨道）
     * @param trackId 轨道唯一标识符
     * @param filePath 视频文件路径
     * @param duration 轨道持续时间
     * @param trimStart 裁剪开始时间
     * @param trimEnd 裁剪结束时间
     * @return 创建的视频轨道
     */
    fun createMainVideoTrack(
        trackId: String,
        filePath: String,
        duration: Double,
        trimStart: Double = 0.0,
        trimEnd: Double = 0.0
    ): VideoTrack {
        Log.d(TAG, "Creating main video track: $trackId")
        // The main track is built without a start time, while the overlay variant passes one. The
        // 0 in the third position is the same value every factory method here passes.
        return VideoTrack(
            trackId,
            filePath,
            0,
            duration,
            trimStart,
            trimEnd
        )
    }
    
    /**
     * 创建视频轨道（叠加轨道）
     * @param trackId 轨道唯一标识符
     * @param filePath 视频文件路径
     * @param duration 轨道持续时间
     * @param startTime 轨道开始时间
     * @param trimStart 裁剪开始时间
     * @param trimEnd 裁剪结束时间
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param alpha 透明度
     * @param rotation 旋转角度
     * @return 创建的视频轨道
     */
    fun createOverlayVideoTrack(
        trackId: String,
        filePath: String,
        duration: Double,
        startTime: Double,
        trimStart: Double = 0.0,
        trimEnd: Double = 0.0,
        x: Float = 960.0f,
        y: Float = 540.0f,
        width: Float = 1920.0f,
        height: Float = 1080.0f,
        alpha: Float = 1.0f,
        rotation: Float = 0.0f
    ): VideoTrack {
        Log.d(TAG, "Creating overlay video track: $trackId")
        // The overlay defaults put the track centre at 960,540 with a size of 1920x1080, which is
        // pixel units. Text and sticker tracks instead default to fractions such as 0.5, so
        // callers must not mix the two scales.
        return VideoTrack(
            trackId,
            filePath,
            0,
            startTime,
            duration,
            trimStart,
            trimEnd,
            x,
            y,
            width,
            height,
            alpha,
            rotation
        )
    }
    
    /**
     * 创建音频轨道
     * @param trackId 轨道唯一标识符
     * @param filePath 音频文件路径
     * @param duration 轨道持续时间
     * @param startTime 轨道开始时间
     * @param volume 音量
     * @param fadeIn 淡入时间
     * @param fadeOut 淡出时间
     * @param loop 是否循环
     * @param trimStart 裁剪开始时间
     * @param trimEnd 裁剪结束时间
     * @return 创建的音频轨道
     */
    fun createAudioTrack(
        trackId: String,
        filePath: String,
        duration: Double = 0.0,
        startTime: Double = 0.0,
        volume: Float = 1.0f,
        fadeIn: Float = 0.0f,
        fadeOut: Float = 0.0f,
        loop: Boolean = false,
        trimStart: Double = 0.0,
        trimEnd: Double = 0.0
    ): AudioTrack {
        Log.d(TAG, "Creating audio track: $trackId with file: $filePath")
        // Volume, looping, fades and trim are set after construction rather than passed to the
        // constructor. The duration logged below is read back from the track after setTrim, so it
        // may differ from the duration argument.
        val track = AudioTrack(
            trackId,
            filePath,
            0,
            startTime,
            duration
        )
        
        // 设置音量、循环、淡入淡出和裁剪属性
        track.volume = volume
        track.looping = loop
        track.setFadeEffect(fadeIn, fadeOut)
        track.setTrim(trimStart, trimEnd)
        
        Log.d(TAG, "Audio track created: $trackId (duration=${track.duration}s)")
        
        return track
    }
    
    /**
     * 创建文本轨道
     * @param trackId 轨道唯一标识符
     * @param text 文本内容
     * @param startTime 轨道开始时间
     * @param duration 轨道持续时间
     * @param x X坐标
     * @param y Y坐标
     * @param textWidth 文本框宽度
     * @param textHeight 文本框高度
     * @param fontSize 字体大小
     * @param fontFamily 字体族名称
     * @param fontPath 字体文件路径（TTF/OTF等本地字体文件）
     * @param fontColor 字体颜色（ARGB，-1 为不透明白色）
     * @param textAlpha 文字透明度（0.0-1.0，0.0完全透明，1.0完全不透明）
     * @param isSelected 是否选中
     * @param vertexShader 顶点着色器代码
     * @param fragmentShader 片段着色器代码
     * @param shaderParams 着色器参数
     * @param rotation 旋转角度
     * @return 创建的文本轨道
     */
    fun createTextTrack(
        trackId: String,
        text: String,
        startTime: Double,
        duration: Double,
        x: Float = 0.5f,
        y: Float = 0.5f,
        textWidth: Float = 0.8f,
        textHeight: Float = 0.2f,
        fontSize: Float = 24.0f,
        fontFamily: String = "default",
        fontPath: String? = null,
        fontColor: Int = -1,
        textAlpha: Float = 1.0f,
        isSelected: Boolean = false,
        vertexShader: String? = null,
        fragmentShader: String? = null,
        shaderParams: Map<String, Any>? = null,
        rotation: Float = 0.0f
    ): TextTrack {
        // The log shows fontPath, which may be null. A fontColor of -1 is opaque white, the default
        // passed through when the caller gives no colour.
        Log.d(TAG, "Creating text track: $trackId, fontFamily='$fontFamily', fontPath='$fontPath', textAlpha=$textAlpha")
        val track = TextTrack(
            trackId,
            text,
            0,
            startTime,
            duration,
            rotation
        )
        
        // Position and box size go through updateVisualProperties after construction. The font and
        // alpha are applied afterwards, in a separate step.
        track.updateVisualProperties(x, y, textWidth, textHeight)
        track.setFontStyle(fontSize, fontFamily, fontPath, fontColor, textAlpha)
        track.selected = isSelected
        
        // 配置可自定义着色器
        if (vertexShader != null || fragmentShader != null) {
            track.setCustomShader(vertexShader, fragmentShader, shaderParams)
        }
        
        return track
    }
    
    /**
     * 创建滤镜轨道
     * @param trackId 轨道唯一标识符
     * @param filterType 滤镜类型
     * @param duration 轨道持续时间
     * @param startTime 轨道开始时间
     * @param intensity 滤镜强度
     * @return 创建的滤镜轨道
     */
    fun createFilterTrack(
        trackId: String,
        filterType: FilterTrack.FilterType,
        duration: Double,
        startTime: Double,
        intensity: Float = 1.0f
    ): FilterTrack {
        Log.d(TAG, "Creating filter track: $trackId")
        
        val track = FilterTrack(
            trackId,
            filterType,
            0,
            startTime,
            duration
        )
        
        track.intensity = intensity
        
        return track
    }
    
    /**
     * 创建自定义滤镜轨道
     * @param trackId 轨道ID
     * @param vertexShader 顶点着色器代码
     * @param fragmentShader 片段着色器代码
     * @param duration 持续时间
     * @param startTime 开始时间
     * @param intensity 强度
     * @param params 参数
     * @return 配置好的滤镜轨道
     */
    fun createCustomFilterTrack(
        trackId: String,
        vertexShader: String?,
        fragmentShader: String,
        duration: Double,
        startTime: Double,
        intensity: Float = 1.0f,
        params: Map<String, Float> = emptyMap()
    ): FilterTrack {
        Log.d(TAG, "Creating custom filter track: $trackId")
        // The filter type is always CUSTOM here, whatever the caller intends. The vertex shader
        // may be null, but the fragment shader is required.
        val track = FilterTrack(trackId, FilterTrack.FilterType.CUSTOM, 0, startTime, duration)
        track.setCustomShader(vertexShader, fragmentShader)
        track.intensity = intensity
        
        // Each entry is applied through setParameter in map iteration order. An empty map leaves
        // the track with no extra parameters.
        params.forEach { (key, value) ->
            track.setParameter(key, value)
        }
        
        return track
    }
    
    /**
     * 创建自定义转场效果轨道
     * @param trackId 轨道唯一标识符
     * @param vertexShader 顶点着色器代码
     * @param fragmentShader 片段着色器代码
     * @param duration 轨道持续时间
     * @param startTime 轨道开始时间
     * @param fromTrackId 起始轨道ID
     * @param toTrackId 目标轨道ID
     * @param intensity 转场强度
     * @param easing 缓动函数类型
     * @param params 自定义参数
     * @param fromTrackFramePaths 起始轨道帧路径列表
     * @param toTrackFramePaths 目标轨道帧路径列表
     * @return 创建的转场效果轨道
     */
    fun createCustomTransitionTrack(
        trackId: String,
        vertexShader: String? = null,
        fragmentShader: String,
        duration: Double,
        startTime: Double,
        fromTrackId: String,
        toTrackId: String,
        intensity: Float = 1.0f,
        easing: String = "linear",
        params: Map<String, Float> = emptyMap(),
        fromTrackFramePaths: List<String> = emptyList(),
        toTrackFramePaths: List<String> = emptyList()
    ): TransitionTrack {
        Log.d(TAG, "Creating custom transition track: $trackId, from frame paths count: ${fromTrackFramePaths.size}, to frame paths count: ${toTrackFramePaths.size}")
        
        // The transition is created with only its timing. Shaders, bindings, easing and intensity
        // are set as properties afterwards.
        val track = TransitionTrack(
            trackId,
            0,
            startTime,
            duration
        )
        
        // 设置自定义着色器和参数
        track.customVertexShader = vertexShader
        track.customFragmentShader = fragmentShader
        // The caller's map is assigned directly rather than iterated through setParameter, as the
        // custom filter method does.
        track.customParameters = params
        
        // 设置轨道绑定信息
        track.fromTrackId = fromTrackId
        track.toTrackId = toTrackId
        
        // 设置转场参数
        track.setEasing(easing)
        track.setTransitionIntensity(intensity)
        
        // 设置帧路径（用于多帧转场效果）
        track.setFromTrackFramePaths(fromTrackFramePaths)
        track.setToTrackFramePaths(toTrackFramePaths)
        
        return track
    }
    
    /**
     * 创建自定义着色器滤镜轨道
     * @param trackId 轨道唯一标识符
     * @param duration 轨道持续时间
     * @param startTime 轨道开始时间
     * @param vertexShader 顶点着色器代码
     * @param fragmentShader 片段着色器代码
     * @param intensity 滤镜强度
     * @return 创建的自定义着色器滤镜轨道
     */
    fun createCustomShaderFilterTrack(
        trackId: String,
        duration: Double,
        startTime: Double,
        vertexShader: String? = null,
        fragmentShader: String,
        intensity: Float = 1.0f
    ): FilterTrack {
        Log.d(TAG, "Creating custom shader filter track: $trackId")
        
        // This builds the same kind of track as createCustomFilterTrack, but it takes no parameter
        // map.
        val track = FilterTrack(
            trackId,
            FilterTrack.FilterType.CUSTOM,
            0,
            startTime,
            duration
        )
        
        // 设置自定义着色器
        track.setCustomShader(vertexShader, fragmentShader)
        track.intensity = intensity
        
        return track
    }
    
    /**
     * 创建贴纸轨道
     * @param trackId 轨道唯一标识符
     * @param resourcePath 资源文件路径
     * @param stickerType 贴纸类型
     * @param startTime 轨道开始时间
     * @param duration 轨道持续时间
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param isSelected 是否选中
     * @param rotation 旋转角度（度）
     * @return 创建的贴纸轨道
     */
    fun createStickerTrack(
        trackId: String,
        resourcePath: String,
        stickerType: StickerTrack.StickerType,
        startTime: Double,
        duration: Double,
        x: Float = 0.5f,
        y: Float = 0.5f,
        width: Float = 0.3f,
        height: Float = 0.3f,
        isSelected: Boolean = false,
        rotation: Float = 0.0f
    ): StickerTrack {
        Log.d(TAG, "Creating sticker track: $trackId with parameters: x=$x, y=$y, width=$width, height=$height")
        val track = StickerTrack(
            trackId,
            resourcePath,
            stickerType,
            0,
            startTime,
            duration,
            rotation
        )
        
        // 使用统一的更新方法
        Log.d(TAG, "Before updateVisualProperties - track dimensions: ${track.width}x${track.height}")
        track.updateVisualProperties(x, y, width, height)
        Log.d(TAG, "After updateVisualProperties - track dimensions: ${track.width}x${track.height}")
        
        track.selected = isSelected
        
        return track
    }
    
    /**
     * 创建主视频序列轨道组
     * @param videoPaths 视频文件路径列表
     * @param durations 每个视频的持续时间列表
     * @param trimStarts 每个视频的裁剪开始时间列表
     * @param trimEnds 每个视频的裁剪结束时间列表
     * @return 创建的视频轨道列表
     */
    fun createMainVideoSequence(
        videoPaths: List<String>,
        durations: List<Double>,
        trimStarts: List<Double> = emptyList(),
        trimEnds: List<Double> = emptyList()
    ): List<VideoTrack> {
        Log.d(TAG, "Creating main video sequence with ${videoPaths.size} tracks")
        
        // Each path is paired with the duration at the same index, so a length mismatch is
        // rejected here before any track is built. An empty path list passes this check and yields
        // an empty list.
        if (videoPaths.size != durations.size) {
            throw IllegalArgumentException("Video paths and durations must have the same size")
        }
        
        val tracks = mutableListOf<VideoTrack>()
        
        for (i in videoPaths.indices) {
            // IDs come only from the list position, so calling this twice gives tracks with the
            // same IDs, main_video_0 to main_video_n-1.
            val trackId = "main_video_$i"
            // The trim lists may be shorter than the path list or empty, and any missing entry
            // becomes 0.0. For example, with three paths and trimStarts = [1.5], only main_video_0
            // gets a trim start of 1.5 and the other two get 0.0. Entries beyond the path count
            // are ignored.
            val trimStart = if (i < trimStarts.size) trimStarts[i] else 0.0
            val trimEnd = if (i < trimEnds.size) trimEnds[i] else 0.0
            
            val videoTrack = createMainVideoTrack(
                trackId = trackId,
                filePath = videoPaths[i],
                duration = durations[i],
                trimStart = trimStart,
                trimEnd = trimEnd
            )
            
            tracks.add(videoTrack)
        }
        
        return tracks
    }
}
