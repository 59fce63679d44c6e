/*
 * Builds a hidden placeholder layer that keeps only the id, position, size and rotation of the
 * source layer's track, with zero alpha, no texture, no surface and no shader settings.
 */
package com.example.flutter_mpv_player.compositor.layer

/**
 * DummyLayerData - ダミーのレイヤーデータ
 * 
 * 位置とサイズだけをトラックから取り、非表示でシェーダーを持たない
 */
class DummyLayerData(data: OverlayLayerData) : LayerData {
    override val layerId: String = data.layerId
    override val x: Float = data.track.x
    override val y: Float = data.track.y
    override val width: Float = data.track.width
    override val height: Float = data.track.height
    override val rotation: Float = data.track.rotation
    override val alpha: Float = 0f  // 非表示なのでアルファ値は0
    override val visible: Boolean = false  // 非表示フラグ
    override val selected: Boolean = false
    /**
     * Starts at 0 rather than the source layer's texture id, but as a var it can still be assigned
     * later.
     */
    override var textureId: Int = 0
    override val surfaceTexture: Nothing? = null
    
    // ダミーレイヤーの場合、シェーダーは未使用
    override val customFragmentShader: String? = null
    override val customVertexShader: String? = null
    override val predefinedShaderType: String? = null
    override val shaderParams: Map<String, Float> = mapOf()
    override val shaderIntensity: Float = 0f
}
