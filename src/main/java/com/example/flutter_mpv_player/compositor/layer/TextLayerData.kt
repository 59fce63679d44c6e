/*
 * Adapts a TextTrack and its OverlayLayerData to LayerData in the same way as the sticker wrapper.
 * Both shader sources are read live from the track, and the shader parameters merge font values
 * with the track's custom uniforms.
 */
package com.example.flutter_mpv_player.compositor.layer

import android.graphics.SurfaceTexture

import com.example.flutter_mpv_player.track.TextTrack

data class TextLayerData(
    override val layerId: String,
    val textTrack: TextTrack,
    val overlayLayer: OverlayLayerData
) : LayerData {
    
    override val x: Float get() = textTrack.x
    override val y: Float get() = textTrack.y
    override val width: Float get() = textTrack.width
    override val height: Float get() = textTrack.height
    override val alpha: Float get() = textTrack.alpha * overlayLayer.alpha
    override val visible: Boolean get() = textTrack.visible && overlayLayer.visible
    override val rotation: Float get() = textTrack.rotation
    override val selected: Boolean get() = textTrack.selected
    
    override val surfaceTexture: SurfaceTexture? get() = overlayLayer.surfaceTexture
    override var textureId: Int
        get() = overlayLayer.textureId
        set(value) { overlayLayer.textureId = value }
    
    override val needsTextureUpdate: Boolean get() = overlayLayer.contentNeedsUpdate
    
    override val predefinedShaderType: String? = null
    /**
     * Because this is a getter, edits to the track's shader text show up on the next read.
     */
    override val customVertexShader: String? get() = textTrack.customVertexShader
    override val customFragmentShader: String? get() = textTrack.customFragmentShader
    /**
     * Uniforms are added after the base map, so they win on key clashes. For example, fontSize 24
     * with uniforms {fontSize: 40, glow: [0.7, 1], mode: "x"} gives fontSize 40, glow 0.7 and mode
     * 0. A null uniform map leaves only the two base entries.
     */
    override val shaderParams: Map<String, Float> get() {
        val baseParams = mapOf(
            "fontSize" to textTrack.fontSize,
            "fontColor" to textTrack.fontColor.toFloat()
        )
        // 自定义uniform转换为浮点值：列表取首个数值，其他类型为0
        return baseParams +
            (textTrack.shaderUniforms?.mapValues { entry ->
                when (val value = entry.value) {
                    is Number -> value.toFloat()
                    is List<*> -> value.firstOrNull() as? Number
                    else -> null
                }?.toFloat() ?: 0f
            } ?: emptyMap())
    }
    override val shaderIntensity: Float get() = textTrack.alpha
}
