package com.example.flutter_mpv_player.compositor.utils

/**
 * Utility class for layer state checks
 */
object LayerStateUtils {

    /**
     * Clamp alpha to 0..1, as BaseTrack.alpha's setter does
     */
    fun clampAlpha(alpha: Float): Float = alpha.coerceIn(0.0f, 1.0f)

    /**
     * A position is valid when every value is finite and the size is positive
     */
    fun isValidPosition(x: Float, y: Float, width: Float, height: Float): Boolean {
        // isFinite rejects NaN and both infinities. A size of 0 or less is invalid, while negative
        // x or y is allowed.
        return x.isFinite() && y.isFinite() && width.isFinite() && height.isFinite() &&
            width > 0f && height > 0f
    }
}
