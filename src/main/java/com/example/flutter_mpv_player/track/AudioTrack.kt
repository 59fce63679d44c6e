/*
 * Models one audio clip on the timeline: it keeps playback, trim, fade, effect and metadata
 * settings and maps timeline time onto a position inside the file's trim window. initialize must
 * run first; it fills in the file length and format, derives the duration from the trim window,
 * and only then sets the flag that lets update and render act. update is driven by the caller with
 * a timeline time; it toggles activity through the base class and, while active, works out the
 * looped file time and logs it. setTrim and initialize both feed calculateEffectiveDuration, which
 * behaves differently before and after initialization finishes.
 */
package com.example.flutter_mpv_player.track

import android.util.Log

import com.example.flutter_mpv_player.compositor.VideoCompositorManager

/**
 * 音频轨道类
 * 继承自BaseTrack，专门用于音频相关功能
 */
class AudioTrack(
    trackId: String,
    val filePath: String,
    index: Int,
    startTime: Double = 0.0,
    duration: Double = 0.0
) : BaseTrack(trackId, TrackType.AUDIO, index, startTime, duration) {

    companion object {
        private const val TAG = "AudioTrack"
    }

    // 合成管理器
    private var compositor: VideoCompositorManager? = null

    // 音频特有属性
    var volume: Float = 1.0f // 音量 0.0 - 1.0
        set(value) {
            // Out-of-range input is clamped before storing, so 1.5 becomes 1.0 and -0.2 becomes
            // 0.0; the change hook runs even when the clamped value equals the old one.
            field = value.coerceIn(0f, 1f)
            onVolumeChanged()
        }

    var playbackSpeed: Float = 1.0f // 播放速度，最小 0.1x
        set(value) {
            // Zero or negative speed becomes 0.1, and nothing here bounds the value from above.
            field = value.coerceAtLeast(0.1f)
            onSpeedChanged()
        }

    var fadeInDuration: Float = 0.0f // 渐入时长（秒）
    var fadeOutDuration: Float = 0.0f // 渐出时长（秒）

    // 音频属性
    var looping: Boolean = false
    var trimStart: Double = 0.0 // 音频裁剪开始时间（秒）
    var trimEnd: Double = 0.0 // 音频裁剪结束时间（秒）

    // 音频元数据
    var sampleRate: Int = 44100
    var channels: Int = 2
    var bitRate: Int = 128000
    var format: String = "mp3"

    // 音频特效
    var bassBoost: Float = 0.0f // 低音增强 -1.0 - 1.0
    var trebleBoost: Float = 0.0f // 高音增强 -1.0 - 1.0
    var echo: Boolean = false
    var reverb: Boolean = false

    // 内部状态
    private var isInitialized = false
    /**
     * File length in seconds, filled by loadAudioFileInfo; it stays zero until then, and setTrim
     * treats zero as an unknown length.
     */
    private var audioFileDuration: Double = 0.0

    /**
     * 初始化音频轨道
     */
    override fun initialize(compositor: VideoCompositorManager?): Boolean {
        // loadAudioFileInfo must come before calculateEffectiveDuration because the trim window
        // end falls back to the file length: with duration 0 and no trim, the length becomes 60
        // and so does duration. Any exception leaves the flag false and returns false.
        return try {
            this.compositor = compositor
            Log.d(TAG, "Initializing audio track: $trackId with file: $filePath")

            // 加载音频文件信息
            loadAudioFileInfo()

            // 计算有效时长
            calculateEffectiveDuration()

            // Setting the flag last keeps calculateEffectiveDuration above in fill-if-unset mode;
            // from here on, update and render proceed, and later trims overwrite duration.
            isInitialized = true
            Log.d(TAG, "Audio track initialized successfully: $trackId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize audio track: $trackId", e)
            false
        }
    }

    /**
     * 更新到指定时间点
     */
    override fun update(time: Double, manager: VideoCompositorManager?) {
        if (!isInitialized) return

        // Activity begins half a second before startTime, and setActive runs the activation hook
        // before the playback update for the same time.
        val shouldBeActive = shouldBeActiveAtTime(time)
        setActive(shouldBeActive, time)

        if (shouldBeActive) {
            updateAudioPlayback(time, manager)
        }
    }

    /**
     * 渲染音频轨道（音频轨道通常不需要渲染）
     */
    override fun render(time: Double, manager: VideoCompositorManager?) {
        if (!isActive || !isInitialized) return
        // 音频轨道不需要视觉渲染
    }

    /**
     * 释放资源
     */
    override fun dispose() {
        // Only the flag is cleared, so update and render return at once until initialize runs
        // again.
        Log.d(TAG, "Disposing audio track: $trackId")
        isInitialized = false
    }

    /**
     * 转换为Map（用于序列化）
     */
    override fun toMap(): Map<String, Any?> {
        // Runtime values such as isActive and audioFileDuration are written alongside the
        // settings, under keys matching the property names.
        return mapOf(
            "trackId" to trackId,
            "trackType" to trackType.typeName,
            "filePath" to filePath,
            "index" to index,
            "startTime" to startTime,
            "duration" to duration,
            "endTime" to endTime,
            "visible" to visible,
            "selected" to selected,
            "locked" to locked,
            "muted" to muted,
            "isActive" to isActive,

            // 基础音频属性
            "volume" to volume,
            "playbackSpeed" to playbackSpeed,
            "fadeInDuration" to fadeInDuration,
            "fadeOutDuration" to fadeOutDuration,
            "looping" to looping,
            "trimStart" to trimStart,
            "trimEnd" to trimEnd,

            // 音频元数据
            "sampleRate" to sampleRate,
            "channels" to channels,
            "bitRate" to bitRate,
            "format" to format,

            // 音频特效
            "bassBoost" to bassBoost,
            "trebleBoost" to trebleBoost,
            "echo" to echo,
            "reverb" to reverb,

            // 文件信息
            "audioFileDuration" to audioFileDuration
        )
    }

    /**
     * 创建副本
     */
    override fun copy(newTrackId: String): AudioTrack {
        // The new track starts uninitialized with no file length, so update does nothing on it
        // until initialize is called; volume and speed pass through their setters and are clamped
        // and logged again.
        val copy = AudioTrack(
            trackId = newTrackId,
            filePath = filePath,
            index = index,
            startTime = startTime,
            duration = duration
        )

        copyBasicPropertiesTo(copy)

        // 复制音频特有属性
        copy.volume = volume
        copy.playbackSpeed = playbackSpeed
        copy.fadeInDuration = fadeInDuration
        copy.fadeOutDuration = fadeOutDuration
        copy.looping = looping
        copy.trimStart = trimStart
        copy.trimEnd = trimEnd
        copy.sampleRate = sampleRate
        copy.channels = channels
        copy.bitRate = bitRate
        copy.format = format
        copy.bassBoost = bassBoost
        copy.trebleBoost = trebleBoost
        copy.echo = echo
        copy.reverb = reverb

        return copy
    }

    /**
     * 设置音频特效
     */
    fun setAudioEffects(
        bassBoost: Float = this.bassBoost,
        trebleBoost: Float = this.trebleBoost,
        echo: Boolean = this.echo,
        reverb: Boolean = this.reverb
    ) {
        // Defaults are the current values, so a call passing only echo = true keeps bass and
        // treble; the log below prints the arguments before clamping.
        this.bassBoost = bassBoost.coerceIn(-1f, 1f)
        this.trebleBoost = trebleBoost.coerceIn(-1f, 1f)
        this.echo = echo
        this.reverb = reverb

        Log.d(TAG, "Audio track $trackId effects set: bass=$bassBoost, treble=$trebleBoost, echo=$echo, reverb=$reverb")
    }

    /**
     * 设置渐入渐出效果
     */
    fun setFadeEffect(fadeIn: Float, fadeOut: Float) {
        // Negative fade lengths are stored as 0.
        this.fadeInDuration = fadeIn.coerceAtLeast(0f)
        this.fadeOutDuration = fadeOut.coerceAtLeast(0f)

        Log.d(TAG, "Audio track $trackId fade effect set: fadeIn=${this.fadeInDuration}s, fadeOut=${this.fadeOutDuration}s")
    }

    /**
     * 裁剪音频
     */
    fun setTrim(start: Double, end: Double) {
        // A negative start is stored as 0.
        this.trimStart = start.coerceAtLeast(0.0)
        // An end of zero or less means "to the end of the file". A positive end is capped at the
        // file length once initialize has loaded it, so a 90 s end on a 60 s file becomes 60 s.
        this.trimEnd = if (end > 0) (if (audioFileDuration > 0) end.coerceAtMost(audioFileDuration) else end) else audioFileDuration

        // 重新计算有效时长
        calculateEffectiveDuration()

        // The raw arguments are logged, so they may differ from the stored, clamped values.
        Log.d(TAG, "Audio track $trackId trim set: start=$start, end=$end, effective duration=${duration}")
    }

    /** The trim window's end in the file: an unset or inverted trim end stands for the file's end. */
    private val trimWindowEnd: Double
        get() = if (trimEnd > trimStart) trimEnd else audioFileDuration

    /**
     * 计算有效时长
     */
    private fun calculateEffectiveDuration() {
        // Trim 10..30 gives 20; trim 0..0 on a 60 s file gives 60, because the window end falls
        // back to the file length.
        val trimmedDuration = trimWindowEnd - trimStart

        // At initialization duration is only filled in when unset, so an explicitly set duration
        // wins; once the track is initialized, setTrim's trimmed length replaces it.
        if (duration <= 0 || isInitialized) {
            duration = trimmedDuration
        }
    }

    /**
     * 加载音频文件信息
     */
    private fun loadAudioFileInfo() {
        try {
            // 使用默认值作为占位符
            audioFileDuration = if (duration > 0) duration else 60.0
            sampleRate = 44100
            channels = 2
            format = filePath.substringAfterLast('.', "mp3")

            Log.d(TAG, "Audio file info loaded: duration=${audioFileDuration}s, sampleRate=$sampleRate, channels=$channels, format=$format")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load audio file info for $filePath", e)
            // On failure the file length falls back to the current duration.
            audioFileDuration = duration
        }
    }

    /**
     * 更新音频播放状态
     */
    private fun updateAudioPlayback(time: Double, manager: VideoCompositorManager?) {
        // Progress is clamped to 0..1 by the base class, so times before the start map to
        // trimStart.
        val relativePosition = getRelativePositionAtTime(time)
        val windowEnd = trimWindowEnd
        // Maps 0..1 track progress onto the trim window. With trim 10..30 and progress 0.5, the
        // file time is 20 s.
        val actualAudioTime = trimStart + (relativePosition * (windowEnd - trimStart))

        // 处理循环播放
        val finalAudioTime = if (looping && actualAudioTime >= windowEnd) {
            val loopDuration = windowEnd - trimStart
            trimStart + ((actualAudioTime - trimStart) % loopDuration)
        } else {
            actualAudioTime
        }

        Log.v(TAG, "Audio track $trackId playback update: currentTime=$time, relativeTime=$relativePosition, audioFileTime=$finalAudioTime")
    }

    /**
     * 音量变化回调
     */
    private fun onVolumeChanged() {
        Log.d(TAG, "Audio track $trackId volume changed to: $volume")
    }

    /**
     * 播放速度变化回调
     */
    private fun onSpeedChanged() {
        Log.d(TAG, "Audio track $trackId playback speed changed to: $playbackSpeed")
    }

    /**
     * 获取当前时间点的有效音量（考虑渐入渐出）
     */
    private fun calculateEffectiveVolume(time: Double): Float {
        // Here time is a 0..1 fraction of the track, compared with fade lengths turned into
        // fractions: with volume 1, duration 10 and fadeIn 2, the fade covers time below 0.2, and
        // time 0.1 scales volume by 0.1 × 10 / 2 = 0.5.
        var effectiveVolume = volume

        if (fadeInDuration > 0 && time < fadeInDuration / duration) {
            effectiveVolume *= (time * duration / fadeInDuration).toFloat()
        }

        // The end works the same way: fadeOut 2 of 10 starts at 0.8, and time 0.9 scales by 0.1 ×
        // 10 / 2 = 0.5. Muting then overrides everything with 0.
        if (fadeOutDuration > 0 && time > (1.0 - fadeOutDuration / duration)) {
            val timeFromEnd = 1.0 - time
            effectiveVolume *= (timeFromEnd * duration / fadeOutDuration).toFloat()
        }

        return if (muted) 0f else effectiveVolume.coerceIn(0f, 1f)
    }
}
