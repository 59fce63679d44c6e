/*
 * Holds a timed text overlay that extends BaseTrack, with its string, font, layout, shadow, fade,
 * typewriter and shader settings. Call initialize first: update and render do nothing until it has
 * run, and after dispose it must run again. Each update works out from the clock whether the track
 * is active and, while it is, which part of the text to show. Assigning new text or calling
 * setCustomShader invokes contentChangeCallback, but the other style setters do not. toMap exports
 * part of the state, and copy builds a new, uninitialized track from the settings.
 */
package com.example.flutter_mpv_player.track

import android.util.Log
import com.example.flutter_mpv_player.compositor.VideoCompositorManager

/**
 * 텍스트 트랙
 */
class TextTrack(
    trackId: String,
    initialText: String,
    index: Int,
    startTime: Double = 0.0,
    duration: Double = 3.0,
    rotation: Float = 0.0f
) : BaseTrack(trackId, BaseTrack.TrackType.TEXT, index, startTime, duration) {

    companion object {
        private const val TAG = "TextTrack"
    }

    // 텍스트 관련
    var text: String = initialText
        set(value) {
            // Assigning the same string again does nothing, so the callback runs only on a real
            // change.
            if (value != field) {
                field = value
                Log.d(TAG, "Text updated for track ${trackId}: $value")
                notifyContentChanged()
            }
        }

    // 폰트 설정
    var fontSize: Float = 24.0f
    var fontFamily: String = "Arial"
    var fontPath: String? = null
    /**
     * The hex literal is a Long because it is larger than Int.MAX_VALUE, and toInt keeps only its
     * low 32 bits, so the top byte ends up in the sign bit.
     */
    var fontColor: Int = 0xFFFFFFFF.toInt()
    var textAlpha: Float = 1.0f
    var backgroundColor: Int = 0x00000000.toInt()
    var borderColor: Int = 0xFF000000.toInt()
    var borderWidth: Float = 0.0f
    var bold: Boolean = false
    var italic: Boolean = false
    var underline: Boolean = false

    // 텍스트 정렬 및 레이아웃
    var textAlign: TextAlign = TextAlign.CENTER
    var lineSpacing: Float = 1.2f
    var letterSpacing: Float = 0.0f
    var maxLines: Int = -1
    var wordWrap: Boolean = true

    // 그림자 효과
    var shadowEnabled: Boolean = false
    var shadowColor: Int = 0x80000000.toInt()
    var shadowOffsetX: Float = 2.0f
    var shadowOffsetY: Float = 2.0f
    var shadowBlurRadius: Float = 4.0f

    // 특수 효과
    var typewriterEffect: Boolean = false
    /**
     * This is seconds per character and is the divisor in updateTextDisplay: 0.05 shows 20
     * characters per second.
     */
    var typewriterSpeed: Float = 0.05f // 글자당 시간
    var fadeInDuration: Float = 0.5f
    var fadeOutDuration: Float = 0.5f

    // 애니메이션 상태
    var contentChangeCallback: (() -> Unit)? = null
    /**
     * updateTextDisplay writes these two fields and dispose resets them.
     */
    private var currentDisplayedText: String = ""
    private var typewriterProgress: Float = 0.0f

    // 커스텀 셰이더 관련 프로퍼티
    var customVertexShader: String? = null
    var customFragmentShader: String? = null
    var shaderUniforms: Map<String, Any>? = null

    /**
     * update and render check this flag, and dispose clears it, so a disposed track stays idle
     * until initialize runs again.
     */
    private var isInitialized = false

    init {
        // The constructor parameter has the same name as the inherited property, so `this.` is
        // needed to write to the base class field.
        this.rotation = rotation
    }

    enum class TextAlign {
        LEFT, CENTER, RIGHT, JUSTIFY
    }

    private fun notifyContentChanged() {
        // A null callback is skipped, and the log line is still written.
        contentChangeCallback?.invoke()
        Log.d(TAG, "Content change notification sent for track: ${trackId}")
    }

    /**
     * 커스텀 셰이더 설정
     */
    fun setCustomShader(
        vertexShader: String? = null,
        fragmentShader: String? = null,
        uniforms: Map<String, Any>? = null
    ) {
        // All three are replaced together, so any argument left out clears the shader setting it
        // stands for.
        customVertexShader = vertexShader
        customFragmentShader = fragmentShader
        shaderUniforms = uniforms

        Log.d(TAG, "Set custom shader for text track ${trackId}: vertex=${vertexShader != null}, fragment=${fragmentShader != null}")
        notifyContentChanged()
    }

    /**
     * 폰트 스타일 변경
     */
    fun setFontStyle(
        fontSize: Float = this.fontSize,
        fontFamily: String = this.fontFamily,
        fontPath: String? = this.fontPath,
        fontColor: Int = this.fontColor,
        textAlpha: Float = this.textAlpha,
        bold: Boolean = this.bold,
        italic: Boolean = this.italic,
        underline: Boolean = this.underline
    ) {
        // Each default reads the current value, so a call with named arguments changes only those
        // fields, and no content notification is sent.
        this.fontSize = fontSize
        this.fontFamily = fontFamily
        this.fontPath = fontPath
        this.fontColor = fontColor
        this.textAlpha = textAlpha
        this.bold = bold
        this.italic = italic
        this.underline = underline

        Log.d(TAG, "Updated font style for text track ${trackId}, textAlpha=$textAlpha, fontPath=$fontPath")
    }

    /**
     * 그림자 효과 설정
     */
    fun setShadow(enabled: Boolean, color: Int = shadowColor,
                  offsetX: Float = shadowOffsetX, offsetY: Float = shadowOffsetY,
                  blurRadius: Float = shadowBlurRadius) {
        // enabled must always be given, and the other values default to the current settings.
        this.shadowEnabled = enabled
        this.shadowColor = color
        this.shadowOffsetX = offsetX
        this.shadowOffsetY = offsetY
        this.shadowBlurRadius = blurRadius

        Log.d(TAG, "Updated shadow for text track ${trackId}: enabled=$enabled")
    }

    /**
     * 타자기 효과 설정
     */
    fun setTypewriterEffect(enabled: Boolean, speed: Float = typewriterSpeed) {
        // The new speed takes effect on the next update, which recomputes the shown length from
        // startTime.
        this.typewriterEffect = enabled
        this.typewriterSpeed = speed

        Log.d(TAG, "Set typewriter effect for text track ${trackId}: enabled=$enabled, speed=$speed")
    }

    /**
     * 현재 표시할 텍스트 업데이트
     */
    private fun updateTextDisplay(currentTime: Double) {
        if (typewriterEffect) {
            val elapsedTime = currentTime - startTime
            // Example: startTime 2.0, currentTime 2.3 and speed 0.05 give 0.3 / 0.05 = 6, so six
            // characters show. A speed of 0 gives Infinity, which toInt clamps to Int.MAX_VALUE,
            // and the coercion then shows the whole text.
            val charactersToShow = (elapsedTime / typewriterSpeed).toInt()
            val maxChars = text.length

            currentDisplayedText = text.take(charactersToShow.coerceAtMost(maxChars))
            // The raw count is divided here without clamping, so progress rises above 1.0 once the
            // whole text is shown.
            typewriterProgress = charactersToShow.toFloat() / text.length
        } else {
            currentDisplayedText = text
        }
    }

    override fun initialize(compositorManager: VideoCompositorManager?): Boolean {
        // Repeated calls return true without changing anything, so only the first call sets
        // layerId.
        if (isInitialized) return true

        return try {
            Log.d(TAG, "Initializing text track: ${trackId}")

            // 텍스트 레이어 설정
            isInitialized = true
            // The layer id is the track id with a "text_" prefix.
            layerId = "text_${trackId}"

            Log.d(TAG, "Text track ${trackId} initialized successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize text track ${trackId}", e)
            false
        }
    }

    override fun update(currentTime: Double, compositorManager: VideoCompositorManager?) {
        if (!isInitialized) return

        // 활성 상태 업데이트
        val shouldBeActive = shouldBeActiveAtTime(currentTime)
        // setActive runs on every update, not only when the state flips, and it gets the current
        // time.
        setActive(shouldBeActive, currentTime)

        // 텍스트 표시 업데이트
        if (shouldBeActive) {
            // The displayed text is recomputed only while the track is active, so it keeps its
            // last value after the track ends.
            updateTextDisplay(currentTime)
        }
    }

    override fun render(currentTime: Double, compositorManager: VideoCompositorManager?) {
        if (!isActive || !isInitialized || !visible) {
            return
        }

        // 상태 확인만 수행하며 여기서 직접 그리지는 않음
    }

    /**
     * The epsilon makes the start inclusive with a small tolerance and pulls the end slightly
     * earlier. Example: with startTime 1.0 and endTime 4.0, time 0.9999995 is active and time
     * 3.9999995 is not.
     */
    override fun shouldBeActiveAtTime(time: Double): Boolean {
        val epsilon = 0.000001
        return time + epsilon >= startTime && time < endTime - epsilon
    }

    /**
     * 현재 알파값 계산 (페이드 효과 적용)
     */
    fun getCurrentAlpha(currentTime: Double): Float {
        // Example: with fadeInDuration 0.5, a localTime of 0.25 gives 0.5 × alpha. With duration
        // 3.0 and fadeOutDuration 0.5, a localTime of 2.75 gives 0.25 / 0.5 = 0.5 × alpha. If the
        // two fades overlap, the fade-in branch is checked first and wins. The base value is
        // alpha, not textAlpha.
        val localTime = currentTime - startTime
        val baseAlpha = alpha

        return when {
            localTime < fadeInDuration -> {
                (localTime / fadeInDuration).toFloat() * baseAlpha
            }
            localTime > duration - fadeOutDuration -> {
                ((duration - localTime) / fadeOutDuration).toFloat() * baseAlpha
            }
            else -> baseAlpha
        }
    }

    override fun toMap(): Map<String, Any> {
        // mapOf is typed with non-null Any values, so fontPath is sent as an empty string when it
        // is null. Border, spacing, shadow detail, fade and shader fields are not exported.
        return mapOf(
            "trackId" to trackId,
            "trackType" to trackType.typeName,
            "text" to text,
            "index" to index,
            "startTime" to startTime,
            "duration" to duration,
            "x" to x,
            "y" to y,
            "width" to width,
            "height" to height,
            "alpha" to alpha,
            "visible" to visible,
            "fontSize" to fontSize,
            "fontFamily" to fontFamily,
            "fontPath" to (fontPath ?: ""), // null 처리
            "fontColor" to fontColor,
            "textAlpha" to textAlpha,
            "backgroundColor" to backgroundColor,
            "bold" to bold,
            "italic" to italic,
            "textAlign" to textAlign.name,
            "shadowEnabled" to shadowEnabled,
            "typewriterEffect" to typewriterEffect,
            "rotation" to rotation
        )
    }

    override fun dispose() {
        Log.d(TAG, "Disposing text track: ${trackId}")

        // Only the runtime state is reset here; the style settings and contentChangeCallback stay
        // in place.
        isInitialized = false
        layerId = null
        currentDisplayedText = ""
        typewriterProgress = 0.0f
    }

    override fun copy(newTrackId: String): TextTrack {
        // The rotation is already passed to the constructor, so the later rotation assignment repeats
        // it. Text goes through the constructor, so no change notification fires, and
        // contentChangeCallback, the shader settings and the animation state are not carried over.
        val copy = TextTrack(newTrackId, text, index, startTime, duration, rotation)
        // 기본 프로퍼티 복사
        copyBasicPropertiesTo(copy)

        // 텍스트 관련 프로퍼티 복사
        copy.fontSize = this.fontSize
        copy.fontFamily = this.fontFamily
        copy.fontPath = this.fontPath
        copy.fontColor = this.fontColor
        copy.textAlpha = this.textAlpha
        copy.backgroundColor = this.backgroundColor
        copy.borderColor = this.borderColor
        copy.borderWidth = this.borderWidth
        copy.bold = this.bold
        copy.italic = this.italic
        copy.underline = this.underline
        copy.textAlign = this.textAlign
        copy.lineSpacing = this.lineSpacing
        copy.letterSpacing = this.letterSpacing
        copy.maxLines = this.maxLines
        copy.wordWrap = this.wordWrap
        copy.shadowEnabled = this.shadowEnabled
        copy.shadowColor = this.shadowColor
        copy.shadowOffsetX = this.shadowOffsetX
        copy.shadowOffsetY = this.shadowOffsetY
        copy.shadowBlurRadius = this.shadowBlurRadius
        copy.typewriterEffect = this.typewriterEffect
        copy.typewriterSpeed = this.typewriterSpeed
        copy.fadeInDuration = this.fadeInDuration
        copy.fadeOutDuration = this.fadeOutDuration

        // 변환 프로퍼티 복사
        copy.rotation = this.rotation

        // The copy starts with isInitialized false, so its update and render do nothing until
        // initialize is called on it.
        return copy
    }
}
