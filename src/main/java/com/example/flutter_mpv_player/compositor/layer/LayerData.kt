/*
 * Describes one drawable layer: its placement, rotation, opacity and visibility, the texture it
 * samples, and an optional shader with parameters.
 */
package com.example.flutter_mpv_player.compositor.layer

import android.graphics.SurfaceTexture

interface LayerData {
    val layerId: String
    val x: Float
    val y: Float
    val width: Float
    val height: Float
    val rotation: Float
    val alpha: Float
    val visible: Boolean
    val selected: Boolean
    var textureId: Int
    val surfaceTexture: SurfaceTexture?
    val customFragmentShader: String?
    val customVertexShader: String?
    val predefinedShaderType: String?
    val shaderParams: Map<String, Float>
    val shaderIntensity: Float

    /**
     * Defaults to true, so RenderManager calls updateTexImage on every draw of the layer.
     */
    val needsTextureUpdate: Boolean get() = true

    fun hasCustomShader(): Boolean =
        !customFragmentShader.isNullOrEmpty() || !predefinedShaderType.isNullOrEmpty()
}
