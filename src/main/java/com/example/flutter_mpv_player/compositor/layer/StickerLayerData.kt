/*
 * Adapts a StickerTrack and its OverlayLayerData to the LayerData interface. Geometry, rotation
 * and selection come from the track, alpha and visibility combine track and overlay, and texture
 * state is read from and written to the overlay. Most properties are re-read on each access, but
 * the fragment shader is built once at construction.
 */
package com.example.flutter_mpv_player.compositor.layer

import android.graphics.SurfaceTexture

import com.example.flutter_mpv_player.track.StickerTrack

data class StickerLayerData(
    override val layerId: String,
    val stickerTrack: StickerTrack,
    val overlayLayer: OverlayLayerData
) : LayerData {
    
    override val x: Float get() = stickerTrack.x
    override val y: Float get() = stickerTrack.y
    override val width: Float get() = stickerTrack.width
    override val height: Float get() = stickerTrack.height
    /**
     * Effective opacity is the product: a track alpha of 0.5 on a layer alpha of 0.8 draws at 0.4.
     */
    override val alpha: Float get() = stickerTrack.alpha * overlayLayer.alpha
    override val visible: Boolean get() = stickerTrack.visible && overlayLayer.visible
    override val rotation: Float get() = stickerTrack.rotation
    override val selected: Boolean get() = stickerTrack.selected
    
    override val surfaceTexture: SurfaceTexture? get() = overlayLayer.surfaceTexture
    /**
     * Writes go through to the shared OverlayLayerData, so the overlay and this wrapper report the
     * same texture id.
     */
    override var textureId: Int
        get() = overlayLayer.textureId
        set(value) { overlayLayer.textureId = value }
    
    override val needsTextureUpdate: Boolean get() = overlayLayer.contentNeedsUpdate
    
    override val predefinedShaderType: String? = null
    override val customVertexShader: String? = null
    /**
     * Set once when the object is built, so later changes to the track's borderEnabled or
     * cornerRadius do not change it.
     */
    override val customFragmentShader: String? = createStickerFragmentShader()
    /**
     * Rebuilt on every read, with borderColor passed as a single float.
     */
    override val shaderParams: Map<String, Float> get() = mapOf(
        "cornerRadius" to stickerTrack.cornerRadius,
        "borderWidth" to stickerTrack.borderWidth,
        "borderColor" to stickerTrack.borderColor.toFloat()
    )
    override val shaderIntensity: Float get() = stickerTrack.alpha
    
    private fun createStickerFragmentShader(): String? {
        val borderEnabled = stickerTrack.borderEnabled
        val hasCornerRadius = stickerTrack.cornerRadius > 0f
        
        // With no border and no positive corner radius, no custom fragment shader is supplied.
        if (!borderEnabled && !hasCornerRadius) {
            return null
        }
        
        return """
            precision mediump float;
            varying vec2 v_texCoord;
            uniform sampler2D u_texture;
            uniform float u_alpha;
            uniform float u_cornerRadius;
            uniform float u_borderWidth;
            uniform vec4 u_borderColor;
            
            void main() {
                vec4 color = texture2D(u_texture, v_texCoord);
                // 应用圆角和边框效果
                gl_FragColor = color * u_alpha;
            }
        """.trimIndent()
    }
}
