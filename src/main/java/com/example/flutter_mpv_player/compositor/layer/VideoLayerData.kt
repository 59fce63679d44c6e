/*
 * Presents a VideoTrack and its MpvPlayer as a compositor LayerData. Position, size, visibility,
 * selection, alpha and rotation are read from the track on every access rather than stored, so the
 * layer follows later track edits without being rebuilt. The surface texture comes from the
 * player. All three shader sources read as null while the track's shaderEnabled is false.
 */
package com.example.flutter_mpv_player.compositor.layer

import android.graphics.SurfaceTexture
import com.example.flutter_mpv_player.mpv.MpvPlayer
import com.example.flutter_mpv_player.track.VideoTrack

/**
 * Data-class equality and copy cover only the four constructor values, and textureId is the only
 * one that can be reassigned after construction.
 */
data class VideoLayerData(
    override val layerId: String,
    val videoTrack: VideoTrack,
    val mpvPlayer: MpvPlayer,
    override var textureId: Int = 0
) : LayerData {
    override val surfaceTexture: SurfaceTexture?
        get() = mpvPlayer.getSurfaceTexture()
    override val x: Float get() = videoTrack.x
    override val y: Float get() = videoTrack.y
    override val width: Float get() = videoTrack.width
    override val height: Float get() = videoTrack.height
    override val visible: Boolean get() = videoTrack.visible
    override val selected: Boolean get() = videoTrack.selected
    override val alpha: Float get() = videoTrack.alpha
    override val rotation: Float get() = videoTrack.rotation

    /**
     * A disabled shader hides the sources but not shaderIntensity or shaderParams, which pass
     * through unchanged.
     */
    override val predefinedShaderType: String?
        get() = if (videoTrack.shaderEnabled) videoTrack.predefinedShaderType else null
    override val shaderIntensity: Float
        get() = videoTrack.shaderIntensity
    override val customFragmentShader: String?
        get() = if (videoTrack.shaderEnabled) videoTrack.customFragmentShader else null
    override val customVertexShader: String?
        get() = if (videoTrack.shaderEnabled) videoTrack.customVertexShader else null
    override val shaderParams: Map<String, Float>
        get() = videoTrack.shaderParams.toMap()

    fun toLayerData(): LayerData = this
}
