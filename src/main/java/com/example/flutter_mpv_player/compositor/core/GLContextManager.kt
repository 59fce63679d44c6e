/*
 * Creates and owns one OpenGL ES 2 context on the default EGL display and draws into Android
 * Surfaces through the EGL10 API. initialize builds the display, config, context and first window
 * surface in that order and makes them current; later calls act on whatever EGLSurface the
 * eglSurface field holds at that moment. Window surfaces for other Surfaces are created with the
 * same config, so the one context can draw into them. pushSurface and popSurface switch drawing to
 * such a surface and back, using a stack of earlier draw surfaces. A presentation time stored
 * beforehand is attached through the Android EGL extension just before the next swap, and cleanup,
 * reached from dispose or a failed initialize, releases everything.
 */
package com.example.flutter_mpv_player.compositor.core

import android.opengl.EGL14
import android.opengl.EGLExt
import android.util.Log
import android.view.Surface
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

class GLContextManager {
    
    companion object {
        private const val TAG = "GLContextManager"
    }
    
    // EGL resources
    private var eglDisplay: EGLDisplay? = null
    /**
     * Created once by initialize and bound again, unchanged, on every make-current call, including
     * those after a push or pop.
     */
    private var eglContext: EGLContext? = null
    /**
     * The current draw and read target. It starts as the window surface from initialize and is
     * replaced by pushSurface and popSurface, so makeCurrent and the swap methods follow whichever
     * surface was switched to last.
     */
    private var eglSurface: EGLSurface? = null
    /**
     * Kept so that createWindowSurfaceFor builds extra surfaces with the same config as the
     * context, which EGL needs before it can make them current together.
     */
    private var eglConfig: EGLConfig? = null
    
    // Current surface for rendering
    private var surface: Surface? = null
    
    // Pending presentation time to attach before next swap
    private var pendingPresentationTimeNs: Long = -1L
    
    // Multi-surface management
    private val extraSurfaces = mutableMapOf<Surface, EGLSurface>()
    /**
     * Holds the draw surfaces that pushSurface replaced, with the most recent at the end, so
     * popSurface restores them in reverse order.
     */
    private val surfaceStack = ArrayDeque<EGLSurface>()
    
    // Track initialization state
    var isInitialized = false
        private set
    
    /**
     * Returns true straight away when already initialized. Any failed step throws, and the catch
     * runs cleanup and returns false, so a partial setup is torn down rather than kept.
     */
    fun initialize(outputSurface: Surface, width: Int, height: Int): Boolean {
        if (isInitialized) {
            return true
        }
        
        try {
            this.surface = outputSurface
            
            // Get EGL interface
            val egl: EGL10 = EGLContext.getEGL() as EGL10
            
            // Get display
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
            
            // Initialize display
            val version = IntArray(2)
            // The version array receives the major and minor EGL version. It is not read
            // afterwards.
            if (!egl.eglInitialize(eglDisplay, version)) {
                throw RuntimeException("Failed to initialize EGL display")
            }
            
            // Choose config
            val configAttributes = intArrayOf(
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
            )
            
            // Only one matching config is asked for, and the first match is taken.
            val configs: Array<EGLConfig?> = arrayOfNulls(1)
            val numConfigs = IntArray(1)
            // The call can succeed yet match nothing, so a zero count is treated as a failure too.
            if (!egl.eglChooseConfig(eglDisplay, configAttributes, configs, 1, numConfigs) || numConfigs[0] == 0) {
                throw RuntimeException("Failed to choose EGL config")
            }
            
            this.eglConfig = configs[0]
            
            // Create context
            val contextAttributes = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
            )
            
            // EGL_NO_CONTEXT as the share context means no objects are shared. Client version 2
            // agrees with the ES2 renderable bit asked for in the config.
            eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttributes)
            if (eglContext == EGL10.EGL_NO_CONTEXT) {
                throw RuntimeException("Failed to create EGL context")
            }
            
            // Create window surface
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, outputSurface, null)
            // The same surface is used as draw and read target when the context is made current
            // below.
            if (eglSurface == EGL10.EGL_NO_SURFACE) {
                throw RuntimeException("Failed to create EGL surface")
            }
            
            // Make context current
            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw RuntimeException("Failed to make EGL context current, error: ${egl.eglGetError()}")
            }
            
            // Set only after every step has succeeded, because the other public methods check this
            // flag before touching EGL.
            isInitialized = true
            Log.d(TAG, "OpenGL ES context initialized successfully")
            return true
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize OpenGL ES context", e)
            cleanup()
            return false
        }
    }
    
    /**
     * Binds the context to the current eglSurface, which may be a pushed surface rather than the
     * first window surface.
     */
    fun makeCurrent(): Boolean {
        if (!isInitialized || eglContext == null) {
            return false
        }
        
        return try {
            val egl: EGL10 = EGLContext.getEGL() as EGL10
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to make EGL context current", e)
            false
        }
    }
    
    /**
     * Swaps the current eglSurface. Any pending presentation time is used up first, so it applies
     * to this swap only.
     */
    fun swapBuffers(): Boolean {
        if (!isInitialized || eglSurface == null) {
            return false
        }
        
        return try {
            // If pending presentation time set, attempt to apply it via EGL ext
            applyPendingPresentationTimeIfNeeded()
            val egl: EGL10 = EGLContext.getEGL() as EGL10
            egl.eglSwapBuffers(eglDisplay, eglSurface)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to swap buffers", e)
            false
        }
    }

    /**
     * Does the same work as swapBuffers, with a different log message on failure.
     */
    fun swapCurrentBuffers(): Boolean {
        if (!isInitialized || eglSurface == null) {
            return false
        }

        return try {
            // Apply any pending presentation time before swapping
            applyPendingPresentationTimeIfNeeded()
            val egl: EGL10 = EGLContext.getEGL() as EGL10
            egl.eglSwapBuffers(eglDisplay, eglSurface)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to swap current buffers", e)
            false
        }
    }

    /**
     * Set presentation time (ns). Will be applied before next swapBuffers().
     */
    fun setPresentationTimeNs(pendingPresentationTimeNs: Long) {
        this.pendingPresentationTimeNs = pendingPresentationTimeNs
    }

    /**
     * Values of zero or below mean that no time is pending. The display and draw surface are read
     * from the current EGL14 state rather than the fields, so the context must be current on the
     * surface being swapped.
     */
    private fun applyPendingPresentationTimeIfNeeded() {
        if (pendingPresentationTimeNs <= 0) return
        try {
            val dpy = android.opengl.EGL14.eglGetCurrentDisplay()
            val surf = android.opengl.EGL14.eglGetCurrentSurface(android.opengl.EGL14.EGL_DRAW)
            if (dpy == android.opengl.EGL14.EGL_NO_DISPLAY || surf == android.opengl.EGL14.EGL_NO_SURFACE) {
                Log.w(TAG, "No current EGL display/surface for setting presentation time")
                return
            }
            try {
                // Errors are caught and logged so that a missing extension does not stop the swap
                // that follows.
                android.opengl.EGLExt.eglPresentationTimeANDROID(dpy, surf, pendingPresentationTimeNs)
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to set presentation time via EGLExt: ${t.message}")
            }
        } finally {
            // Reset in finally, so a time is used for one attempt only. For example, setting
            // 16666667 and swapping applies it; a second swap with no new set skips it, even if
            // the first attempt found no current surface.
            pendingPresentationTimeNs = -1L
        }
    }
    
    /**
     * Only unbinds the context from the thread. All EGL objects stay alive, and makeCurrent can
     * bind them again.
     */
    fun releaseCurrentContext(): Boolean {
        if (!isInitialized) {
            return false
        }
        
        return try {
            val egl: EGL10 = EGLContext.getEGL() as EGL10
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to release EGL context", e)
            false
        }
    }

    /**
     * Create an EGL window surface bound to the provided Surface and return the EGLSurface.
     * Used to target a different output surface lazily.
     */
    fun createWindowSurfaceFor(outputSurface: Surface): EGLSurface? {
        if (!isInitialized) return null
        return try {
            val egl: EGL10 = EGLContext.getEGL() as EGL10
            // Uses the saved display and config. The new surface is remembered in extraSurfaces,
            // keyed by its Surface, so that cleanup can destroy it.
            val created = egl.eglCreateWindowSurface(eglDisplay, eglConfig, outputSurface, null)
            if (created == EGL10.EGL_NO_SURFACE) {
                Log.e(TAG, "Failed to create additional EGL window surface")
                null
            } else {
                extraSurfaces[outputSurface] = created
                created
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error creating window surface for output", e)
            null
        }
    }

    /**
     * Push the current rendering EGLSurface onto the stack and make the provided targetSurface
     * current for the EGLContext. Returns true on success. Expects `targetSurface` to be a
     * previously created EGLSurface bound to an android.view.Surface.
     */
    fun pushSurface(targetSurface: EGLSurface): Boolean {
        // Each push should be matched by a popSurface to get the previous target back.
        if (!isInitialized) return false
        return try {
            val egl: EGL10 = EGLContext.getEGL() as EGL10
            // push current draw surface
            eglSurface?.let { surfaceStack.addLast(it) }
            // switch to target surface
            eglSurface = targetSurface
            // The stack and field are already updated when this runs, so a false result still
            // leaves the target recorded as current.
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to push and make current on target surface", e)
            false
        }
    }

    /**
     * Pop the last pushed EGLSurface and make it current.
     */
    fun popSurface(): Boolean {
        if (!isInitialized) return false
        return try {
            val egl: EGL10 = EGLContext.getEGL() as EGL10
            // With an empty stack nothing changes and true is returned.
            val last: EGLSurface? = if (surfaceStack.isNotEmpty()) surfaceStack.removeLast() else null
            if (last != null) {
                eglSurface = last
                return egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to pop surface", e)
            false
        }
    }
    
    private fun cleanup() {
        try {
            if (eglContext != null) {
                val egl: EGL10 = EGLContext.getEGL() as EGL10
                // The context is unbound before anything it uses is destroyed.
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
                // Destroy any extra window surfaces we created
                try {
                    for (xs in extraSurfaces.values) {
                        egl.eglDestroySurface(eglDisplay, xs)
                    }
                } catch (e: Exception) {
                    // ignore
                }
                extraSurfaces.clear()
                // After a push the original window surface is the bottom of the stack; it is the
                // one destroyed below, as the pushed ones were destroyed above.
                surfaceStack.firstOrNull()?.let { eglSurface = it }
                surfaceStack.clear()
                // Destroy order is surface, then context, then the display is terminated last.
                eglSurface?.let { egl.eglDestroySurface(eglDisplay, it) }
                eglSurface = null
                eglContext?.let { egl.eglDestroyContext(eglDisplay, it) }
                eglContext = null
                eglDisplay?.let { egl.eglTerminate(it) }
                eglDisplay = null
            }
            
            // Cleared whether or not a context existed, so a later initialize builds everything
            // again.
            isInitialized = false
            Log.d(TAG, "OpenGL ES context cleaned up")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up OpenGL ES context", e)
        }
    }
    
    /**
     * Runs the same teardown as a failed initialize.
     */
    fun dispose() {
        cleanup()
    }
    
}
