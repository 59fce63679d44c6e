/*
 * Applies a user-supplied shader filter through VideoCompositorManager while playback time is
 * inside the track's window. It holds an intensity clamped to 0..1, a map of named float
 * parameters and optional vertex and fragment shader sources. initialize must run first, because
 * update, updateInternalState and render do nothing until the isInitialized flag is set, and
 * dispose clears it again. update or updateInternalState records whether the track is active at a
 * time. render then either applies the shader, with the parameters plus a relative "time" entry,
 * or asks the compositor to clear filters for this track id.
 */
package com.example.flutter_mpv_player.track;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import android.util.Log;

import com.example.flutter_mpv_player.compositor.VideoCompositorManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FilterTrack extends BaseTrack {
    private static final String TAG = "FilterTrack";
    
    private final FilterType filterType;
    /**
     * Kept within 0..1 by setIntensity; copy writes it directly from a value already in that
     * range.
     */
    private float _intensity;
    /**
     * Insertion-ordered map owned by this track; getParameters hands out this same reference, so
     * callers can change it in place.
     */
    private Map<String, Float> _parameters;

    /**
     * Gates update, updateInternalState and render; set only by initialize and cleared by dispose.
     */
    private boolean isInitialized = false;
    /**
     * Snapshot of the intensity taken by the last applyFilter call; dispose resets it to 0.
     */
    private float currentIntensity = 0.0f;

    /**
     * May stay null; only a non-null fragment shader decides whether applyFilter calls the
     * compositor.
     */
    private String customVertexShader;
    private String customFragmentShader;
    
    public static final Companion Companion = new Companion(null);

    public final FilterType getFilterType() {
        return this.filterType;
    }

    public final float getIntensity() {
        return this._intensity;
    }

    public final void setIntensity(float value) {
        // Out-of-range values are clamped, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0; the log
        // prints the unclamped argument.
        this._intensity = RangesKt.coerceIn(value, 0.0f, 1.0f);
        Log.d(TAG, "Set intensity for filter track " + getTrackId() + ": " + value);
    }

    public final Map<String, Float> getParameters() {
        return this._parameters;
    }

    public final void setParameter(String name, float value) {
        Intrinsics.checkNotNullParameter(name, "name");
        // A repeated name replaces the earlier value; an entry named "time" is always overridden
        // in getCurrentParameters.
        this._parameters.put(name, Float.valueOf(value));
        Log.d(TAG, "Set parameter '" + name + "' = " + value + " for filter track " + getTrackId());
    }

    public final float getCurrentIntensity() {
        return this.currentIntensity;
    }

    public final void setCustomVertexShader(String shader) {
        this.customVertexShader = shader;
    }

    public final void setCustomFragmentShader(String shader) {
        this.customFragmentShader = shader;
    }

    public final String getCustomVertexShader() {
        return this.customVertexShader;
    }

    public final String getCustomFragmentShader() {
        return this.customFragmentShader;
    }

    public final void setCustomShader(String vertexShader, String fragmentShader) {
        this.customVertexShader = vertexShader;
        this.customFragmentShader = fragmentShader;
    }
    public static final class Companion {

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private Companion() {
        }
    }


    /**
     * Mask bit 8 replaces startTime with 0.0 and bit 16 replaces duration with 3.0, so i = 24
     * yields start 0.0 and duration 3.0.
     */
    public FilterTrack(String trackId, FilterType filterType, int index, double startTime, double duration, int i, DefaultConstructorMarker constructorMarker) {
        this(trackId, filterType, index, (i & 8) != 0 ? 0.0d : startTime, (i & 16) != 0 ? 3.0d : duration);
    }




    public FilterTrack(String trackId, FilterType filterType, int index, double startTime, double duration) {
        // super runs before the null checks, so BaseTrack sees trackId before
        // checkNotNullParameter can reject it.
        super(trackId, BaseTrack.TrackType.FILTER, index, startTime, duration);
        Intrinsics.checkNotNullParameter(trackId, "trackId");
        Intrinsics.checkNotNullParameter(filterType, "filterType");
        this.filterType = filterType;
        // New tracks start at full intensity with no parameters.
        this._intensity = 1.0f;
        this._parameters = new LinkedHashMap<>();
    }

    public enum FilterType {
        CUSTOM;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    @Override
    public boolean initialize(VideoCompositorManager compositor) {
        // Repeated calls return true at once and leave the existing layer id untouched.
        if (isInitialized) {
            return true;
        }
        
        try {
            Log.d(TAG, "Initializing filter track: " + getTrackId());
            
            // 标记为初始化完成
            isInitialized = true;
            // The layer id is derived from the track id, e.g. "a1" becomes "filter_a1"; the
            // compositor argument is not used here.
            setLayerId("filter_" + getTrackId());
            
            Log.d(TAG, "Filter track " + getTrackId() + " initialized successfully");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize filter track " + getTrackId(), e);
            return false;
        }
    }

    @Override
    public void render(double currentTime, VideoCompositorManager compositor) {
        // These logs run on every call, before any of the checks below.
        Log.d(TAG, "🔍 RENDER CHECK: track=" + getTrackId() + ", currentTime=" + currentTime + 
                ", isActive=" + isActive() + ", isInitialized=" + isInitialized + ", visible=" + getVisible());
        Log.d(TAG, "🕐 TIME CHECK: track=" + getTrackId() + ", startTime=" + getStartTime() + 
                ", endTime=" + getEndTime() + ", inRange=" + 
                (currentTime >= getStartTime() && currentTime < getEndTime()));
                
        // Initialization is checked before visibility; in either skip case render makes no
        // compositor call at all, neither apply nor clear.
        if (!isInitialized) {
            Log.w(TAG, "⚠️ RENDER SKIPPED: track=" + getTrackId() + " not initialized");
            return;
        }

        if (!getVisible()) {
            Log.w(TAG, "⚠️ RENDER SKIPPED: track=" + getTrackId() + " not visible");
            return;
        }

        // isActive reflects the last setActive from update or updateInternalState; render does not
        // recompute it from currentTime.
        if (isActive()) {
            Log.d(TAG, "📺 RENDER EXECUTING: track=" + getTrackId() + ", applying filter at time " + currentTime);
            applyFilter(currentTime, compositor);
        } else {
            Log.d(TAG, "⚠️ FILTER INACTIVE: track=" + getTrackId() + " at time " + currentTime + ", clearing filter effects");
            // Clearing is requested on every inactive frame, not only when the track turns
            // inactive.
            clearFilterEffect(compositor);
        }
    }

    @Override
    public boolean shouldBeActiveAtTime(double time) {
        // The epsilon widens the start edge and narrows the end. With start 2.0 and end 5.0, time
        // 1.9999995 counts as active, while 4.9999995 does not.
        double epsilon = 1e-6;
        return time + epsilon >= getStartTime() && time < (getEndTime() - epsilon);
    }

    /**
     * 应用滤镜效果
     */
    private void applyFilter(double currentTime, VideoCompositorManager compositor) {
        // The snapshot is taken before the null check, so getCurrentIntensity changes even when no
        // compositor is passed.
        currentIntensity = getIntensity();
        Log.d(TAG, "✅ FILTER APPLIED: Applying custom shader filter with intensity " + currentIntensity + 
                " for track " + getTrackId() + " at time " + currentTime);
        
        if (compositor == null) {
            Log.w(TAG, "⚠️ FILTER WARNING: VideoCompositorManager is null, cannot apply filter");
            return;
        }

        try {
            // 使用自定义着色器
            if (customFragmentShader != null) {
                // The track id is the key given to the compositor, the same one clearFilters
                // receives; parameters are rebuilt on each call and include "time".
                boolean success = compositor.applyCustomShader(getTrackId(), customVertexShader, customFragmentShader, 
                                            currentIntensity, getCurrentParameters(currentTime));
                Log.d(TAG, "🎨 CUSTOM SHADER: Applied custom shader for track " + getTrackId() + 
                        ", success=" + success);
            } else {
                Log.w(TAG, "⚠️ CUSTOM SHADER WARNING: Fragment shader is null for track " + getTrackId());
            }

        } catch (Exception e) {
            // Compositor failures are logged and swallowed, so the caller's render loop keeps
            // running.
            Log.e(TAG, "❌ FILTER ERROR: Failed to apply filter for track " + getTrackId(), e);
        }
    }

    /**
     * 清除滤镜效果
     */
    private void clearFilterEffect(VideoCompositorManager compositor) {
        Log.d(TAG, "🧹 CLEARING FILTER: Removing filter effects for track " + getTrackId());
        
        if (compositor == null) {
            Log.w(TAG, "⚠️ CLEAR WARNING: VideoCompositorManager is null, cannot clear filter");
            return;
        }

        // Clearing is keyed by track id, matching the id used in applyCustomShader.
        try {
            // 清除main layer上的滤镜效果
            boolean success = compositor.clearFilters(getTrackId());
            Log.d(TAG, "🧹 CLEAR RESULT: Cleared filter from main layer, success=" + success);

        } catch (Exception e) {
            Log.e(TAG, "❌ CLEAR ERROR: Failed to clear filter for track " + getTrackId(), e);
        }
    }

    @Override
    public void dispose() {
        Log.d(TAG, "🗑️ DISPOSING filter track: " + getTrackId());
        
        if (isInitialized) {
            try {
                Log.d(TAG, "🧹 PRE-DISPOSE: Attempting to clear filter effects for track " + getTrackId());
            } catch (Exception e) {
                Log.w(TAG, "Failed to clear filter effects during dispose: " + getTrackId(), e);
            }
        }
        
        // Resetting the flag lets a later initialize run fully again and assign a fresh layer id.
        isInitialized = false;
        setLayerId(null);
        currentIntensity = 0.0f;
        
        Log.d(TAG, "✅ DISPOSED filter track: " + getTrackId());
    }

    /**
     * Linear interpolation; for example, start 0, end 8 and t 0.25 give 2.
     */
    private float lerp(float start, float end, float t) {
        return start + (end - start) * t;
    }

    @Override
    public FilterTrack copy(String newTrackId) {
        Intrinsics.checkNotNullParameter(newTrackId, "newTrackId");
        // The constructor installs the default intensity and an empty map, which the lines below
        // overwrite; isInitialized is not copied, so the copy must be initialized before it
        // renders.
        FilterTrack copy = new FilterTrack(newTrackId, this.filterType, getIndex(), getStartTime(), getDuration());
        copyBasicPropertiesTo(copy);
        copy._intensity = getIntensity();
        // The copy gets its own mutable map, so later setParameter calls on either track do not
        // affect the other.
        copy._parameters = MapsKt.toMutableMap(getParameters());
        copy.customVertexShader = this.customVertexShader;
        copy.customFragmentShader = this.customFragmentShader;
        return copy;
    }

    @Override
    public Map<String, Object> toMap() {
        // Shader sources and currentIntensity are not included, and "parameters" is this track's
        // own live map rather than a snapshot.
        return MapsKt.mapOf(
            TuplesKt.to("trackId", getTrackId()),
            TuplesKt.to("trackType", getTrackType().getTypeName()),
            TuplesKt.to("filterType", filterType.name()),
            TuplesKt.to("index", getIndex()),
            TuplesKt.to("startTime", getStartTime()),
            TuplesKt.to("duration", getDuration()),
            TuplesKt.to("intensity", getIntensity()),
            TuplesKt.to("parameters", getParameters()),
            TuplesKt.to("visible", getVisible())
        );
    }

    /**
     * 更新轨道状态
     * 这个方法只更新轨道的活跃状态，不直接操作VideoCompositorManager
     */
    @Override
    public void update(double currentTime, VideoCompositorManager compositor) {
        Log.d(TAG, "🔄 FILTER UPDATE: track=" + getTrackId() + ", currentTime=" + currentTime + 
                ", startTime=" + getStartTime() + ", endTime=" + getEndTime() + ", isInitialized=" + isInitialized);
                
        // Before initialization the active state is left unchanged.
        if (!isInitialized) {
            return;
        }

        // 只处理轨道状态更新
        boolean shouldBeActive = shouldBeActiveAtTime(currentTime);
        Log.d(TAG, "🕐 TIME CHECK: track=" + getTrackId() + ", shouldBeActive=" + shouldBeActive + 
                " (currentTime=" + currentTime + ", range=" + getStartTime() + "-" + getEndTime() + ")");
        
        // render later reads this state through isActive to choose between applying and clearing.
        setActive(shouldBeActive, currentTime);
        
        Log.d(TAG, "🎯 FILTER STATE UPDATED: track=" + getTrackId() + " will be handled by centralized filter manager");
    }
    
    /**
     * 仅更新轨道内部状态，不操作compositor
     */
    public final void updateInternalState(double currentTime) {
        Log.d(TAG, "🔄 INTERNAL UPDATE: track=" + getTrackId() + ", currentTime=" + currentTime);
        
        if (!isInitialized) {
            return;
        }

        // Uses the same window test as update, without touching the compositor.
        boolean shouldBeActive = shouldBeActiveAtTime(currentTime);
        Log.d(TAG, "🕐 INTERNAL TIME CHECK: track=" + getTrackId() + ", shouldBeActive=" + shouldBeActive);
        setActive(shouldBeActive, currentTime);
        // 不执行任何compositor操作
    }

    /**
     * 获取当前帧的参数副本，包含时间信息
     * @param currentTime 当前时间
     * @return 包含滤镜参数和时间的Map
     */
    public final Map<String, Float> getCurrentParameters(double currentTime) {
        // A fresh map on each call, so callers may modify the result without altering the stored
        // parameters.
        Map<String, Float> params = new java.util.LinkedHashMap<>();  // 保持顺序
        
        // 首先添加用户设置的参数
        params.putAll(getParameters());
        
        // 最后计算并添加时间参数
        // 注意：时间必须在最后添加，否则可能被用户参数覆盖
        // 计算相对于滤镜开始时间的相对时间
        float relativeTime = (float)(currentTime - getStartTime());
        // Putting "time" after putAll lets it override any user parameter with the same name.
        params.put("time", relativeTime);
        
        Log.d(TAG, "🕐 Filter track time params: currentTime=" + currentTime + 
              ", startTime=" + getStartTime() + ", relativeTime=" + relativeTime);
        
        return params;
    }
}
