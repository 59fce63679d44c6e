package com.example.flutter_mpv_player.compositor.utils

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Utility class for frame refresh operations
 */
object FrameRefreshUtils {
    
    private const val TAG = "FrameRefreshUtils"
    
    /**
     * Trigger immediate frame refresh after layer changes,
     * followed by two delayed refreshes for overlay cleanup
     */
    fun triggerFrameRefresh(requestFrame: (() -> Unit)?) {
        // Only the immediate call is guarded here; the delayed calls are caught inside their own
        // posted runnables.
        try {
            // Trigger immediate frame refresh
            requestFrame?.invoke()
            Log.d(TAG, "Triggered immediate frame refresh after layer change")
            
            // Schedule delayed frame refreshes to ensure cleanup
            scheduleDelayedRefresh(requestFrame, 30, "second")
            // Delays count from now, not from the previous refresh, so the third call fires about
            // 50 ms after the second.
            scheduleDelayedRefresh(requestFrame, 80, "third")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to trigger frame refresh", e)
        }
    }
    
    /**
     * Helper method to schedule delayed frame refresh
     */
    private fun scheduleDelayedRefresh(requestFrame: (() -> Unit)?, delayMs: Long, label: String) {
        // Each call makes a new main-looper Handler, so delayed refreshes run on the main thread
        // whatever thread scheduled them.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            try {
                requestFrame?.invoke()
                Log.d(TAG, "Triggered $label frame refresh for overlay cleanup")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to trigger $label frame refresh", e)
            }
        }, delayMs)
    }
    
    /**
     * Wrap a frame refresh callback so that exceptions are logged instead of thrown
     * Returns null if no callback is given
     */
    fun createSafeRefreshCallback(requestFrame: (() -> Unit)?): (() -> Unit)? {
        // A null callback gives null rather than a no-op, so callers can keep using safe calls on
        // the result.
        return requestFrame?.let { callback ->
            {
                try {
                    callback.invoke()
                } catch (e: Exception) {
                    Log.w(TAG, "Error in frame refresh callback", e)
                }
            }
        }
    }
    
    /**
     * Trigger frame refresh on main thread
     * Runs directly if already on the main thread, otherwise posts to it
     */
    fun ensureMainThreadRefresh(requestFrame: (() -> Unit)?) {
        // Comparing loopers avoids a post when already on the main thread, so the refresh runs
        // before this function returns.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            // Already on main thread
            try {
                requestFrame?.invoke()
                Log.d(TAG, "Triggered frame refresh on main thread")
            } catch (e: Exception) {
                Log.w(TAG, "Error in main thread frame refresh", e)
            }
        } else {
            // Post to main thread
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                try {
                    requestFrame?.invoke()
                    Log.d(TAG, "Triggered frame refresh via main thread post")
                } catch (e: Exception) {
                    Log.w(TAG, "Error in posted frame refresh", e)
                }
            }
        }
    }
    
    /**
     * Trigger frame refresh multiple times with delays
     */
    fun triggerMultipleRefresh(requestFrame: (() -> Unit)?, count: Int = 3, delayMs: Long = 30) {
        try {
            // Immediate refresh
            requestFrame?.invoke()
            Log.d(TAG, "Triggered immediate frame refresh (1/$count)")
            
            // Schedule additional refreshes
            for (i in 2..count) {
                // The delay grows with i, so with the defaults the calls land at 0, 30 and 60 ms,
                // each timed from now.
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    try {
                        requestFrame?.invoke()
                        Log.d(TAG, "Triggered delayed frame refresh ($i/$count)")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to trigger delayed frame refresh ($i/$count)", e)
                    }
                }, (i - 1) * delayMs)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to trigger multiple frame refresh", e)
        }
    }
    
    /**
     * Trigger frame refresh with conditional execution
     * Only refresh if the condition is met
     */
    fun triggerConditionalRefresh(
        requestFrame: (() -> Unit)?, 
        condition: () -> Boolean,
        reason: String = "conditional refresh"
    ) {
        try {
            // The condition is checked once, now; an exception it throws is logged and no refresh
            // is made.
            if (condition()) {
                requestFrame?.invoke()
                Log.d(TAG, "Triggered $reason (condition met)")
            } else {
                Log.d(TAG, "Skipped $reason (condition not met)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error in conditional frame refresh", e)
        }
    }
    
    /**
     * Trigger frame refresh with delay
     */
    fun triggerDelayedRefresh(requestFrame: (() -> Unit)?, delayMs: Long, reason: String = "delayed refresh") {
        // Nothing runs immediately, and the callback is invoked on the main thread even if this is
        // called elsewhere.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            try {
                requestFrame?.invoke()
                Log.d(TAG, "Triggered $reason after ${delayMs}ms")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to trigger $reason", e)
            }
        }, delayMs)
    }
}
