/*
 * Manages text overlay tracks on top of a shared TrackManager and the video compositor it exposes.
 * Adding builds a TextTrack through TrackFactory, registers it, then asks the compositor for a
 * Canvas-based overlay, and removes the track again if either later step fails. Editing looks the
 * track up, compares the incoming values with its current state to decide whether the texture must
 * be rebuilt, writes the new values, and then tells the compositor's layer manager what to
 * refresh. Property edits only work on tracks that addTextTrack or other code has already
 * registered.
 */
package com.example.flutter_mpv_player.manager

import android.util.Log
import com.example.flutter_mpv_player.track.TextTrack
import com.example.flutter_mpv_player.track.TrackFactory
import com.example.flutter_mpv_player.track.TrackManager

/**
 * Text track management
 */
class TextTrackManager(private val trackManager: TrackManager) {

    companion object {
        private const val TAG = "TextTrackManager"
    }

    /**
     * 텍스트 트랙을 추가합니다. (Canvas-based Texture 방식)
     */
    fun addTextTrack(
        trackId: String,
        text: String,
        startTime: Double,
        duration: Double,
        x: Float = 0.5f,
        y: Float = 0.5f,
        width: Float = 0.8f,
        height: Float = 0.2f,
        fontSize: Float = 24f,
        fontFamily: String = "default",
        fontPath: String? = null,
        fontColor: Int = android.graphics.Color.WHITE,
        textAlpha: Float = 1.0f,
        selected: Boolean = false,
        fragmentShader: String? = null,
        vertexShader: String? = null,
        shaderUniforms: Map<String, Any>? = null,
        rotation: Float = 0f
    ): Boolean {
        Log.d(TAG, "Adding text track with Canvas-based texture: $trackId, text='$text', fontFamily='$fontFamily', fontPath='$fontPath', textAlpha=$textAlpha")

        // Some parameters are renamed on the way in: width becomes textWidth, height becomes
        // textHeight, selected becomes isSelected and shaderUniforms becomes shaderParams.
        val textTrack = TrackFactory.createTextTrack(
            trackId = trackId, text = text, startTime = startTime, duration = duration,
            x = x, y = y, textWidth = width, textHeight = height,
            fontSize = fontSize, fontFamily = fontFamily, fontPath = fontPath, fontColor = fontColor, textAlpha = textAlpha,
            isSelected = selected, fragmentShader = fragmentShader, vertexShader = vertexShader, shaderParams = shaderUniforms, rotation = rotation
        )

        // Nothing else has been set up yet when the manager rejects the track, so returning false
        // here needs no cleanup.
        if (!trackManager.addTrack(textTrack)) {
            Log.e(TAG, "Failed to add text track to TrackManager: $trackId")
            return false
        }

        // The compositor is read once into a local, and the content callback attached below
        // captures this same instance.
        val compositor = trackManager.videoCompositor
        if (compositor == null) {
            Log.e(TAG, "Video compositor not available for text track: $trackId")
            // The track is rolled back so that a failed add does not leave a registered track
            // without an overlay.
            trackManager.removeTrack(trackId)
            return false
        }

        // The content change callback is attached only after this succeeds, and it pushes changes
        // through layerManager.updateCanvasContent. A later setTextTrackProperties call replaces
        // it with a callback that forces texture recreation.
        if (!compositor.addCanvasBasedTextOverlay(textTrack)) {
            Log.e(TAG, "Failed to create Canvas-based text overlay: $trackId")
            trackManager.removeTrack(trackId)
            return false
        }

        // 텍스트 트랙에 콘텐츠 변경 콜백 설정
        textTrack.contentChangeCallback = {
            Log.d(TAG, "Text content changed for track: $trackId, updating Canvas content")
            compositor.layerManager.updateCanvasContent(trackId, textTrack)
        }

        Log.d(TAG, "Successfully created Canvas-based text track: $trackId")
        return true
    }

    /**
     * 텍스트 트랙을 제거합니다.
     */
    fun removeTextTrack(trackId: String): Boolean {
        Log.d(TAG, "Removing text track: $trackId")
        // Returns whatever trackManager.removeTrack reports, and turns any exception into false.
        // This method makes no compositor call itself.
        return try {
            trackManager.removeTrack(trackId)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove text track: $trackId", e)
            false
        }
    }


    /**
     * Every null argument means "keep the current value". For example, passing only x = 0.2 merges
     * y, width, height, rotation and alpha from the track, calls updateVisualProperties, and then
     * updateOverlay with forceRecreate false. Returns false when the id is unknown or is not a
     * TextTrack, or when any step throws.
     */
    fun setTextTrackProperties(
        trackId: String,
        text: String? = null,
        x: Float? = null,
        y: Float? = null,
        width: Float? = null,
        height: Float? = null,
        rotation: Float? = null,
        alpha: Float? = null,
        fontSize: Float? = null,
        fontFamily: String? = null,
        fontPath: String? = null,
        fontColor: Int? = null,
        textAlpha: Float? = null,
        bold: Boolean? = null,
        italic: Boolean? = null,
        underline: Boolean? = null,
        typewriterEnabled: Boolean? = null,
        typewriterSpeed: Float? = null,
        fadeInDuration: Float? = null,
        fadeOutDuration: Float? = null,
        startTime: Double? = null,
        duration: Double? = null,
        selected: Boolean? = null,
        vertexShader: String? = null,
        fragmentShader: String? = null,
        shaderUniforms: Map<String, Any>? = null
    ): Boolean {
        Log.d(TAG, "Setting text track properties: $trackId")

        return try {
            // getTrack can return a non-text track, and the is-check both filters it out and
            // smart-casts the result to TextTrack.
            val track = trackManager.getTrack(trackId)
            if (track is TextTrack) {
                // The callback is replaced on every call. It looks up videoCompositor when it
                // runs, through safe calls, so it does nothing if no compositor is present at that
                // moment.
                Log.d(TAG, "Updating text track properties: $trackId")

                // TextTrack에 콘텐츠 변경 콜백 설정
                track.contentChangeCallback = {
                    Log.d(TAG, "Text content changed for track: $trackId, triggering texture recreation")
                    // 텍스트나 폰트 스타일이 변경될 때 강제로 텍스처 재생성
                    trackManager.videoCompositor?.layerManager?.updateOverlay(trackId, track, forceRecreate = true)
                }

                // 콘텐츠 변경이 필요한지 확인
                var needsContentUpdate = false

                // 텍스트 변경 확인
                if (text != null && text != track.text) {
                    // This comparison must happen before track.text is assigned below, because
                    // checking afterwards would always see equal values.
                    Log.d(TAG, "Text content will change: '${track.text}' -> '$text'")
                    needsContentUpdate = true
                }

                // 폰트 스타일 변경 확인 (단순 위치 변경 제외)
                if ((fontSize != null && fontSize != track.fontSize) ||
                    (fontFamily != null && fontFamily != track.fontFamily) ||
                    (fontPath != null && fontPath != track.fontPath) ||
                    (fontColor != null && fontColor != track.fontColor) ||
                    (textAlpha != null && textAlpha != track.textAlpha) ||
                    (bold != null && bold != track.bold) ||
                    (italic != null && italic != track.italic) ||
                    (underline != null && underline != track.underline)) {
                    // A value equal to the current one does not set needsContentUpdate. For
                    // example, fontSize = 24 on a track already at 24 leaves it false, yet
                    // hasFontStyleChanges below is still true and setFontStyle still runs.
                    Log.d(TAG, "Font style will change")
                    needsContentUpdate = true
                }

                // 텍스트 설정
                if (text != null) {
                    track.text = text
                    Log.d(TAG, "Updated text: $text")
                }

                // 시각적 속성 확인 및 업데이트 (위치, 크기, 회전, 투명도)
                val hasVisualPropertyChanges = x != null || y != null || width != null || height != null
                || rotation != null || alpha != null

                // This is true for any non-null argument, even one equal to the current value.
                // Note that updateVisualProperties takes alpha before rotation.
                if (hasVisualPropertyChanges) {
                    val finalX = x ?: track.x
                    val finalY = y ?: track.y
                    val finalWidth = width ?: track.width
                    val finalHeight = height ?: track.height
                    val finalRotation = rotation ?: track.rotation
                    val finalAlpha = alpha ?: track.alpha
                    track.updateVisualProperties(finalX, finalY, finalWidth, finalHeight, finalAlpha, finalRotation)
                    Log.d(TAG, "Updated position/visual properties")
                }

                // 폰트 스타일 설정
                val hasFontStyleChanges = fontSize != null || fontFamily != null ||
                        fontPath != null || fontColor != null || textAlpha != null ||
                        bold != null || italic != null || underline != null

                // setFontStyle receives all eight values at once, so any value that was not
                // supplied is filled in from the track.
                if (hasFontStyleChanges) {
                    val finalFontSize = fontSize ?: track.fontSize
                    val finalFontFamily = fontFamily ?: track.fontFamily
                    val finalFontPath = fontPath ?: track.fontPath
                    val finalFontColor = fontColor ?: track.fontColor
                    val finalTextAlpha = textAlpha ?: track.textAlpha
                    val finalBold = bold ?: track.bold
                    val finalItalic = italic ?: track.italic
                    val finalUnderline = underline ?: track.underline

                    track.setFontStyle(
                        fontSize = finalFontSize,
                        fontFamily = finalFontFamily,
                        fontPath = finalFontPath,
                        fontColor = finalFontColor,
                        textAlpha = finalTextAlpha, // textAlpha 전달
                        bold = finalBold,
                        italic = finalItalic,
                        underline = finalUnderline
                    )
                    Log.d(TAG, "Updated font style with textAlpha=$finalTextAlpha, fontPath=$finalFontPath")
                }


                // 애니메이션 설정
                val hasAnimationChanges = typewriterEnabled != null || typewriterSpeed != null ||
                        fadeInDuration != null || fadeOutDuration != null

                if (hasAnimationChanges) {
                    // A typewriterSpeed passed without typewriterEnabled marks an animation change
                    // but is not applied. When enabled is given without a speed, the current speed
                    // is reused.
                    if (typewriterEnabled != null) {
                        track.setTypewriterEffect(
                            typewriterEnabled,
                            typewriterSpeed ?: track.typewriterSpeed
                        )
                    }
                    if (fadeInDuration != null) {
                        track.fadeInDuration = fadeInDuration
                    }
                    if (fadeOutDuration != null) {
                        track.fadeOutDuration = fadeOutDuration
                    }
                    Log.d(TAG, "Updated animation properties")
                }

                // 타이밍 설정
                if (startTime != null || duration != null) {
                    // The timing fields are written directly, and the whole track set is refreshed
                    // further down.
                    if (startTime != null) track.startTime = startTime
                    if (duration != null) track.duration = duration
                    Log.d(TAG, "Updated timing: startTime=$startTime, duration=$duration")
                }

                // 선택 상태 설정
                if (selected != null) {
                    track.selected = selected
                    Log.d(TAG, "Updated selected state: $selected")
                }

                // 커스텀 쉐이더 파라미터 (로그만 남기고 콘텐츠 업데이트 요청)
                if (fragmentShader != null || vertexShader != null || shaderUniforms != null) {
                    // The shader values are not written to the track here. They are only logged,
                    // and they force a content update.
                    Log.d(TAG, "Custom shader parameters provided for text track: $trackId")
                    if (fragmentShader != null) {
                        Log.d(TAG, "Custom fragment shader: ${fragmentShader.take(50)}...")
                    }
                    if (shaderUniforms != null) {
                        Log.d(TAG, "Shader uniforms: ${shaderUniforms.keys}")
                    }
                    needsContentUpdate = true
                }

                // 컴포지터 업데이트 - 스마트 텍스처 관리 적용
                trackManager.videoCompositor?.let { compositor ->
                    val overlayData = compositor.layerManager.getOverlay(trackId)
                    // When no overlay exists, the compositor is left untouched, but the track
                    // fields have already changed and the method still returns true.
                    if (overlayData != null) {
                        // 콘텐츠 변경이 필요한 경우 (텍스트, 폰트 스타일 등)
                        if (needsContentUpdate && hasFontStyleChanges) {
                            Log.d(TAG, "Updating font style for track: $trackId")
                            compositor.layerManager.updateTextFontStyle(trackId, track)
                        } else if (needsContentUpdate) {
                            Log.d(TAG, "Updating text content for track: $trackId")
                            // Content-only changes such as new text or shader input force a full
                            // texture recreation.
                            compositor.layerManager.updateOverlay(trackId, track, true)
                        }
                        
                        // 시각적 속성 변경 시 오버레이 위치 업데이트
                        if (hasVisualPropertyChanges) {
                            // The position update is separate from the content update and uses
                            // forceRecreate false, so both can run in one call.
                            Log.d(TAG, "Updating position for track: $trackId")
                            compositor.layerManager.updateOverlay(trackId, track, false)
                        }
                        
                        Log.d(TAG, "Updated text overlay with smart texture management: $trackId")
                    }
                }

                // 타이밍 변경 시에는 전체 트랙 업데이트
                if (startTime != null || duration != null) {
                    // A timing change can affect which tracks are active, so every track is
                    // re-evaluated rather than only this one.
                    trackManager.forceUpdateAllTracks()
                }

                Log.d(TAG, "Successfully updated text track properties: $trackId")
                true
            } else {
                Log.e(TAG, "Text track not found: $trackId")
                false
            }
        } catch (e: Exception) {
            // Values written before the exception stay on the track, and the caller only sees
            // false.
            Log.e(TAG, "Failed to set text track properties: $trackId", e)
            false
        }
    }

}
