/*
 * Snapshots an overlay layer for filter drawing, taking geometry from its track and combining
 * track and layer opacity and visibility, with the shader fields fixed to the filter shader at
 * full intensity. Each property is computed once at construction, so later edits to the source are
 * not seen here.
 */
package com.example.flutter_mpv_player.compositor.layer

import android.graphics.SurfaceTexture

/**
 * FilterLayerData
 * 
 * フィルターレイヤーを描画するためのデータ構造。
 */
class FilterLayerData(data: OverlayLayerData) : LayerData {
    override val layerId: String = data.layerId
    override val x: Float = data.track.x
    override val y: Float = data.track.y
    override val width: Float = data.track.width
    override val height: Float = data.track.height
    override val rotation: Float = data.track.rotation
    /**
     * Both factors scale opacity, so 1.0 and 0.25 give 0.25.
     */
    override val alpha: Float = data.track.alpha * data.alpha
    override val visible: Boolean = data.track.visible && data.visible
    override val selected: Boolean = data.track.selected
    override var textureId: Int = data.textureId
    override val surfaceTexture: SurfaceTexture? = data.surfaceTexture
    
    // フィルターレイヤー固有のプロパティ
    override val customFragmentShader: String? = "filter_shader"
    override val customVertexShader: String? = null
    override val predefinedShaderType: String? = "FILTER"
    // Float 以外のアニメーションパラメータは 0 として扱う
    override val shaderParams: Map<String, Float> = data.track.animationParams.mapValues {
        (it.value as? Float ?: 0f)
    }
    override val shaderIntensity: Float = 1.0f
}
