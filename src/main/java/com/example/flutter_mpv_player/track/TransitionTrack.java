/*
 * Holds the state of a timed transition between two video layers or tracks: source and target
 * track ids, layer indices, a transition type, an intensity and an easing name, vertex and
 * fragment shader code, and two parameter maps meant for a shader. setCustomParameters sorts an
 * incoming mixed-type map into float shader parameters and custom string or boolean parameters,
 * while setDynamicProperties swaps per-frame float values in and keeps the static ones. update
 * marks the track active while the time lies inside its window, and getProgress maps that time to
 * a ratio from 0 to 1. Shader code sits in paired fields, and when read, the underscore field wins
 * over the custom one.
 */
package com.example.flutter_mpv_player.track;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import android.util.Log;

import com.example.flutter_mpv_player.compositor.VideoCompositorManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Transition Track - Transition effects between video layers
 */
public final class TransitionTrack extends BaseTrack {

    private static final String TAG = "TransitionTrack";
    /**
     * The companion holds no members of its own.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Fixed at construction: the four-argument constructor uses 0 and 1, and the five-argument
     * constructor takes the values from its caller.
     */
    private final int fromLayerIndex;
    private final int toLayerIndex;
    /**
     * Float values keyed by name, including array components expanded as key_i plus type flags;
     * insertion order is kept by LinkedHashMap.
     */
    private final Map<String, Float> _shaderParameters = new LinkedHashMap<>();
    /**
     * Non-float parameters: path or URL strings, booleans, non-numeric strings, and toString forms
     * of any other value type.
     */
    private final Map<String, Object> _customParameters = new LinkedHashMap<>();
    private String fromTrackId = "";
    private String toTrackId = "";
    private String transitionType = "custom";
    private float intensity = 1.0f;
    private String easingFunction = "linear";
    private String customFragmentShader = "";

    /**
     * The underscore shader fields are set only together with their custom counterparts by
     * setShaders, setVertexShader and setFragmentShader, and the getters read them first.
     */
    private String _vertexShader;
    private String _fragmentShader;
    private String customVertexShader;
    /**
     * Required by hasShaders; setCustomFragmentShader alone does not raise it, so callers using
     * that setter must also call setHasCustomShader(true).
     */
    private boolean hasCustomShader = false;
    private List<String> fromTrackFramePaths = CollectionsKt.emptyList();
    private List<String> toTrackFramePaths = CollectionsKt.emptyList();

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Uses layer 0 as the source and layer 1 as the target.
     */
    public TransitionTrack(String trackId, int index, double startTime, double duration) {
        super(trackId, TrackType.TRANSITION, index, startTime, duration);
        Intrinsics.checkNotNullParameter(trackId, "trackId");
        this.fromLayerIndex = 0;
        this.toLayerIndex = 1;
    }

    /**
     * Resets all four shader fields and the flag, so hasShaders returns false afterwards; shader
     * and custom parameter maps are kept.
     */
    public final void clearShaders() {
        try {
            _vertexShader = null;
            _fragmentShader = null;
            customVertexShader = null;
            customFragmentShader = "";
            hasCustomShader = false;
            Log.d(TAG, "Cleared shaders for transition " + getTrackId());
        } catch (Exception e) {
            Log.e(TAG, "Failed to clear shaders for transition " + getTrackId(), e);
        }
    }

    @Override
    public BaseTrack copy(String newTrackId) {
        Intrinsics.checkNotNullParameter(newTrackId, "newTrackId");
        // The copy starts with empty parameter maps and frame path lists, null underscore shader
        // fields, and layers 0 and 1. Because the getters fall back to the custom shader fields
        // copied below, getFragmentShader and getVertexShader on the copy still return the copied
        // code.
        TransitionTrack copy = new TransitionTrack(
                newTrackId,
                getIndex(),
                getStartTime(),
                getDuration()
        );
        copy.fromTrackId = this.fromTrackId;
        copy.toTrackId = this.toTrackId;
        copy.transitionType = this.transitionType;
        copy.intensity = this.intensity;
        copy.easingFunction = this.easingFunction;
        copy.customVertexShader = this.customVertexShader;
        copy.customFragmentShader = this.customFragmentShader;
        copy.hasCustomShader = this.hasCustomShader;
        return copy;
    }

    @Override
    public void dispose() {
        try {
            Log.d(TAG, "Disposing transition track " + getTrackId());
            customVertexShader = null;
            customFragmentShader = "";
            fromTrackId = "";
            toTrackId = "";
        } catch (Exception e) {
            Log.e(TAG, "Failed to dispose transition track " + getTrackId(), e);
        }
    }

    public final String getCustomFragmentShader() {
        return customFragmentShader;
    }

    public final Object getCustomParameter(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return _customParameters.get(key);
    }

    public final Map<String, Object> getCustomParameters() {
        // Returns a separate read-only snapshot, so later writes to the track do not show in it,
        // and writes to the snapshot do not reach the track.
        return MapsKt.toMap(_customParameters);
    }

    public final String getCustomVertexShader() {
        return customVertexShader;
    }

    public final String getEasingFunction() {
        return easingFunction;
    }

    public final String getFragmentShader() {
        // Falls back to customFragmentShader, which is never null, so this getter returns an empty
        // string when nothing was set rather than null.
        String current = _fragmentShader;
        return (current != null) ? current : customFragmentShader;
    }

    public final int getFromLayerIndex() {
        return fromLayerIndex;
    }

    public final String getFromTrackFramePathAt(int index) {
        // Indexes outside the list give null instead of an exception; with an empty list every
        // index gives null.
        if (index < 0 || index >= fromTrackFramePaths.size()) return null;
        return fromTrackFramePaths.get(index);
    }

    public final int getFromTrackFramePathsSize() {
        return fromTrackFramePaths.size();
    }

    public final String getFromTrackId() {
        return fromTrackId;
    }

    public final boolean getHasCustomShader() {
        return hasCustomShader;
    }

    public final float getIntensity() {
        return intensity;
    }

    /**
     * Returns 0.0 outside the window, and also at exactly the start time. At the end time the
     * ratio is 1.0. The computed ratio is passed through coerceIn with bounds 0 and 1 before
     * returning.
     */
    public final float getProgress(double time) {
        if (time < getStartTime() || time > getEndTime()) {
            return 0.0f;
        }
        // Example: start 2.0, duration 4.0, time 3.0 gives (3.0 - 2.0) / 4.0 = 0.25.
        float progress = (float) ((time - getStartTime()) / getDuration());
        return RangesKt.coerceIn(progress, 0.0f, 1.0f);
    }

    public final Float getShaderParameter(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return _shaderParameters.get(key);
    }

    public final Map<String, Float> getShaderParameters() {
        return MapsKt.toMap(_shaderParameters);
    }

    public final int getToLayerIndex() {
        return toLayerIndex;
    }

    public final String getToTrackFramePathAt(int index) {
        if (index < 0 || index >= toTrackFramePaths.size()) return null;
        return toTrackFramePaths.get(index);
    }

    public final int getToTrackFramePathsSize() {
        return toTrackFramePaths.size();
    }

    public final String getToTrackId() {
        return toTrackId;
    }

    public final String getTransitionType() {
        return transitionType;
    }

    public final String getVertexShader() {
        String current = _vertexShader;
        // Unlike the fragment getter, this can return null, because customVertexShader starts
        // unset and setCustomVertexShader accepts null.
        return (current != null) ? current : customVertexShader;
    }

    public final boolean hasFromTrackFramePaths() {
        return !fromTrackFramePaths.isEmpty();
    }

    public final boolean hasShaders() {
        // Non-empty shader code alone is not enough; the flag must be set too.
        if (!hasCustomShader) return false;
        boolean hasFragment = _fragmentShader != null && !_fragmentShader.isEmpty();
        boolean hasCustom = customFragmentShader.length() > 0;
        return hasFragment || hasCustom;
    }

    public final boolean hasToTrackFramePaths() {
        return !toTrackFramePaths.isEmpty();
    }

    @Override
    public boolean initialize(VideoCompositorManager compositorManager) {
        // Always reports success; the compositor manager is not used here.
        try {
            Log.d(TAG, "Transition track " + getTrackId() + " initialized");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize transition track " + getTrackId(), e);
            return false;
        }
    }

    public final boolean isActiveAtTime(double time) {
        // Both ends are inclusive, matching the window used by getProgress.
        return time >= getStartTime() && time <= getEndTime();
    }

    @Override
    public void render(double time, VideoCompositorManager compositorManager) {
        try {
            // Returns when update left the track inactive.
            if (!isActive()) {
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to render transition track " + getTrackId(), e);
        }
    }

    public final void setCustomFragmentShader(String customFragmentShader) {
        Intrinsics.checkNotNullParameter(customFragmentShader, "<set-?>");
        this.customFragmentShader = customFragmentShader;
    }

    public final void setCustomParameter(String key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        _customParameters.put(key, value);
        // Unlike setCustomParameters, this adds to the existing map without clearing it or sorting
        // the value by type.
        Log.d(TAG, "Set custom parameter " + key + " = " + value + " for transition " + getTrackId());
    }

    public final void setCustomParameters(Map<String, ? extends Object> params) {
        Intrinsics.checkNotNullParameter(params, "params");
        try {
            // Both maps are emptied first, so the call replaces every parameter. Keys set earlier
            // by setShaderParameter or setDynamicProperties are lost.
            _shaderParameters.clear();
            _customParameters.clear();
            for (Map.Entry<String, ? extends Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // The name test runs before any type test, so a key ending in Path or Url is
                // stored as its toString form even when the value is a number or a list. The match
                // is case-sensitive because ignoreCase is false.
                if (StringsKt.endsWith(key, "TexturePath", false) || StringsKt.endsWith(key, "Path", false) || StringsKt.endsWith(key, "Url", false)) {
                    _customParameters.put(key, value.toString());
                    Log.d(TAG, "Set custom string parameter " + key + " = " + value);
                } else if (value instanceof Boolean) {
                    _customParameters.put(key, value);
                    Log.d(TAG, "Set custom boolean parameter " + key + " = " + ((Boolean) value).booleanValue());
                } else if (value instanceof String) {
                    // A String that toFloatOrNull turns into a non-null Float becomes a shader
                    // float. Any other String stays a custom string.
                    Float floatValue = StringsKt.toFloatOrNull((String) value);
                    if (floatValue != null) {
                        _shaderParameters.put(key, floatValue);
                        Log.d(TAG, "Set shader float parameter " + key + " = " + floatValue);
                    } else {
                        _customParameters.put(key, value);
                        Log.d(TAG, "Set custom string parameter " + key + " = " + value);
                    }
                } else if (value instanceof List) {
                    // A list is first classed as integer or float as a whole, then each element is
                    // stored under key_index. Example: key "weights" with [1, 2.5] is classed
                    // float and yields weights_0 = 1.0, weights_0_type = 0.0, weights_1 = 2.5,
                    // weights_1_type = 0.0, and weights_array_type = 0.0.
                    int count = ((List<?>) value).size();
                    boolean isAllIntegers = true;
                    for (Object element : (List) value) {
                        // Whole-number types keep the integer class; a Double or Float counts only
                        // if casting to int leaves it unchanged, so 3.0 passes and 3.5 does not.
                        if (element instanceof Integer || element instanceof Long || element instanceof Short || element instanceof Byte) {
                            // OK
                        } else if (element instanceof Double) {
                            double d = (Double) element;
                            if (d != (int) d) {
                                isAllIntegers = false;
                                break;
                            }
                        } else if (element instanceof Float) {
                            double f = ((Float) element).floatValue();
                            if (f != (int) f) {
                                isAllIntegers = false;
                                break;
                            }
                        } else if (element instanceof String) {
                            // A string element counts as an integer only when it parses to a whole
                            // number; a string that fails to parse makes the whole list float.
                            try {
                                float f = Float.parseFloat((String) element);
                                if (f != (int) f) {
                                    isAllIntegers = false;
                                    break;
                                }
                            } catch (Exception e) {
                                isAllIntegers = false;
                                break;
                            }
                        } else {
                            // Any other element type, such as a Boolean or a nested list, makes
                            // the whole list float.
                            isAllIntegers = false;
                            break;
                        }
                    }
                    Log.d(TAG, "Array parameter " + key + " detected as: " + (isAllIntegers ? "INTEGER" : "FLOAT") + " array");
                    for (int i = 0; i < count; i++) {
                        Object element = ((List) value).get(i);
                        String arrayKey = key + "_" + i;
                        // Elements that are neither numbers nor parsable strings are stored as
                        // 0.0.
                        float numValue = 0.0f;
                        if (element instanceof Number) {
                            numValue = ((Number) element).floatValue();
                        } else if (element instanceof String) {
                            try {
                                numValue = Float.parseFloat((String) element);
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                        _shaderParameters.put(arrayKey, numValue);
                        String typeKey = arrayKey + "_type";
                        // Each component carries its own type flag, 1.0 for integer and 0.0 for
                        // float; all components of one list share the same flag.
                        _shaderParameters.put(typeKey, isAllIntegers ? 1.0f : 0.0f);
                        Log.d(TAG, "Set shader array component " + arrayKey + " = " + numValue + " (" + (isAllIntegers ? "int" : "float") + " type)");
                    }
                    String arrayTypeKey = key + "_array_type";
                    _shaderParameters.put(arrayTypeKey, isAllIntegers ? 1.0f : 0.0f);
                    Log.d(TAG, "Processed " + (isAllIntegers ? "INTEGER" : "FLOAT") + " array parameter " + key + " with " + count + " components");
                } else if (value instanceof Number) {
                    float floatVal = ((Number) value).floatValue();
                    _shaderParameters.put(key, floatVal);
                    Log.d(TAG, "Set shader float parameter " + key + " = " + floatVal);
                } else {
                    // Values of any other type, such as maps, are kept only as their text.
                    _customParameters.put(key, value.toString());
                    Log.d(TAG, "Set custom parameter (other type) " + key + " = " + value);
                }
            }
            Log.d(TAG, "Updated parameters for transition " + getTrackId() + " - Float: " + _shaderParameters + ", Custom: " + _customParameters);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set custom parameters for transition " + getTrackId(), e);
        }
    }

    /**
     * Writes only the custom field and skips the null check, so getVertexShader returns this value
     * only while _vertexShader is null.
     */
    public final void setCustomVertexShader(String customVertexShader) {
        this.customVertexShader = customVertexShader;
    }

    /**
     * Keeps every current shader parameter except the per-frame ones: keys matched by startsWith
     * against "from" or "to", plus exactly "ratio", "_fromR", "_toR" and "fitMode". It then lays
     * properties on top. Because properties are added last, an incoming key replaces a preserved
     * one of the same name. Custom parameters are left untouched.
     */
    public final void setDynamicProperties(Map<String, Float> properties) {
        Intrinsics.checkNotNullParameter(properties, "properties");
        try {
            // Example: with ratio = 0.4, fromR = 1.0 and blur = 2.0 stored, and properties {ratio
            // = 0.6}, the result is blur = 2.0 and ratio = 0.6.
            Map<String, Float> preservedStaticParams = new LinkedHashMap<>();
            for (Map.Entry<String, Float> entry : _shaderParameters.entrySet()) {
                String key = entry.getKey();
                if (!StringsKt.startsWith(key, "from", false) && !StringsKt.startsWith(key, "to", false) && !Intrinsics.areEqual(key, "ratio") && !Intrinsics.areEqual(key, "_fromR") && !Intrinsics.areEqual(key, "_toR") && !Intrinsics.areEqual(key, "fitMode")) {
                    preservedStaticParams.put(entry.getKey(), entry.getValue());
                }
            }
            // Rebuilding from the filtered copy drops per-frame keys that are missing from the new
            // properties, so stale values from the previous frame do not linger.
            _shaderParameters.clear();
            _shaderParameters.putAll(preservedStaticParams);
            _shaderParameters.putAll(properties);
            Log.d(TAG, "\uD83D\uDD04 Updated dynamic properties for transition " + getTrackId() + ": " + properties.size() + " properties");
            Log.v(TAG, "   Dynamic properties: " + properties);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set dynamic properties for transition " + getTrackId(), e);
        }
    }

    /**
     * Writes the same field as setEasingFunction; the name is stored without checking it against
     * known easings.
     */
    public final void setEasing(String easing) {
        Intrinsics.checkNotNullParameter(easing, "easing");
        this.easingFunction = easing;
    }

    public final void setEasingFunction(String easingFunction) {
        Intrinsics.checkNotNullParameter(easingFunction, "<set-?>");
        this.easingFunction = easingFunction;
    }

    public final void setFragmentShader(String shaderCode) {
        Intrinsics.checkNotNullParameter(shaderCode, "shaderCode");
        try {
            _fragmentShader = shaderCode;
            // Writes both fields so the getter and hasShaders see the new code.
            customFragmentShader = shaderCode;
            hasCustomShader = true;
            Log.d(TAG, "Updated fragment shader for transition " + getTrackId());
        } catch (Exception e) {
            Log.e(TAG, "Failed to set fragment shader for transition " + getTrackId(), e);
        }
    }

    public final void setFromTrackFramePaths(List<String> paths) {
        Intrinsics.checkNotNullParameter(paths, "paths");
        // Keeps the caller's list reference, so later changes to that list show through the index
        // getters.
        this.fromTrackFramePaths = paths;
        Log.d(TAG, "Set from track frame paths for transition " + getTrackId() + ": " + fromTrackFramePaths.size() + " frames");
    }

    public final void setFromTrackId(String fromTrackId) {
        Intrinsics.checkNotNullParameter(fromTrackId, "<set-?>");
        this.fromTrackId = fromTrackId;
    }

    public final void setHasCustomShader(boolean hasCustomShader) {
        this.hasCustomShader = hasCustomShader;
    }

    /**
     * Stores the value as given. setTransitionIntensity and setTransitionTypeAndIntensity pass the
     * value through coerceIn with bounds 0 and 1 first.
     */
    public final void setIntensity(float intensity) {
        // Values outside 0 to 1 are kept as given.
        this.intensity = intensity;
    }

    public final void setShaderParameter(String key, float value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Adds or replaces one key without touching the others; a later setCustomParameters call
        // clears it.
        _shaderParameters.put(key, value);
        Log.d(TAG, "Set shader parameter " + key + " = " + value + " for transition " + getTrackId());
    }

    public final void setShaders(String vertexShader, String fragmentShader) {
        Intrinsics.checkNotNullParameter(fragmentShader, "fragmentShader");
        try {
            // A null vertex shader leaves the existing vertex code in place, so only the fragment
            // shader changes.
            if (vertexShader != null) {
                _vertexShader = vertexShader;
                customVertexShader = vertexShader;
            }
            _fragmentShader = fragmentShader;
            customFragmentShader = fragmentShader;
            // Raised even when the fragment code is empty, in which case hasShaders still returns
            // false.
            hasCustomShader = true;
            Log.d(TAG, "Updated shaders for transition " + getTrackId());
        } catch (Exception e) {
            Log.e(TAG, "Failed to set shaders for transition " + getTrackId(), e);
        }
    }

    public final void setToTrackFramePaths(List<String> paths) {
        Intrinsics.checkNotNullParameter(paths, "paths");
        this.toTrackFramePaths = paths;
        Log.d(TAG, "Set to track frame paths for transition " + getTrackId() + ": " + toTrackFramePaths.size() + " frames");
    }

    public final void setToTrackId(String toTrackId) {
        Intrinsics.checkNotNullParameter(toTrackId, "<set-?>");
        this.toTrackId = toTrackId;
    }

    public final void setTransitionIntensity(float value) {
        // Example: 1.5 is stored as 1.0 and -0.2 as 0.0.
        intensity = RangesKt.coerceIn(value, 0.0f, 1.0f);
    }

    public final void setTransitionTracks(String fromId, String toId) {
        Intrinsics.checkNotNullParameter(fromId, "fromId");
        Intrinsics.checkNotNullParameter(toId, "toId");
        this.fromTrackId = fromId;
        this.toTrackId = toId;
    }

    public final void setTransitionType(String transitionType) {
        Intrinsics.checkNotNullParameter(transitionType, "<set-?>");
        this.transitionType = transitionType;
    }

    public final void setTransitionTypeAndIntensity(String type, float value) {
        Intrinsics.checkNotNullParameter(type, "type");
        transitionType = type;
        // Clamped the same way as setTransitionIntensity, unlike setIntensity.
        intensity = RangesKt.coerceIn(value, 0.0f, 1.0f);
    }

    public final void setVertexShader(String shaderCode) {
        Intrinsics.checkNotNullParameter(shaderCode, "shaderCode");
        try {
            _vertexShader = shaderCode;
            customVertexShader = shaderCode;
            hasCustomShader = true;
            Log.d(TAG, "Updated vertex shader for transition " + getTrackId());
        } catch (Exception e) {
            Log.e(TAG, "Failed to set vertex shader for transition " + getTrackId(), e);
        }
    }

    @Override
    public Map<String, Object> toMap() {
        // Covers identity, timing and transition settings plus the active flag; shader code, both
        // parameter maps and the frame paths are not included.
        return MapsKt.mapOf(
                TuplesKt.to("trackId", getTrackId()),
                TuplesKt.to("trackType", getTrackType().getTypeName()),
                TuplesKt.to("index", getIndex()),
                TuplesKt.to("startTime", getStartTime()),
                TuplesKt.to("duration", getDuration()),
                TuplesKt.to("fromTrackId", fromTrackId),
                TuplesKt.to("toTrackId", toTrackId),
                TuplesKt.to("transitionType", transitionType),
                TuplesKt.to("intensity", Float.valueOf(intensity)),
                TuplesKt.to("easingFunction", easingFunction),
                TuplesKt.to("hasCustomShader", Boolean.valueOf(hasCustomShader)),
                TuplesKt.to("isActive", Boolean.valueOf(isActive()))
        );
    }

    @Override
    public String toString() {
        return "TransitionTrack(id=" + getTrackId() + ", type=" + transitionType + ", from=" + fromTrackId + ", to=" + toTrackId + ", intensity=" + intensity + ")";
    }

    @Override
    public void update(double time, VideoCompositorManager compositorManager) {
        try {
            // Sets the flag in both directions, so the track turns inactive again once the time
            // leaves its window.
            boolean shouldBeActive = isActiveAtTime(time);
            setActive(shouldBeActive);
        } catch (Exception e) {
            Log.e(TAG, "Failed to update transition track " + getTrackId(), e);
        }
    }

    public TransitionTrack(String trackId, double startTime, double duration, int fromLayerIndex, int toLayerIndex) {
        // Always uses index 0 and takes the layer indices from its caller instead.
        super(trackId, TrackType.TRANSITION, 0, startTime, duration);
        Intrinsics.checkNotNullParameter(trackId, "trackId");
        this.fromLayerIndex = fromLayerIndex;
        this.toLayerIndex = toLayerIndex;
    }

    // Default-argument constructor: bits in mask select which arguments fall back to defaults
    public TransitionTrack(String trackId, int index, double startTime, double duration, int mask, DefaultConstructorMarker marker) {
        // Bit 4 makes the start time 0.0 and bit 8 makes the duration 1.0; for example mask 12
        // gives start 0.0 and duration 1.0. The index is always used as passed.
        this(trackId, index, (mask & 4) != 0 ? 0.0d : startTime, (mask & 8) != 0 ? 1.0d : duration);
    }

    // Default-argument constructor: bits in mask select which arguments fall back to defaults
    public TransitionTrack(String trackId, double startTime, double duration, int fromLayerIndex, int toLayerIndex, int mask, DefaultConstructorMarker marker) {
        // Bit 2 makes the start 0.0, bit 4 the duration 1.0, bit 8 the source layer 0 and bit 16
        // the target layer 1; for example mask 24 keeps the given times and uses layers 0 and 1.
        this(trackId, (mask & 2) != 0 ? 0.0d : startTime, (mask & 4) != 0 ? 1.0d : duration, (mask & 8) != 0 ? 0 : fromLayerIndex, (mask & 16) != 0 ? 1 : toLayerIndex);
    }
}
