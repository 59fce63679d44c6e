package com.example.flutter_mpv_player.compositor.layer

/**
 * Image layer data structure
 */
data class ImageLayerData(
    val layerId: String,
    val textureId: Int,
    var imagePath: String?,
    var visible: Boolean = true,
    var alpha: Float = 1.0f,
    var x: Float = 0.0f,
    var y: Float = 0.0f,
    var width: Float = 1.0f,
    var height: Float = 1.0f
)
