package com.example.flutter_mpv_player.compositor.layer

import android.graphics.SurfaceTexture

import com.example.flutter_mpv_player.mpv.MpvPlayer
import com.example.flutter_mpv_player.track.BaseTrack

import io.flutter.view.TextureRegistry

/**
 * 叠加图层数据
 * 
 * 包装轨道以提供合成所需的额外信息
 */
data class OverlayLayerData(
    /** 图层ID（对应轨道ID） */
    val layerId: String,
    
    /** 关联的轨道 */
    val track: BaseTrack,
    
    /** 轨道索引 */
    val index: Int,
    
    /** 图层类型 */
    val layerType: OverlayLayerType,
    
    /** SurfaceTexture（用于接收视频/纹理数据） */
    var surfaceTexture: SurfaceTexture? = null,
    
    /** 纹理ID */
    var textureId: Int = 0,
    
    /** 是否可见 */
    var visible: Boolean = true,
    
    /** 图层透明度 (0.0 - 1.0) */
    var alpha: Float = 1.0f,
    
    /** MPV播放器引用 */
    var mpvPlayer: com.example.flutter_mpv_player.mpv.MpvPlayer? = null,
    
    /** TextureEntry */
    var textureEntry: TextureRegistry.SurfaceTextureEntry? = null,
    
    /** 内容是否需要更新 */
    var contentNeedsUpdate: Boolean = true,
    
    // 保存原始值
    val originalX: Float = track.x,
    val originalY: Float = track.y,
    val originalWidth: Float = track.width,
    val originalHeight: Float = track.height,
    
    /**
     * 原始分辨率信息（用于计算位置）
     */
    val originalOutputWidth: Float = 1920f,
    val originalOutputHeight: Float = 1080f
) {
    /** 获取宽度 */
    val width: Float get() = track.width
    
    /** 获取高度 */
    val height: Float get() = track.height
    
    /** 获取X位置 */
    val x: Float get() = track.x
    
    /** 获取Y位置 */
    val y: Float get() = track.y
    
    /** 是否选中 */
    val selected: Boolean get() = track.selected
    
    /** 获取轨道类型名称 */
    val overlayType: String get() = layerType.name
}
