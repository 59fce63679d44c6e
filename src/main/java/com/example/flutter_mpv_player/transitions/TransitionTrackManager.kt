/*
 * Renders video transitions between two sides over a timeline. It keeps transition tracks in a
 * concurrent map by id. On each timeline update it picks the tracks active at the current time and
 * gets a texture for each side, either a cached texture loaded from a frame file path or a
 * compositor layer texture. It wraps the track's GLSL transition body in a template fragment
 * shader, collects each side's live geometry from its main-track layer as float uniforms, and
 * passes everything to TransitionRenderer. The fields lastUpdateTime and forceRefreshOnNextRender
 * link updateTimeline and the forced-render paths. frameTextureCache owns GL texture ids, which
 * are pruned when tracks change and deleted on dispose, so those calls need a current GL context.
 */
package com.example.flutter_mpv_player.transitions

import android.opengl.GLES20
import android.util.Log
import com.example.flutter_mpv_player.compositor.VideoCompositorManager
import com.example.flutter_mpv_player.track.TransitionTrack
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * Holds the transition tracks and renders active transitions through GL shaders.
 */
class TransitionTrackManager(
    private val compositor: VideoCompositorManager
) {

    companion object {
        private const val TAG = "TransitionTrackManager"
        
        // Default cross-fade transition body
        private const val DEFAULT_TRANSITION_SOURCE = """
            vec4 transition(vec2 uv) {
                return mix(
                    getFromColor(uv),
                    getToColor(uv),
                    progress
                );
            }
        """
        
        // Fragment shader wrapper; "%s" is replaced with the transition body
        private const val FRAGMENT_SHADER_TEMPLATE = """
            #ifdef GL_ES
            precision highp float;
            #endif
            
            varying vec2 _uv;
            uniform sampler2D from;
            uniform sampler2D to;
            uniform float progress;
            uniform float ratio;
            uniform float _fromR;
            uniform float _toR;
            uniform float fitMode;
            
            // From track properties
            uniform float fromX;
            uniform float fromY;
            uniform float fromWidth;
            uniform float fromHeight;
            uniform float fromAlpha;
            uniform float fromRotation;
            uniform float fromScaleX;
            uniform float fromScaleY;
            uniform float fromVisible;
            uniform float fromSelected;
            
            // To track properties
            uniform float toX;
            uniform float toY;
            uniform float toWidth;
            uniform float toHeight;
            uniform float toAlpha;
            uniform float toRotation;
            uniform float toScaleX;
            uniform float toScaleY;
            uniform float toVisible;
            uniform float toSelected;
            
            // 🔧 获取视频在画布中的有效中心点
            vec2 getVideoCenter(float x, float y, float width, float height) {
                return vec2(x + width * 0.5, y + height * 0.5);
            }
            
            // 🔧 检查UV是否在特定视频区域内
            bool isInVideoRegion(vec2 uv, float x, float y, float width, float height) {
                return uv.x >= x && uv.x <= (x + width) && 
                       uv.y >= y && uv.y <= (y + height);
            }
            
            // 🔧 渲染选中边框 - 红色边框效果
            vec4 renderSelectionBorder(vec2 uv, float x, float y, float width, float height, float selected, vec4 originalColor) {
                if (selected < 0.5) {
                    return originalColor; // 未选中，返回原色
                }
                
                // 计算边框宽度（相对于视频尺寸）
                float borderWidth = 0.001; // 边框宽度为视频宽度的0.1%，更细的边框
                float borderHeight = borderWidth * (width / height); // 保持边框比例
                
                // 检查是否在边框区域内
                bool inOuterBorder = (uv.x >= x - borderWidth && uv.x <= x + width + borderWidth && 
                                     uv.y >= y - borderHeight && uv.y <= y + height + borderHeight);
                bool inInnerArea = (uv.x > x && uv.x < x + width && 
                                   uv.y > y && uv.y < y + height);
                
                if (inOuterBorder && !inInnerArea) {
                    // 在边框区域内，返回红色边框
                    return vec4(1.0, 0.0, 0.0, 1.0); // 红色边框
                }
                
                return originalColor; // 其他区域返回原色
            }
            
            // 应用变换矩阵到UV坐标 - 修复坐标系对齐问题
            vec2 applyTransform(vec2 uv, float x, float y, float width, float height, 
                               float rotation, float scaleX, float scaleY) {
                // 当视频占满整个画布时(x=0, y=0, width=1, height=1)，直接返回原始UV
                if (abs(x) < 0.001 && abs(y) < 0.001 && abs(width - 1.0) < 0.001 && abs(height - 1.0) < 0.001 
                    && abs(rotation) < 0.001 && abs(scaleX - 1.0) < 0.001 && abs(scaleY - 1.0) < 0.001) {
                    return uv;
                }
                
                // 对于非全屏视频，精确映射UV到视频区域
                // 1. 检查当前UV是否在视频边界框内
                if (uv.x < x || uv.x > (x + width) || uv.y < y || uv.y > (y + height)) {
                    return vec2(-1.0, -1.0); // 标记为无效UV，表示超出视频区域
                }
                
                // 2. 将画布UV坐标映射到视频纹理UV坐标 [0,1]
                // 关键修复：确保坐标映射的精确性
                vec2 relativeUV = (uv - vec2(x, y)) / vec2(width, height);
                
                // 3. 验证映射后的UV在有效范围内
                if (relativeUV.x < 0.0 || relativeUV.x > 1.0 || relativeUV.y < 0.0 || relativeUV.y > 1.0) {
                    return vec2(-1.0, -1.0);
                }
                
                // 4. 应用几何变换（如果需要）
                vec2 transformedUV = relativeUV;
                
                // 5. 应用旋转变换（围绕中心点）
                if (abs(rotation) > 0.001) {
                    vec2 centeredUV = transformedUV - 0.5;
                    float cosR = cos(rotation);
                    float sinR = sin(rotation);
                    centeredUV = vec2(
                        centeredUV.x * cosR - centeredUV.y * sinR,
                        centeredUV.x * sinR + centeredUV.y * cosR
                    );
                    transformedUV = centeredUV + 0.5;
                }
                
                // 6. 应用缩放变换（围绕中心点）
                if (abs(scaleX - 1.0) > 0.001 || abs(scaleY - 1.0) > 0.001) {
                    vec2 centeredUV = transformedUV - 0.5;
                    centeredUV = centeredUV / vec2(scaleX, scaleY);
                    transformedUV = centeredUV + 0.5;
                    
                    // 再次边界检查
                    if (transformedUV.x < 0.0 || transformedUV.x > 1.0 || 
                        transformedUV.y < 0.0 || transformedUV.y > 1.0) {
                        return vec2(-1.0, -1.0);
                    }
                }
                
                return transformedUV;
            }
            
            // 智能适配UV坐标 - 处理不同尺寸比例
            vec2 adaptUV(vec2 uv, float trackRatio, float canvasRatio, float mode) {
                if (mode < 0.5) { // FIT mode
                    if (trackRatio > canvasRatio) {
                        // 视频比画布宽，上下留黑边
                        float scale = canvasRatio / trackRatio;
                        return vec2(uv.x, (uv.y - 0.5) / scale + 0.5);
                    } else {
                        // 视频比画布窄，左右留黑边
                        float scale = trackRatio / canvasRatio;
                        return vec2((uv.x - 0.5) / scale + 0.5, uv.y);
                    }
                } else { // FILL mode
                    if (trackRatio > canvasRatio) {
                        // 视频比画布宽，裁剪左右
                        float scale = trackRatio / canvasRatio;
                        return vec2((uv.x - 0.5) / scale + 0.5, uv.y);
                    } else {
                        // 视频比画布窄，裁剪上下
                        float scale = canvasRatio / trackRatio;
                        return vec2(uv.x, (uv.y - 0.5) / scale + 0.5);
                    }
                }
            }
            
            vec4 getFromColor(vec2 uv) {
                // 对于全屏视频，直接使用原始UV
                bool isFullScreen = (abs(fromX) < 0.001 && abs(fromY) < 0.001 && 
                                   abs(fromWidth - 1.0) < 0.001 && abs(fromHeight - 1.0) < 0.001 &&
                                   abs(fromRotation) < 0.001 && abs(fromScaleX - 1.0) < 0.001 && abs(fromScaleY - 1.0) < 0.001);
                
                vec2 finalUV = uv;
                vec4 baseColor = vec4(0.0, 0.0, 0.0, 0.0);
                
                if (isFullScreen) {
                    // 全屏视频：应用智能适配处理不同比例
                    finalUV = adaptUV(uv, _fromR, ratio, fitMode);
                    
                    // 检查UV边界
                    if (finalUV.x < 0.0 || finalUV.x > 1.0 || finalUV.y < 0.0 || finalUV.y > 1.0) {
                        baseColor = vec4(0.0, 0.0, 0.0, 0.0);
                    } else {
                        vec4 color = texture2D(from, finalUV);
                        baseColor = vec4(color.rgb, color.a * fromAlpha);
                    }
                    
                    // 🔧 为全屏视频添加选中边框（如果需要）
                    return renderSelectionBorder(uv, 0.0, 0.0, 1.0, 1.0, fromSelected, baseColor);
                } else {
                    // 非全屏视频：应用位置和尺寸变换
                    vec2 transformedUV = applyTransform(uv, fromX, fromY, fromWidth, fromHeight,
                                                       fromRotation, fromScaleX, fromScaleY);
                    
                    // 检查是否为无效UV（超出视频区域）
                    if (transformedUV.x < 0.0 || transformedUV.y < 0.0) {
                        baseColor = vec4(0.0, 0.0, 0.0, 0.0);
                    } else {
                        // 检查UV边界
                        if (transformedUV.x < 0.0 || transformedUV.x > 1.0 || transformedUV.y < 0.0 || transformedUV.y > 1.0) {
                            baseColor = vec4(0.0, 0.0, 0.0, 0.0);
                        } else {
                            vec4 color = texture2D(from, transformedUV);
                            baseColor = vec4(color.rgb, color.a * fromAlpha);
                        }
                    }
                    
                    // 🔧 为非全屏视频添加选中边框
                    return renderSelectionBorder(uv, fromX, fromY, fromWidth, fromHeight, fromSelected, baseColor);
                }
            }
            
            vec4 getToColor(vec2 uv) {
                // 对于全屏视频，直接使用原始UV
                bool isFullScreen = (abs(toX) < 0.001 && abs(toY) < 0.001 && 
                                   abs(toWidth - 1.0) < 0.001 && abs(toHeight - 1.0) < 0.001 &&
                                   abs(toRotation) < 0.001 && abs(toScaleX - 1.0) < 0.001 && abs(toScaleY - 1.0) < 0.001);
                
                vec2 finalUV = uv;
                vec4 baseColor = vec4(0.0, 0.0, 0.0, 0.0);
                
                if (isFullScreen) {
                    // 全屏视频：应用智能适配处理不同比例
                    finalUV = adaptUV(uv, _toR, ratio, fitMode);
                    
                    // 检查UV边界
                    if (finalUV.x < 0.0 || finalUV.x > 1.0 || finalUV.y < 0.0 || finalUV.y > 1.0) {
                        baseColor = vec4(0.0, 0.0, 0.0, 0.0);
                    } else {
                        vec4 color = texture2D(to, finalUV);
                        baseColor = vec4(color.rgb, color.a * toAlpha);
                    }
                    
                    // 🔧 为全屏视频添加选中边框（如果需要）
                    return renderSelectionBorder(uv, 0.0, 0.0, 1.0, 1.0, toSelected, baseColor);
                } else {
                    // 非全屏视频：应用位置和尺寸变换
                    vec2 transformedUV = applyTransform(uv, toX, toY, toWidth, toHeight,
                                                       toRotation, toScaleX, toScaleY);
                    
                    // 检查是否为无效UV（超出视频区域）
                    if (transformedUV.x < 0.0 || transformedUV.y < 0.0) {
                        baseColor = vec4(0.0, 0.0, 0.0, 0.0);
                    } else {
                        // 检查UV边界
                        if (transformedUV.x < 0.0 || transformedUV.x > 1.0 || transformedUV.y < 0.0 || transformedUV.y > 1.0) {
                            baseColor = vec4(0.0, 0.0, 0.0, 0.0);
                        } else {
                            vec4 color = texture2D(to, transformedUV);
                            baseColor = vec4(color.rgb, color.a * toAlpha);
                        }
                    }
                    
                    // 🔧 为非全屏视频添加选中边框
                    return renderSelectionBorder(uv, toX, toY, toWidth, toHeight, toSelected, baseColor);
                }
            }

            %s
            
            void main() {
                gl_FragColor = transition(_uv);
            }
        """
    }
    
    /**
     * Created by initialize(). It can be non-null while isInitialized is false, when its own
     * initialize() reported failure, so the render paths check both.
     */
    private var transitionRenderer: TransitionRenderer? = null

    
    // Transition tracks keyed by track id
    private val transitionTracks = ConcurrentHashMap<String, TransitionTrack>()
    
    /**
     * Becomes true only after the renderer's setup succeeds, and dispose() sets it back to false.
     * addTransition and the render paths refuse to work while it is false, but removal and updates
     * still change the map.
     */
    private var isInitialized = false
    
    // Frame textures keyed by file path, so each frame is loaded once
    private val frameTextureCache = ConcurrentHashMap<String, Int>()
    
    /**
     * Starts at -1.0 so that the first updateTimeline call, even at time 0, differs by 1.0, passes
     * the 0.005 threshold and renders.
     */
    private var lastUpdateTime = -1.0
    
    // When set, the next render runs regardless of the time difference
    private var forceRefreshOnNextRender = false
    
    /**
     * Geometry and state of a video track
     */
    data class VideoTrackInfo(
        val width: Float,
        val height: Float,
        val x: Float,
        val y: Float,
        val alpha: Float,
        val rotation: Float,
        val scaleX: Float,
        val scaleY: Float,
        val visible: Boolean,
        val selected: Boolean
    )

    /**
     * Filter applied as post-processing after a transition is rendered
     */
    data class FilterInfo(
        val shaderType: String?,
        val customVertexShader: String?,
        val customFragmentShader: String?,
        val intensity: Float,
        val parameters: Map<String, Float>
    )
    
    /**
     * Construction runs the renderer setup right away on the constructing thread. The Boolean
     * result is dropped, so a failure shows only through isInitialized staying false.
     */
    init {
        initialize()
    }
    
    /**
     * Returns true only when TransitionRenderer.initialize() reports success. Any exception is
     * logged and turned into false, leaving isInitialized untouched.
     */
    private fun initialize(): Boolean {
        try {
            
            transitionRenderer = TransitionRenderer()
            // The non-null assertion cannot fail because the field was assigned on the line above.
            if (!transitionRenderer!!.initialize()) {
                Log.e(TAG, "Failed to initialize transition renderer")
                return false
            }
            
            
            // Set last, so that the flag is true only after every earlier step succeeded.
            isInitialized = true
            Log.d(TAG, "TransitionTrackManager initialized successfully")
            return true
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize TransitionTrackManager", e)
            return false
        }
    }
    
    /**
     * Add transition track
     */
    fun addTransition(transition: TransitionTrack): Boolean {
        // Tracks are rejected before setup finishes, so every stored track can assume a working
        // renderer.
        if (!isInitialized) {
            Log.w(TAG, "Manager not initialized")
            return false
        }
        
        return try {
            // A track with an id that is already stored replaces the old one, following normal map
            // assignment.
            transitionTracks[transition.trackId] = transition
            // Pruning runs after the put, so frame paths that only a replaced track used lose
            // their cached textures now. The new track's frames are loaded later, on first render.
            releaseUnusedFrameTextures()
            Log.d(TAG, "Added transition track: ${transition.trackId}, fromLayerIndex: ${transition.fromLayerIndex}, toLayerIndex: ${transition.toLayerIndex}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add transition: ${transition.trackId}", e)
            false
        }
    }
    
    /**
     * Remove transition track
     */
    fun removeTransition(trackId: String): Boolean {
        return try {
            Log.d(TAG, "\ud83d\uddd1\ufe0f Attempting to remove transition: $trackId")
            Log.d(TAG, "\ud83d\uddd1\ufe0f Current transitions before removal: ${transitionTracks.keys}")
            
            // ConcurrentHashMap.remove returns the old value or null, which gives the
            // found/not-found result without a separate lookup.
            val removed = transitionTracks.remove(trackId) != null
            if (removed) {
                // Cached textures are pruned only when something was actually removed, so an
                // unknown id leaves the cache as it was.
                releaseUnusedFrameTextures()
                Log.d(TAG, "\u2705 Successfully removed transition track: $trackId")
                Log.d(TAG, "\ud83d\uddd1\ufe0f Remaining transitions after removal: ${transitionTracks.keys}")
            } else {
                Log.w(TAG, "\u26a0\ufe0f Failed to remove transition track: $trackId - not found")
                Log.w(TAG, "\ud83d\uddd1\ufe0f Available transitions: ${transitionTracks.keys}")
            }
            removed
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Error removing transition: $trackId", e)
            false
        }
    }
    
    /**
     * Get all transition tracks
     */
    fun getAllTransitions(): List<TransitionTrack> {
        return try {
            // toList copies the values, so callers get a snapshot that later adds or removes do
            // not change.
            transitionTracks.values.toList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get all transitions", e)
            emptyList()
        }
    }
    
    /**
     * Get active transition tracks at specified time
     */
    fun getActiveTransitions(time: Double): List<TransitionTrack> {
        return try {
            // The result follows the map's iteration order, not start time, and
            // renderActiveTransitions draws in that order.
            transitionTracks.values.filter { it.isActiveAtTime(time) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get active transitions", e)
            emptyList()
        }
    }
    
    /**
     * Render active transition tracks
     */
    fun renderActiveTransitions(currentTime: Double) {
        // This returns silently, without logging, because it runs on every timeline tick.
        if (!isInitialized || transitionRenderer == null) {
            return
        }
        
        try {
            // updateTimeline stores currentTime before calling in here, so this reset leaves
            // lastUpdateTime at -1.0. The next updateTimeline call therefore also passes its time
            // check and renders once more.
            if (forceRefreshOnNextRender) {
                Log.d(TAG, "\ud83c\udfac Force refresh triggered - clearing last update time to force re-render")
                lastUpdateTime = -1.0
                forceRefreshOnNextRender = false
                Log.d(TAG, "\ud83c\udfac Force refresh flag cleared, proceeding with render")
            }
            
            val activeTransitions = getActiveTransitions(currentTime)
            
            for (transitionTrack in activeTransitions) {
                // Progress comes from the track itself. The frame index below is clamped, so a
                // progress value outside the track's expected range cannot index past either frame
                // list.
                val progress = transitionTrack.getProgress(currentTime)
                
                Log.d(TAG, "\ud83c\udfac Transition ${transitionTrack.trackId}: currentTime=$currentTime, startTime=${transitionTrack.startTime}, duration=${transitionTrack.duration}, endTime=${transitionTrack.endTime}, progress=$progress, fromLayerIndex=${transitionTrack.fromLayerIndex}, toLayerIndex=${transitionTrack.toLayerIndex}")
                
                // Frame index shared by both sides, derived from the longer frame list
                val maxFrameCount = maxOf(
                    if (transitionTrack.hasFromTrackFramePaths()) transitionTrack.fromTrackFramePathsSize else 1,
                    if (transitionTrack.hasToTrackFramePaths()) transitionTrack.toTrackFramePathsSize else 1
                )
                // A side with no frame paths counts as one frame. Example: 30 FROM frames and 10
                // TO frames give maxFrameCount 30 and totalFrames 29. With no frame paths on
                // either side, totalFrames is 0 and the index stays 0.
                val totalFrames = maxFrameCount - 1
                // Example: progress 0.5 with totalFrames 29 gives 14.5, truncated to 14. At
                // progress 1.0 the index is 29, the last frame of the longer list.
                val frameIndex = (progress * totalFrames).toInt().coerceIn(0, totalFrames)
                
                Log.d(TAG, "\ud83c\udfac Synchronized frame index: $frameIndex for progress: $progress, maxFrameCount: $maxFrameCount")
                
                var fromTextureId = if (transitionTrack.hasFromTrackFramePaths()) {
                    // The shared index is clamped again to this side's own list. With 10 frames,
                    // index 14 becomes 9, so the shorter side holds its last frame while the
                    // longer side keeps moving.
                    val safeFromFrameIndex = frameIndex.coerceIn(0, transitionTrack.fromTrackFramePathsSize - 1)
                    val framePath = transitionTrack.getFromTrackFramePathAt(safeFromFrameIndex)
                    // A repeated frame path reuses the cached texture id instead of loading the
                    // file again.
                    val textureId = getFrameTextureFromPath(framePath)
                    Log.d(TAG, "\ud83d\udcfc Using FROM frame texture for transition ${transitionTrack.trackId}: frameIndex=$safeFromFrameIndex, textureId=$textureId")
                    textureId
                } else {
                    // Without frame paths, the side uses the compositor layer named by its layer
                    // index as a string. That can return null when no such layer has a texture.
                    val textureId = compositor.layerManager.getLayerTextureId(transitionTrack.fromLayerIndex.toString())
                    Log.d(TAG, "\ud83c\udfad Using FROM layer texture for transition ${transitionTrack.trackId}: textureId=$textureId")
                    textureId
                }
                
                var toTextureId = if (transitionTrack.hasToTrackFramePaths()) {
                    val safeToFrameIndex = frameIndex.coerceIn(0, transitionTrack.toTrackFramePathsSize - 1)
                    val framePath = transitionTrack.getToTrackFramePathAt(safeToFrameIndex)
                    val textureId = getFrameTextureFromPath(framePath)
                    Log.d(TAG, "\ud83d\udcfc Using TO frame texture for transition ${transitionTrack.trackId}: frameIndex=$safeToFrameIndex, textureId=$textureId")
                    textureId
                } else {
                    val textureId = compositor.layerManager.getLayerTextureId(transitionTrack.toLayerIndex.toString())
                    Log.d(TAG, "\ud83c\udfad Using TO layer texture for transition ${transitionTrack.trackId}: textureId=$textureId")
                    textureId
                }
                
                // A missing side falls back to the other side's texture
                if (fromTextureId == null && toTextureId != null) {
                    Log.d(TAG, "\ud83d\udd04 Using TO texture as FROM for transition ${transitionTrack.trackId}")
                    // With only one side available, both shader samplers get the same texture, so
                    // the transition blends a picture with itself.
                    fromTextureId = toTextureId
                } else if (toTextureId == null && fromTextureId != null) {
                    Log.d(TAG, "\ud83d\udd04 Using FROM texture as TO for transition ${transitionTrack.trackId}")
                    toTextureId = fromTextureId
                }
                
                Log.d(TAG, "\ud83d\uddbc\ufe0f Final textures - from: $fromTextureId, to: $toTextureId")
                
                // When neither side has a texture, only this transition is skipped. The loop goes
                // on with the others.
                if (fromTextureId == null || toTextureId == null) {
                    Log.w(TAG, "\u26a0\ufe0f Missing textures for transition ${transitionTrack.trackId}: from=$fromTextureId, to=$toTextureId")
                    continue
                }
                
                // Check and select the shader to use
                val shaderSource = when {
                    // 1. User-defined custom fragment shader
                    !transitionTrack.customFragmentShader.isNullOrEmpty() -> {
                        Log.d(TAG, "\ud83c\udfa8 Using CUSTOM shader for transition ${transitionTrack.trackId}")
                        Log.d(TAG, "\ud83c\udfa8 CUSTOM shader content: ${transitionTrack.customFragmentShader}")
                        // A custom fragment shader takes priority over fragmentShader when both
                        // are set.
                        transitionTrack.customFragmentShader
                    }
                    // 2. User-specified fragment shader
                    !transitionTrack.fragmentShader.isNullOrEmpty() -> {
                        Log.d(TAG, "\ud83c\udfa8 Using STANDARD shader for transition ${transitionTrack.trackId}")
                        Log.d(TAG, "\ud83c\udfa8 STANDARD shader content: ${transitionTrack.fragmentShader}")
                        transitionTrack.fragmentShader
                    }
                    // 3. No shader
                    else -> {
                        Log.d(TAG, "\ud83c\udfa8 Using DEFAULT shader for transition ${transitionTrack.trackId}")
                        // buildFragmentShader turns null into an empty string, so this branch
                        // always leads to the skip just below.
                        null
                    }
                }

                // Only the track's body is inserted. The template supplies the helpers and main(),
                // so the body must not define them again.
                val finalFragmentShader = buildFragmentShader(shaderSource)
                
                if (finalFragmentShader.isEmpty()) {
                    Log.d(TAG, "\u23ed\ufe0f Skipping transition ${transitionTrack.trackId} - no custom shader provided")
                    continue
                }
                
                // Prepare custom texture parameters
                val customTextures = mutableMapOf<String, Int>()
                
                // Unlike the noise texture, the luma texture is looked up for every transition,
                // whether or not the shader declares a luma sampler. The warning below is
                // therefore logged for every transition without a luma parameter.
                val lumaTexturePath = transitionTrack.getCustomParameter("luma")
                if (lumaTexturePath != null) {
                    // The parameter value is turned into a path with toString() and loaded through
                    // the frame texture cache, so a luma image is loaded once and then shared.
                    val lumaTextureId = getFrameTextureFromPath(lumaTexturePath.toString())
                    if (lumaTextureId != null) {
                        customTextures["luma"] = lumaTextureId
                        Log.d(TAG, "\ud83c\udfad Loaded luma texture for transition ${transitionTrack.trackId}: $lumaTextureId")
                    } else {
                        Log.w(TAG, "\u26a0\ufe0f Failed to load luma texture from path: $lumaTexturePath")
                    }
                } else {
                    Log.w(TAG, "\u26a0\ufe0f Luma shader detected but no lumaTexturePath parameter provided")
                }
                
                // This is a plain substring test on the final source. A declaration with different
                // spacing or a different sampler name does not load the noise texture.
                if (finalFragmentShader.contains("uniform sampler2D noise")) {
                    val noiseTexturePath = transitionTrack.getCustomParameter("noiseTexturePath")
                    if (noiseTexturePath != null) {
                        val noiseTextureId = getFrameTextureFromPath(noiseTexturePath.toString())
                        if (noiseTextureId != null) {
                            customTextures["noise"] = noiseTextureId
                            Log.d(TAG, "\ud83c\udfad Loaded noise texture for transition ${transitionTrack.trackId}: $noiseTextureId")
                        }
                    }
                }
                
                val realTimeParameters = getRealTimeVideoTracksProperties(transitionTrack, currentTime)
                val videoProperties = transitionTrack.shaderParameters.toMutableMap()
                // putAll runs after the static parameters are copied, so live geometry keys such
                // as fromX or ratio override values of the same name in shaderParameters.
                videoProperties.putAll(realTimeParameters)
                
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "\ud83d\udd04 Transition ${transitionTrack.trackId} properties updated")
                }

                // Custom vertex shader, or null for the default one
                val finalVertexShader = if (!transitionTrack.vertexShader.isNullOrEmpty()) {
                    // Null is passed when the track has no vertex shader of its own.
                    transitionTrack.vertexShader
                } else {
                    null
                }
                
                // The result is only logged here. A failed draw for one transition does not stop
                // the others.
                val renderResult = transitionRenderer?.renderTransition(
                    fromTextureId, toTextureId, progress,
                    finalVertexShader, finalFragmentShader, videoProperties, customTextures)
                
                Log.d(TAG, "\u2728 Transition ${transitionTrack.trackId} render result: $renderResult")
            }
            
        } catch (e: Exception) {
            // A single try wraps the whole loop, so an exception in one transition also drops the
            // rest for this tick.
            Log.e(TAG, "Failed to render active transitions", e)
        }
    }
    
    /**
     * Update transition track parameters
     */
    fun updateTransitionParameters(trackId: String, parameters: Map<String, Float>): Boolean {
        // Returns false for an unknown id. The change is not drawn right away: while the playback
        // time stays the same, it appears only after a forced refresh or a time move of more than
        // 0.005.
        return try {
            val transition = transitionTracks[trackId]
            if (transition != null) {
                // Drop cached shader sources so they are rebuilt with the new parameters
                transition.clearShaders()

                // The whole map is replaced, not merged, so keys missing from the new map, such as
                // luma or selected, are no longer seen by getCustomParameter.
                transition.customParameters = parameters

                Log.d(TAG, "Updated parameters for transition: $trackId")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update parameters for transition: $trackId", e)
            false
        }
    }
    
    /**
     * Update transition track time
     */
    fun updateTransitionTiming(trackId: String, startTime: Double, duration: Double): Boolean {
        // The stored track is changed in place. The next getActiveTransitions call uses the new
        // window, but no render is triggered from here.
        return try {
            val transition = transitionTracks[trackId]
            if (transition != null) {
                transition.startTime = startTime
                transition.duration = duration
                Log.d(TAG, "Updated timing for transition: $trackId")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update timing for transition: $trackId", e)
            false
        }
    }
    
    /**
     * Clear all transition tracks
     */
    fun clearAllTransitions() {
        try {
            Log.d(TAG, "\ud83d\uddd1\ufe0f Clearing all transitions. Current count: ${transitionTracks.size}")
            Log.d(TAG, "\ud83d\uddd1\ufe0f Transitions to clear: ${transitionTracks.keys}")
            
            transitionTracks.clear()
            // Run after clear(), the in-use set is empty, so every cached frame texture is
            // deleted.
            releaseUnusedFrameTextures()
            
            Log.d(TAG, "\u2705 Cleared all transitions. Remaining count: ${transitionTracks.size}")
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Failed to clear transitions", e)
        }
    }
    
    /**
     * Re-renders every transition that uses the given main track.
     *
     * @param trackId id of the main track whose properties changed
     */
    fun notifyMainTrackPropertiesChanged(trackId: String) {
        try {
            Log.d(TAG, "\ud83c\udfac Received main track properties change notification: $trackId")
            
            // Matching uses the main-track ids fromTrackId and toTrackId, not the layer indices
            // used for texture lookup.
            val relatedTransitions = transitionTracks.values.filter { transition ->
                transition.fromTrackId == trackId || transition.toTrackId == trackId
            }
            
            if (relatedTransitions.isNotEmpty()) {
                Log.d(TAG, "\ud83c\udfac Found ${relatedTransitions.size} transitions related to track $trackId")
                
                relatedTransitions.forEach { transition ->
                    Log.d(TAG, "\ud83c\udfac Marking transition ${transition.trackId} for property refresh due to main track $trackId changes")
                    
                    try {
                        // The playback time is read again for each related transition, so they may
                        // render at slightly different times if playback is moving.
                        val currentTime = compositor.getCurrentPlaybackTime()
                        
                        // Exceptions are caught per transition, so one failed force render does
                        // not stop the rest.
                        forceRenderTransition(transition, currentTime)
                        
                        Log.d(TAG, "\ud83c\udfac Force updated transition ${transition.trackId} properties at time $currentTime")
                    } catch (e: Exception) {
                        Log.w(TAG, "\ud83c\udfac Unable to force update transition for main track changes", e)
                    }
                }
                
                Log.d(TAG, "\ud83c\udfac Successfully processed main track property changes for $trackId")
            } else {
                Log.v(TAG, "\ud83c\udfac No transitions found related to main track $trackId")
            }
        } catch (e: Exception) {
            Log.e(TAG, "\ud83c\udfac Error processing main track property changes for $trackId", e)
        }
    }
    
    /**
     * Force render a specific transition
     */
    private fun forceRenderTransition(transition: TransitionTrack, currentTime: Double) {
        // Unlike renderActiveTransitions, this logs a warning when the manager is not ready,
        // because it runs only in response to change notifications.
        if (isInitialized && transitionRenderer != null) {
            try {
                // A non-empty viewport is taken as a usable GL context
                var contextAvailable = false
                try {
                    val viewport = IntArray(4)
                    // A GL_VIEWPORT with positive width and height is taken as a sign that a GL
                    // context is current. A zero-sized viewport sends rendering down the deferred
                    // path.
                    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
                    contextAvailable = viewport[2] > 0 && viewport[3] > 0
                    
                    if (!contextAvailable) {
                        Log.d(TAG, "\ud83c\udfac OpenGL context not ready (viewport: ${viewport[0]}, ${viewport[1]}, ${viewport[2]}, ${viewport[3]}), will force refresh on next render")
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "\ud83c\udfac OpenGL context unavailable, will force refresh on next render", e)
                }
                
                if (!contextAvailable) {
                    // Set flag for deferred force refresh
                    forceRefreshOnNextRender = true
                    Log.d(TAG, "\ud83c\udfac Set force refresh flag for transition ${transition.trackId}")
                    
                    try {
                        Log.d(TAG, "\ud83c\udfac Attempting immediate updateTimeline with force refresh flag")
                        // Because the flag is set, updateTimeline passes its check and calls
                        // renderActiveTransitions for all active transitions, which clears the
                        // flag at its start.
                        updateTimeline(currentTime)
                    } catch (e: Exception) {
                        Log.w(TAG, "\ud83c\udfac Failed to trigger immediate updateTimeline", e)
                    }
                    return
                }
                
                // This check comes after the context check, so an inactive transition can still
                // set the refresh flag when no context is found.
                if (!transition.isActiveAtTime(currentTime)) {
                    Log.v(TAG, "\ud83c\udfac Transition ${transition.trackId} not active at time $currentTime, skipping force render")
                    return
                }
                
                val progress = transition.getProgress(currentTime)
                
                Log.d(TAG, "\ud83c\udfac Force rendering transition ${transition.trackId} at progress $progress")
                
                val maxFrameCount = maxOf(
                    if (transition.hasFromTrackFramePaths()) transition.fromTrackFramePathsSize else 1,
                    if (transition.hasToTrackFramePaths()) transition.toTrackFramePathsSize else 1
                )
                // Same frame-index mapping as renderActiveTransitions: progress times
                // (maxFrameCount - 1), truncated, then clamped to the valid range.
                val frameIndex = (progress * (maxFrameCount - 1).toFloat()).toInt().coerceIn(0, maxFrameCount - 1)
                
                val fromTextureId = if (transition.hasFromTrackFramePaths()) {
                    val fromFrameIndex = frameIndex.coerceIn(0, transition.fromTrackFramePathsSize - 1)
                    getFrameTextureFromPath(transition.getFromTrackFramePathAt(fromFrameIndex))
                } else {
                    compositor.layerManager.getLayerTextureId(transition.fromLayerIndex.toString())
                }
                
                val toTextureId = if (transition.hasToTrackFramePaths()) {
                    val toFrameIndex = frameIndex.coerceIn(0, transition.toTrackFramePathsSize - 1)
                    getFrameTextureFromPath(transition.getToTrackFramePathAt(toFrameIndex))
                } else {
                    compositor.layerManager.getLayerTextureId(transition.toLayerIndex.toString())
                }
                
                // A missing side borrows the other side's texture, as in renderActiveTransitions.
                // Both ids are null only when neither side resolved.
                val validFromTextureId = fromTextureId ?: toTextureId
                val validToTextureId = toTextureId ?: fromTextureId
                
                if (validFromTextureId != null && validToTextureId != null) {
                    // Shader priority is the same as in renderActiveTransitions:
                    // customFragmentShader first, then fragmentShader; otherwise nothing is
                    // rendered.
                    val shaderSource = when {
                        // 1. User-defined custom fragment shader
                        !transition.customFragmentShader.isNullOrEmpty() -> {
                            transition.customFragmentShader
                        }
                        // 2. User-specified fragment shader
                        !transition.fragmentShader.isNullOrEmpty() -> {
                            transition.fragmentShader
                        }
                        // 3. No shader
                        else -> null
                    }
                    
                    val finalFragmentShader = buildFragmentShader(shaderSource)
                    
                    if (finalFragmentShader.isNotEmpty()) {
                        val realTimeParameters = getRealTimeVideoTracksProperties(transition, currentTime)
                        val videoProperties = transition.shaderParameters.toMutableMap()
                        videoProperties.putAll(realTimeParameters)
                        
                        // Custom vertex shader, or null for the default one
                        val finalVertexShader = if (!transition.vertexShader.isNullOrEmpty()) {
                            transition.vertexShader
                        } else {
                            null
                        }
                        
                        // An empty texture map is passed, so a forced render binds no luma or
                        // noise texture, unlike the regular render path.
                        val renderResult = transitionRenderer?.renderTransition(
                            validFromTextureId, validToTextureId, progress, 
                            finalVertexShader, finalFragmentShader, videoProperties, emptyMap())
                        
                        // Recording the time after a forced render makes the next updateTimeline
                        // at the same time see a difference of 0 and skip a second draw.
                        lastUpdateTime = currentTime
                        
                        Log.d(TAG, "\ud83c\udfac Force render result for transition ${transition.trackId}: $renderResult")
                    } else {
                        Log.v(TAG, "\ud83c\udfac No shader for transition ${transition.trackId}, skipping force render")
                    }
                } else {
                    Log.w(TAG, "\ud83c\udfac Missing textures for force render of transition ${transition.trackId}")
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "\ud83c\udfac Error during force render of transition ${transition.trackId}", e)
            }
        } else {
            Log.w(TAG, "\ud83c\udfac Cannot force render - manager not initialized")
        }
    }
    
    /**
     * Re-renders a transition after its shader code changed.
     *
     * @param transitionTrackId id of the transition track to re-render
     */
    fun notifyTransitionShaderChanged(transitionTrackId: String) {
        // The track's stored shader fields are not changed here. The force render builds its
        // source again from whatever those fields hold now.
        try {
            Log.d(TAG, "\ud83c\udfac Received transition shader change notification: $transitionTrackId")
            
            val transition = transitionTracks[transitionTrackId]
            if (transition != null) {
                Log.d(TAG, "\ud83c\udfac Found transition $transitionTrackId for shader update")
                
                try {
                    val currentTime = compositor.getCurrentPlaybackTime()
                    Log.d(TAG, "\ud83c\udfac Force rendering transition $transitionTrackId after shader change at time $currentTime")
                    
                    forceRenderTransition(transition, currentTime)
                    
                    Log.d(TAG, "\ud83c\udfac Successfully force rendered transition $transitionTrackId after shader change")
                } catch (e: Exception) {
                    Log.w(TAG, "\ud83c\udfac Failed to force render transition after shader change", e)
                }
            } else {
                Log.w(TAG, "\ud83c\udfac Transition $transitionTrackId not found for shader change notification")
            }
        } catch (e: Exception) {
            Log.e(TAG, "\ud83c\udfac Error processing transition shader change for $transitionTrackId", e)
        }
    }
    
    /**
     * Release resources
     */
    fun dispose() {
        try {
            // The renderer is released first, then tracks, then cached textures. All of this runs
            // GL deletes, so it needs the same GL context the textures were created in.
            transitionRenderer?.dispose()
            
            transitionTracks.clear()
            
            // Each id is deleted with its own glDeleteTextures call, wrapped in a one-element
            // array.
            frameTextureCache.values.forEach { textureId ->
                GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            }
            frameTextureCache.clear()
            Log.d(TAG, "Cleared ${frameTextureCache.size} cached frame textures")
            
            // After this, render calls return early and addTransition refuses new tracks.
            isInitialized = false
            Log.d(TAG, "TransitionTrackManager disposed")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to dispose TransitionTrackManager", e)
        }
    }

    /**
     * Builds the full fragment shader around the given transition code
     * @param customFragmentShader transition code to insert into the template
     * @return the complete fragment shader source, or an empty string when no code is given
     */
    private fun buildFragmentShader(customFragmentShader: String?): String {
        // An empty result is the signal every caller uses to skip a transition that has no shader.
        if (customFragmentShader.isNullOrEmpty()) {
            return ""
        }
        
        // The template holds one %s, so the body is placed once, between the helper functions and
        // main(). The inserted text is not scanned again.
        return FRAGMENT_SHADER_TEMPLATE.replace("%s", customFragmentShader)
    }

    /**
     * Reads the current geometry of a main track from its layer
     */
    private fun getRealTimeVideoTrackInfo(trackId: String, currentTime: Double): VideoTrackInfo? {
        // Returns null when no matching layer with a segment is found or when the lookup throws.
        try {
            getRealTimeSegmentInfoFromMainTrackLayer(trackId, currentTime)?.let { return it }
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Error getting real-time track info for $trackId", e)
        }
        return null
    }

    
    private fun getRealTimeSegmentInfoFromMainTrackLayer(trackId: String, currentTime: Double): VideoTrackInfo? {
        return try {
            // Layer ids under which a main track may be registered
            val possibleLayerIds = listOf(
                trackId,
                "segment_$trackId",
                "mainTrack_$trackId"
            )
            
            // Candidate ids are tried in order, and the first layer with a live segment wins. For
            // track id a1 that is a1, then segment_a1, then mainTrack_a1.
            possibleLayerIds.forEach { layerId ->
                val mainTrackLayer = compositor.layerManager.getMainTrackLayer(layerId)
                if (mainTrackLayer != null) {
                    // The segment is fetched through a function reference at call time, so every
                    // render reads the segment's current values. A null reference or a null
                    // segment moves on to the next candidate id.
                    val segment = mainTrackLayer.segmentReference?.invoke()
                    if (segment != null) {
                        // forEach is inline, so this return leaves
                        // getRealTimeSegmentInfoFromMainTrackLayer itself with the first match.
                        return VideoTrackInfo(
                            width = segment.width,
                            height = segment.height,
                            x = segment.x,
                            y = segment.y,
                            alpha = segment.alpha,
                            rotation = segment.rotation,
                            scaleX = segment.scaleX,
                            scaleY = segment.scaleY,
                            visible = segment.visible,
                            selected = segment.selected
                        )
                    }
                }
            }
            
            null
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Error getting real-time segment info from main track layer for $trackId", e)
            null
        }
    }
    
    /**
     * Full-canvas, untransformed properties for one side of a transition
     */
    private fun setDefaultTrackProperties(
        properties: MutableMap<String, Float>,
        prefix: String,
        videoAspectRatio: Float
    ) {
        // These exact values pass the shader's full-screen test, which allows 0.001 either way.
        // That side is then drawn through adaptUV letterboxing or cropping instead of
        // applyTransform. _fromR and _toR are not set here.
        properties["${prefix}X"] = 0.0f
        properties["${prefix}Y"] = 0.0f
        properties["${prefix}Width"] = 1.0f
        properties["${prefix}Height"] = 1.0f
        properties["${prefix}Alpha"] = 1.0f
        properties["${prefix}Rotation"] = 0.0f
        properties["${prefix}ScaleX"] = 1.0f
        properties["${prefix}ScaleY"] = 1.0f
        // Booleans go to the shader as 1.0 or 0.0, because every uniform in the template is a
        // float.
        properties["${prefix}Visible"] = 1.0f
        // Selected is 0, so renderSelectionBorder returns the plain colour and draws no red border
        // for a defaulted side.
        properties["${prefix}Selected"] = 0.0f
        
        Log.d(TAG, "\ud83d\udd27 Set default properties for $prefix: full canvas coverage with identity transforms (OpenGL coords)")
    }
    
    /**
     * Chooses FIT (0) or FILL (1) from the aspect ratios of both sides
     */
    private fun selectOptimalFitMode(fromRatio: Float, toRatio: Float, canvasRatio: Float): Int {
        // Example: FROM 16/9 (about 1.778) and TO 9/16 (0.5625) differ by about 1.215, which is
        // over 0.5, so FIT. Example: 1.2 and 0.9 differ by only 0.3 but change orientation, so
        // FIT. Example: 1.778 and 1.6 differ by about 0.178 with the same orientation, so FILL.
        val ratioDifference = abs(fromRatio - toRatio)
        
        return when {
            ratioDifference > 0.5f -> {
                Log.d(TAG, "\ud83d\udca1 Large ratio difference (${ratioDifference}), selecting FIT mode")
                0 // FIT mode
            }
            (fromRatio < 1.0f && toRatio > 1.0f) || (fromRatio > 1.0f && toRatio < 1.0f) -> {
                Log.d(TAG, "\ud83d\udca1 Orientation change detected, selecting FIT mode")
                0 // FIT mode
            }
            else -> {
                Log.d(TAG, "\ud83d\udca1 Similar ratios, selecting FILL mode")
                1 // FILL mode
            }
        }
    }

    /**
     * Builds the uniform map the template expects: ratio, fitMode, _fromR and _toR, plus X, Y,
     * Width, Height, Alpha, Rotation, ScaleX, ScaleY, Visible and Selected for each side. When a
     * side has no main-track layer, the elvis fallback fills that side with full-canvas defaults.
     */
    private fun getRealTimeVideoTracksProperties(transitionTrack: TransitionTrack, currentTime: Double): Map<String, Float> {
        val properties = mutableMapOf<String, Float>()
        
        try {
            val canvasWidth = compositor.getOutputWidth()
            val canvasHeight = compositor.getOutputHeight()
            // Float division does not throw on a zero height. It yields an infinite or NaN ratio,
            // which is passed on as it is.
            val actualCanvasRatio = canvasWidth.toFloat() / canvasHeight.toFloat()
            
            // Get FROM video track properties
            getRealTimeVideoTrackInfo(transitionTrack.fromTrackId, currentTime)?.let {
                
                // Segment width and height are in the same pixel units as x, y and the canvas
                // size, so their quotient is the on-canvas aspect ratio the shader's adaptUV
                // compares with ratio.
                val fromAspectRatio = it.width / it.height
                properties["_fromR"] = fromAspectRatio
                
                // x/y are the center of the video; compute its edges
                val halfWidth = it.width / 2f
                val halfHeight = it.height / 2f
                
                // Example on a 1920x1080 canvas: a 960x540 segment centred at (480, 270) has left
                // 0, top 0, right 960 and bottom 540.
                val left = it.x - halfWidth
                val top = it.y - halfHeight
                val right = it.x + halfWidth
                val bottom = it.y + halfHeight
                
                // Normalize to the canvas, with the y axis flipped for GL
                val uvLeft = left / canvasWidth
                // Continuing the example: uvLeft = 0 and uvTop = 1 - 540/1080 = 0.5. A segment at
                // the top of the canvas in y-down pixels ends up in the upper half of the y-up UV
                // space.
                val uvTop = 1.0f - bottom / canvasHeight
                
                // Continuing the example: uvWidth = 960/1920 - 0 = 0.5 and uvHeight = (1 - 0) -
                // 0.5 = 0.5. The clamp turns a negative extent, such as one from a negative
                // segment size, into 0.
                val uvWidth = (right / canvasWidth - uvLeft).coerceAtLeast(0.0f)
                val uvHeight = (1.0f - top / canvasHeight - uvTop).coerceAtLeast(0.0f)
                
                properties["fromX"] = uvLeft
                properties["fromY"] = uvTop
                properties["fromWidth"] = uvWidth
                properties["fromHeight"] = uvHeight
                properties["fromAlpha"] = it.alpha
                // The shader feeds this value to cos and sin, so degrees become radians. For
                // example, 90 becomes about 1.5708.
                properties["fromRotation"] = Math.toRadians(it.rotation.toDouble()).toFloat()
                properties["fromScaleX"] = it.scaleX
                properties["fromScaleY"] = it.scaleY
                properties["fromVisible"] = if (it.visible) 1.0f else 0.0f
                
                // Any numeric parameter is accepted. Null, strings and other types give 0. The
                // same selected parameter is read for both sides, so setting it marks both FROM
                // and TO as selected.
                val fromSelected = when (val selectedValue = transitionTrack.getCustomParameter("selected")) {
                    is Float -> selectedValue
                    is Double -> selectedValue.toFloat()
                    is Int -> selectedValue.toFloat()
                    is Number -> selectedValue.toFloat()
                    else -> 0f
                }
                // The parameter wins when above 0.5, otherwise the track's own selection state
                properties["fromSelected"] = if (fromSelected > 0.5f) fromSelected else if (it.selected) 1.0f else 0f
            } ?: setDefaultTrackProperties(properties, "from", actualCanvasRatio)
            
            // Get TO video track properties  
            getRealTimeVideoTrackInfo(transitionTrack.toTrackId, currentTime)?.let {
                
                // The TO side follows the same steps as the FROM side, including the y flip and
                // the degree-to-radian conversion, and writes the to-prefixed keys.
                val toAspectRatio = it.width / it.height
                properties["_toR"] = toAspectRatio
                
                // x/y are the center of the video; compute its edges
                val halfWidth = it.width / 2f
                val halfHeight = it.height / 2f
                
                val left = it.x - halfWidth
                val top = it.y - halfHeight
                val right = it.x + halfWidth
                val bottom = it.y + halfHeight
                
                // Normalize to the canvas, with the y axis flipped for GL
                val uvLeft = left / canvasWidth
                // The same y flip as on the FROM side: bottom in pixels becomes the lower edge in
                // y-up UV space.
                val uvTop = 1.0f - bottom / canvasHeight
                
                val uvWidth = (right / canvasWidth - uvLeft).coerceAtLeast(0.0f)
                val uvHeight = (1.0f - top / canvasHeight - uvTop).coerceAtLeast(0.0f)
                
                properties["toX"] = uvLeft
                properties["toY"] = uvTop
                properties["toWidth"] = uvWidth
                properties["toHeight"] = uvHeight
                properties["toAlpha"] = it.alpha
                // Converted to radians, as on the FROM side.
                properties["toRotation"] = Math.toRadians(it.rotation.toDouble()).toFloat()
                properties["toScaleX"] = it.scaleX
                properties["toScaleY"] = it.scaleY
                properties["toVisible"] = if (it.visible) 1.0f else 0.0f
                
                // Any Number counts for "selected", as on the FROM side.
                val toSelected = (transitionTrack.getCustomParameter("selected") as? Number)?.toFloat() ?: 0f
                // The parameter wins when above 0.5, otherwise the track's own selection state
                properties["toSelected"] = if (toSelected > 0.5f) toSelected else if (it.selected) 1.0f else 0f
            } ?: setDefaultTrackProperties(properties, "to", actualCanvasRatio)
            
            // This is the canvas aspect ratio. adaptUV compares each side's _fromR or _toR with it
            // to decide on letterboxing or cropping.
            properties["ratio"] = actualCanvasRatio
            
            // A side that got default properties has no _fromR or _toR entry, so 16/9 stands in
            // only for the fit-mode choice. The missing key itself is not added to the map.
            val fromCurrentRatio = properties["_fromR"] ?: 16f/9f
            val toCurrentRatio = properties["_toR"] ?: 16f/9f
            val optimalFitMode = selectOptimalFitMode(fromCurrentRatio, toCurrentRatio, actualCanvasRatio)
            
            // The shader treats fitMode below 0.5 as FIT. Example in FIT: a 16/9 track on a square
            // canvas gives scale 0.5625, so uv.y 0.1 maps to about -0.211. That is outside 0..1,
            // so it renders transparent and forms the letterbox bars.
            properties["fitMode"] = optimalFitMode.toFloat()
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Error getting real-time video tracks properties", e)
            // These puts overwrite whatever keys were set before the exception. Geometry goes back
            // to full-canvas defaults, and ratio becomes 16/9 whatever the real canvas size is.
            properties["ratio"] = 16f/9f
            properties["_fromR"] = 16f/9f
            properties["_toR"] = 16f/9f
            properties["fitMode"] = 0f // FIT mode
            
            setDefaultTrackProperties(properties, "from", 16f/9f)
            setDefaultTrackProperties(properties, "to", 16f/9f)
        }
        
        return properties
    }

    /**
     * Whether the time moved far enough since the last render
     */
    fun shouldRenderTransitions(currentTime: Double): Boolean {
        // This is the absolute difference, so backward seeks count like forward ones. Example: the
        // last time was 2.000 and the current time is 2.004, a difference of 0.004, so no render.
        // At 1.990 the difference is 0.010, so it renders.
        val timeDiff = if (currentTime > lastUpdateTime) {
            currentTime - lastUpdateTime
        } else {
            lastUpdateTime - currentTime
        }
        return timeDiff > 0.005
    }
    
    /**
     * Renders the transitions when forced or when the time changed
     */
    fun updateTimeline(currentTime: Double) {
        // The time is stored before rendering, so an exception inside renderActiveTransitions
        // still counts as an update for the threshold check.
        if (forceRefreshOnNextRender || shouldRenderTransitions(currentTime)) {
            lastUpdateTime = currentTime
            
            renderActiveTransitions(currentTime)
            
            Log.d(TAG, "\ud83c\udfac Rendering transitions: forceRefresh=${forceRefreshOnNextRender}, timeDiff=${currentTime - lastUpdateTime}, currentTime=$currentTime")
        } else {
            // While paused the time does not change, so this branch repeats every tick until the
            // time moves or the refresh flag is set.
            val timeDiff = if (currentTime > lastUpdateTime) currentTime - lastUpdateTime else lastUpdateTime - currentTime
            Log.v(TAG, "\u23f8\ufe0f Skipping render due to small time diff: $timeDiff (paused state)")
        }
    }

    
    /** Deletes the cached frame textures whose paths no remaining transition uses. */
    private fun releaseUnusedFrameTextures() {
        // Only frame paths of the remaining tracks count as in use. Textures cached through this
        // cache for luma or noise parameters are deleted at the next add, remove or clear, and
        // loaded again on their next use.
        val inUse = transitionTracks.values.flatMap { t ->
            (0 until t.fromTrackFramePathsSize).map { t.getFromTrackFramePathAt(it) } +
                (0 until t.toTrackFramePathsSize).map { t.getToTrackFramePathAt(it) }
        }.toSet()
        (frameTextureCache.keys - inUse).forEach { path ->
            frameTextureCache.remove(path)?.let { GLES20.glDeleteTextures(1, intArrayOf(it), 0) }
        }
    }

    /**
     * Returns the texture id for a frame file, loading and caching it on first use
     */
    private fun getFrameTextureFromPath(framePath: String?): Int? {
        // Null tells callers that no texture is available. In renderActiveTransitions that
        // triggers the fallback to the other side.
        if (framePath.isNullOrEmpty()) {
            return null
        }
        
        return try {
            // The return inside let leaves the function with the cached id. Entries are keyed by
            // the exact path string and stay loaded while a transition uses that path.
            frameTextureCache[framePath]?.let { cachedTextureId ->
                Log.d(TAG, "\ufffd Using cached frame texture: $framePath -> textureId=$cachedTextureId")
                // let is inline, so this return leaves getFrameTextureFromPath with the cached id
                // and skips the load.
                return cachedTextureId
            }
            
            Log.d(TAG, "\ufffd\ud83c\udfac Loading frame texture from path: $framePath")
            
            // A null, zero or negative id counts as a failure and is not cached, so the next call
            // for the same path tries the load again.
            val textureId = compositor.layerManager.loadTextureFromPath(framePath)
            if (textureId != null && textureId > 0) {
                // Once cached, the entry stays until releaseUnusedFrameTextures finds no track
                // using the path, or until dispose() deletes everything.
                frameTextureCache[framePath] = textureId
                Log.d(TAG, "\u2705 Successfully loaded and cached frame texture: $framePath -> textureId=$textureId")
                textureId
            } else {
                Log.w(TAG, "\u26a0\ufe0f Failed to load frame texture: $framePath")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Error loading frame texture: $framePath", e)
            null
        }
    }
    
    /**
 * Renders the active transitions, then applies the filter to the result.
 * 
 * @param currentTime current time
 * @param filterInfo filter to apply, or null for none
 */
fun renderTransitionWithFilter(currentTime: Double, filterInfo: FilterInfo?) {
    // This path differs from renderActiveTransitions. It ignores the refresh flag, leaves
    // lastUpdateTime unchanged, binds no luma or noise textures and never lets one side borrow the
    // other side's texture.
    if (!isInitialized || transitionRenderer == null) {
        return
    }

    try {
        val activeTransitions = getActiveTransitions(currentTime)
        
        for (transitionTrack in activeTransitions) {
            val progress = transitionTrack.getProgress(currentTime)
            
            Log.d(TAG, "\ud83c\udfa8 Rendering transition with filter: ${transitionTrack.trackId}, progress=$progress, hasFilter=${filterInfo != null}")

            val maxFrameCount = maxOf(
                if (transitionTrack.hasFromTrackFramePaths()) transitionTrack.fromTrackFramePathsSize else 1,
                if (transitionTrack.hasToTrackFramePaths()) transitionTrack.toTrackFramePathsSize else 1
            )
            val totalFrames = maxFrameCount - 1
            // Same shared frame index as in renderActiveTransitions, taken from the longer frame
            // list and then clamped per side.
            val frameIndex = (progress * totalFrames).toInt().coerceIn(0, totalFrames)

            val fromTextureId = if (transitionTrack.hasFromTrackFramePaths()) {
                val safeFromFrameIndex = frameIndex.coerceIn(0, transitionTrack.fromTrackFramePathsSize - 1)
                getFrameTextureFromPath(transitionTrack.getFromTrackFramePathAt(safeFromFrameIndex))
            } else {
                compositor.layerManager.getLayerTextureId(transitionTrack.fromLayerIndex.toString())
            }

            val toTextureId = if (transitionTrack.hasToTrackFramePaths()) {
                val safeToFrameIndex = frameIndex.coerceIn(0, transitionTrack.toTrackFramePathsSize - 1)
                getFrameTextureFromPath(transitionTrack.getToTrackFramePathAt(safeToFrameIndex))
            } else {
                compositor.layerManager.getLayerTextureId(transitionTrack.toLayerIndex.toString())
            }

            // Both sides must resolve on their own here, so a transition with only one available
            // side is skipped instead of blended with itself.
            if (fromTextureId == null || toTextureId == null) {
                continue
            }

            val shaderSource = when {
                !transitionTrack.customFragmentShader.isNullOrEmpty() -> transitionTrack.customFragmentShader
                !transitionTrack.fragmentShader.isNullOrEmpty() -> transitionTrack.fragmentShader
                else -> null
            }

            // An empty result means neither shader field is set. That transition is skipped and
            // gets no filter pass.
            val finalFragmentShader = buildFragmentShader(shaderSource)
            
            if (finalFragmentShader.isEmpty()) {
                Log.d(TAG, "\u23ed\ufe0f Skipping transition - no valid shader")
                continue
            }

            val finalVertexShader = if (!transitionTrack.vertexShader.isNullOrEmpty()) {
                transitionTrack.vertexShader
            } else {
                null
            }

            val realTimeParameters = getRealTimeVideoTracksProperties(transitionTrack, currentTime)
            val finalProperties = transitionTrack.shaderParameters.toMutableMap()
            // Live geometry overrides static shaderParameters with the same key, as in
            // renderActiveTransitions.
            finalProperties.putAll(realTimeParameters)

            // A null renderer makes the result null, which the check below treats like a failed
            // draw.
            val result = transitionRenderer?.renderTransition(
                fromTextureId, toTextureId, progress, 
                finalVertexShader, finalFragmentShader, finalProperties, emptyMap())
            
            // Apply the filter only when the transition rendered
            if (result == true && filterInfo != null) {
                Log.d(TAG, "\ud83c\udfa8 Applying filter as post-processing to transition result")
                // The call is inside the loop, so each rendered transition gets its own
                // full-screen filter pass with the same FilterInfo.
                applyFilterToTransitionResult(filterInfo, currentTime)
            }
            
            Log.d(TAG, "\u2728 Two-step render (transition + filter): transition=$result, filter=${filterInfo != null}")
        }
    } catch (e: Exception) {
        Log.e(TAG, "Failed to render transition with filter", e)
    }
}

    
    /**
     * Passes the filter's shaders, type, intensity and parameters to the render manager's
     * full-screen filter, together with the output size and time. Exceptions are caught so that a
     * failing filter does not stop the transition loop.
     */
    private fun applyFilterToTransitionResult(filterInfo: FilterInfo, currentTime: Double) {
        try {
            Log.d(TAG, "\ud83c\udfa8 Applying filter as post-processing: ${filterInfo.shaderType ?: "custom"} at time $currentTime")
            
            compositor.getRenderManager().applyFilterToFullScreenWithTime(
                filterInfo.customVertexShader,
                filterInfo.customFragmentShader,
                filterInfo.shaderType,
                filterInfo.intensity,
                filterInfo.parameters,
                compositor.getOutputWidth(),
                compositor.getOutputHeight(),
                currentTime
            )
            
            Log.d(TAG, "\u2705 Post-processing filter applied successfully at time $currentTime")
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Failed to apply post-processing filter", e)
        }
    }
}
