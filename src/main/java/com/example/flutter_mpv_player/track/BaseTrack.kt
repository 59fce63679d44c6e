/*
 * Holds the timeline placement, visibility flags, 2D transform and animation settings shared by
 * every track kind, and declares the lifecycle each subclass implements: initialize, then repeated
 * update and render calls with a timeline time, then dispose. Shared helpers turn a timeline time
 * into an activity decision and a 0..1 progress value. setActive turns state changes into the
 * onActivated and onDeactivated hooks, which subclasses may override. copy implementations rebuild
 * a subclass and call copyBasicPropertiesTo to carry over the fields declared here.
 */
package com.example.flutter_mpv_player.track

import android.util.Log

import com.example.flutter_mpv_player.compositor.VideoCompositorManager

/**
 * 抽象轨道基类
 * 为所有轨道类型定义通用接口和共享数据结构
 */
abstract class BaseTrack(
    val trackId: String,
    val trackType: TrackType,
    var index: Int,
    var startTime: Double = 0.0,
    var duration: Double = 0.0
) {
    companion object {
        private const val TAG = "BaseTrack"
    }
    
    // 轨道类型枚举
    enum class TrackType(val typeName: String) {
        /**
         * typeName is the string that toMap implementations such as AudioTrack's write under
         * "trackType".
         */
        VIDEO_MAIN("video_main"),
        VIDEO_OVERLAY("video_overlay"),
        AUDIO("audio"),
        TEXT("text"),
        STICKER("sticker"),
        FILTER("filter"),
        TRANSITION("transition"),
        EFFECT("effect")
    }
    
    // 共享基础属性
    var visible: Boolean = true
    var selected: Boolean = false
    var locked: Boolean = false
    var muted: Boolean = false
    
    // 渲染属性
    var layerId: String? = null
    
    // 位置和变换
    private var _x: Float = 960f  // 屏幕中心X（假设1920x1080）
    /**
     * The transform setters store a value only when it differs, and nothing else follows a store
     * here.
     */
    var x: Float
        get() = _x
        set(value) { if (_x != value) { _x = value } }
    
    private var _y: Float = 540f  // 屏幕中心Y
    var y: Float
        get() = _y
        set(value) { if (_y != value) { _y = value } }
    
    private var _width: Float = 1920f
    var width: Float
        get() = _width
        set(value) { if (_width != value) { _width = value } }
    
    private var _height: Float = 1080f
    var height: Float
        get() = _height
        set(value) { if (_height != value) { _height = value } }
    
    /**
     * The value is clamped to 0..1 before the comparison, so 1.4 stores 1.0.
     */
    private var _alpha: Float = 1.0f
    var alpha: Float
        get() = _alpha
        set(value) { 
            val clampedValue = value.coerceIn(0.0f, 1.0f)
            if (_alpha != clampedValue) { 
                _alpha = clampedValue 
            } 
        }
    
    private var _rotation: Float = 0f
    var rotation: Float
        get() = _rotation
        set(value) { if (_rotation != value) { _rotation = value } }
    
    private var _scaleX: Float = 1.0f
    var scaleX: Float
        get() = _scaleX
        set(value) { if (_scaleX != value) { _scaleX = value } }
    
    private var _scaleY: Float = 1.0f
    var scaleY: Float
        get() = _scaleY
        set(value) { if (_scaleY != value) { _scaleY = value } }
    
    // 动画状态
    var animationEnabled: Boolean = false
    /**
     * Typed as a read-only Map although it starts as a mutable one; copyBasicPropertiesTo gives
     * each copy its own map.
     */
    var animationParams: Map<String, Any?> = mutableMapOf()
    
    // 计算的结束时间
    val endTime: Double get() = startTime + duration
    
    // 轨道状态
    var isActive: Boolean = false
    
    // 抽象方法 - 子类必须实现
    
    /**
     * 初始化轨道资源
     * @param compositor 视频合成引擎管理器
     * @return 是否初始化成功
     */
    abstract fun initialize(compositor: VideoCompositorManager?): Boolean
    
    /**
     * 更新轨道到指定时间点
     * @param time 当前时间（秒）
     * @param manager 视频合成引擎管理器
     */
    abstract fun update(time: Double, manager: VideoCompositorManager?)
    
    /**
     * 渲染轨道内容
     * @param time 当前时间（秒）
     * @param manager 视频合成引擎管理器
     */
    abstract fun render(time: Double, manager: VideoCompositorManager?)
    
    /**
     * 释放轨道资源
     */
    abstract fun dispose()
    
    /**
     * 转换为Map（用于序列化）
     * @return 轨道数据的Map表示
     */
    abstract fun toMap(): Map<String, Any?>
    
    /**
     * 创建轨道副本
     * @param newTrackId 新轨道ID
     * @return 轨道副本
     */
    abstract fun copy(newTrackId: String = "${trackId}_copy"): BaseTrack
    
    // 共享功能实现
    
    /**
     * 检查在指定时间是否应该激活
     * @param time 时间
     * @return 是否应该激活
     */
    open fun shouldBeActiveAtTime(time: Double): Boolean {
        // Start 10 and duration 5 make the track active for 9.5 ≤ time < 15: it switches on half a
        // second early and is already off at endTime.
        return time >= startTime - 0.5 && time < endTime
    }
    
    /**
     * 获取相对于开始时间的播放位置
     * @param currentTime 当前时间
     * @return 相对位置 (0.0 - 1.0)
     */
    fun getRelativePositionAtTime(currentTime: Double): Double {
        // A zero or negative duration yields 0 instead of dividing.
        if (duration <= 0.0) return 0.0  // Avoid division by zero
        // Elapsed time is clamped first: with start 10 and duration 4, time 12 gives 0.5, time 8
        // gives 0 and time 20 gives 1.
        return (currentTime - startTime).coerceIn(0.0, duration) / duration
    }
    
    /**
     * 处理轨道激活状态变化
     * @param time 时间
     */
    open fun onActivated(time: Double) {
        Log.d(TAG, "Track $trackId activated at time $time")
    }
    
    /**
     * 处理轨道失活状态变化
     * @param time 时间
     */
    open fun onDeactivated(time: Double) {
        Log.d(TAG, "Track $trackId deactivated at time $time")
    }
    
    /**
     * 设置轨道活动状态
     * @param active 是否激活
     * @param time 时间
     */
    fun setActive(active: Boolean, time: Double) {
        // Hooks fire only on a change, so repeated update calls at active times log the activation
        // once.
        if (isActive != active) {
            isActive = active
            if (active) {
                onActivated(time)
            } else {
                onDeactivated(time)
            }
        }
    }
    
    /**
     * 将基础属性复制到另一个轨道
     * @param other 目标轨道
     */
    fun copyBasicPropertiesTo(other: BaseTrack) {
        // trackId and trackType are not copied; the target keeps those from its own constructor.
        other.index = this.index
        other.startTime = this.startTime
        other.duration = this.duration
        other.visible = this.visible
        other.selected = this.selected
        other.locked = this.locked
        other.muted = this.muted
        other.x = this.x
        other.y = this.y
        other.width = this.width
        other.height = this.height
        other.alpha = this.alpha
        other.rotation = this.rotation
        other.scaleX = this.scaleX
        other.scaleY = this.scaleY
        other.animationEnabled = this.animationEnabled
        // The map is copied, so edits to the copy's map don't reach this track's, though the
        // values inside it are shared.
        other.animationParams = this.animationParams.toMutableMap()
    }
    
    /**
     * 验证轨道数据的有效性
     * @return 是否有效
     */
    open fun validate(): Boolean {
        // Requires a non-empty id, a positive duration and a non-negative start; index and the
        // transform are not checked.
        return trackId.isNotEmpty() && 
               duration > 0.0 && 
               startTime >= 0.0
    }
    
    /**
     * 更新轨道时间信息
     * @param newStartTime 新开始时间
     * @param newDuration 新持续时间
     */
    fun updateTiming(newStartTime: Double, newDuration: Double) {
        // Invalid input is logged and ignored, leaving both fields unchanged; assigning the fields
        // directly bypasses this check.
        if (newStartTime < 0.0 || newDuration <= 0.0) {
            Log.w(TAG, "Invalid timing parameters: startTime=$newStartTime, duration=$newDuration")
            return
        }
        
        startTime = newStartTime
        duration = newDuration
        
        Log.d(TAG, "Updated timing for track $trackId: start=$startTime, duration=$duration, end=$endTime")
    }
    
    /**
     * 更新轨道的视觉属性
     */
    fun updateVisualProperties(
        newX: Float = x,
        newY: Float = y,
        newWidth: Float = width,
        newHeight: Float = height,
        newAlpha: Float = alpha,
        newRotation: Float = rotation,
        newScaleX: Float = scaleX,
        newScaleY: Float = scaleY
    ) {
        x = newX
        y = newY
        // Size is floored at 0 here but not on direct assignment to width or height; alpha is
        // clamped here and again by its setter.
        width = newWidth.coerceAtLeast(0.0f)
        height = newHeight.coerceAtLeast(0.0f)
        alpha = newAlpha.coerceIn(0.0f, 1.0f)
        rotation = newRotation
        scaleX = newScaleX
        scaleY = newScaleY
        
        // The logged center is the raw argument, while the size shows the stored, floored values.
        Log.d(TAG, "Updated visual properties for track $trackId: center=($newX, $newY), size=(${width}x${height})")
    }
    
    /**
     * 轨道的字符串表示（用于调试）
     */
    override fun toString(): String {
        return "BaseTrack(id=$trackId, type=${trackType.typeName}, index=$index, start=$startTime, duration=$duration, active=$isActive)"
    }
}
