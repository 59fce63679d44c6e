// Stand-in for android-all's EGL10 implementation (com.google.android.gles_jni.EGLImpl), whose
// native static initialiser needs libEGL. Here EGL is bookkeeping for the GPU stand-in (GLES20
// calls are no-ops under Robolectric): one display, one RGBA8888 ES2 config, contexts and window
// surfaces as plain handles, the current context and surfaces per thread, and EGL errors. Each
// window surface keeps the window object it was created for; every successful eglSwapBuffers hands
// that window to the Consumer stored in the system property "flutter_mpv_player.eglSwapListener",
// if any (see the MediaCodec shadow, which reads frames from it).
package com.google.android.gles_jni;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Keeps EGL state in plain Java objects instead of calling a driver. Synchronized methods guard
 * the shared init count, context set and surface-to-window map. Each thread's current context,
 * surfaces and last error live in a ThreadLocal. A failure records its error for eglGetError and
 * returns false or the EGL_NO_* handle.
 */
public class EGLImpl implements EGL10 {
    public static final String SWAP_LISTENER_PROPERTY = "flutter_mpv_player.eglSwapListener";

    private final EGLDisplay display = new EGLDisplayImpl(1);
    private final EGLConfig config = new EGLConfigImpl(1);
    // Initialize and terminate are counted, so one user's eglTerminate leaves another's display up.
    private int initCount;
    private long nextHandle = 1;
    private final Set<EGLContext> contexts = new HashSet<>();
    private final Map<EGLSurface, Object> windows = new HashMap<>();

    private static final class Current {
        EGLContext context = EGL_NO_CONTEXT;
        EGLSurface draw = EGL_NO_SURFACE;
        EGLSurface read = EGL_NO_SURFACE;
        int error = EGL_SUCCESS;
    }

    private final ThreadLocal<Current> current = ThreadLocal.withInitial(Current::new);

    private boolean fail(int error) {
        current.get().error = error;
        return false;
    }

    private boolean checkDisplay(EGLDisplay dpy) {
        if (!display.equals(dpy)) return fail(EGL_BAD_DISPLAY);
        if (initCount == 0) return fail(EGL_NOT_INITIALIZED);
        return true;
    }

    @Override
    public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return display;
    }

    @Override
    public synchronized boolean eglInitialize(EGLDisplay dpy, int[] majorMinor) {
        if (!display.equals(dpy)) return fail(EGL_BAD_DISPLAY);
        initCount++;
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Override
    public synchronized boolean eglTerminate(EGLDisplay dpy) {
        if (!display.equals(dpy)) return fail(EGL_BAD_DISPLAY);
        // EGL does not count: a repeated eglInitialize only reports the version, and one
        // eglTerminate ends the display.
        if (initCount > 0 && --initCount == 0) {
            contexts.clear();
            windows.clear();
        }
        return true;
    }

    @Override
    public synchronized boolean eglChooseConfig(EGLDisplay dpy, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (!checkDisplay(dpy)) return false;
        if (numConfig == null || numConfig.length < 1) return fail(EGL_BAD_PARAMETER);
        // The one config is 8 bits per channel, no depth or stencil, and renders ES 1 and 2, so it
        // matches the attributes the project asks for.
        if (configs != null && configSize > 0) {
            // attribList is never read, so any request gets this config, where EGL returns only
            // configs that match the attributes.
            configs[0] = config;
        }
        numConfig[0] = 1;
        return true;
    }

    @Override
    public synchronized EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig cfg, EGLContext shareContext, int[] attribList) {
        if (!checkDisplay(dpy)) return EGL_NO_CONTEXT;
        if (!config.equals(cfg)) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        // shareContext and attribList are ignored, unlike EGL, so no objects are shared and no
        // client version is checked.
        EGLContext context = new EGLContextImpl(nextHandle++);
        contexts.add(context);
        return context;
    }

    @Override
    public synchronized boolean eglDestroyContext(EGLDisplay dpy, EGLContext context) {
        if (!checkDisplay(dpy)) return false;
        // The context goes at once even if a thread still has it current, and that thread's
        // Current keeps the handle. EGL instead defers destroying a current context until it is
        // released.
        if (!contexts.remove(context)) return fail(EGL_BAD_CONTEXT);
        return true;
    }

    @Override
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig cfg, Object nativeWindow, int[] attribList) {
        if (!checkDisplay(dpy)) return EGL_NO_SURFACE;
        if (!config.equals(cfg)) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_SURFACE;
        }
        // Any non-null object is taken as a window, whereas Android's EGLImpl throws unless it is
        // given a Surface, SurfaceView, SurfaceHolder or SurfaceTexture.
        if (nativeWindow == null) {
            fail(EGL_BAD_NATIVE_WINDOW);
            return EGL_NO_SURFACE;
        }
        EGLSurface surface = new EGLSurfaceImpl(nextHandle++);
        windows.put(surface, nativeWindow);
        return surface;
    }

    @Override
    public synchronized boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        if (!checkDisplay(dpy)) return false;
        if (windows.remove(surface) == null) return fail(EGL_BAD_SURFACE);
        return true;
    }

    @Override
    public synchronized boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (!checkDisplay(dpy)) return false;
        Current cur = current.get();
        if (EGL_NO_CONTEXT.equals(context)) {
            // Releasing the context needs no surfaces either.
            if (!EGL_NO_SURFACE.equals(draw) || !EGL_NO_SURFACE.equals(read)) return fail(EGL_BAD_MATCH);
            cur.context = EGL_NO_CONTEXT;
            cur.draw = EGL_NO_SURFACE;
            cur.read = EGL_NO_SURFACE;
            return true;
        }
        // There is no check for a context or surface current on another thread, which EGL rejects
        // with EGL_BAD_ACCESS.
        if (!contexts.contains(context)) return fail(EGL_BAD_CONTEXT);
        if (!windows.containsKey(draw) || !windows.containsKey(read)) return fail(EGL_BAD_SURFACE);
        cur.context = context;
        cur.draw = draw;
        cur.read = read;
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        Object window;
        synchronized (this) {
            if (!checkDisplay(dpy)) return false;
            window = windows.get(surface);
            if (window == null) return fail(EGL_BAD_SURFACE);
        }
        Object listener = System.getProperties().get(SWAP_LISTENER_PROPERTY);
        if (listener instanceof Consumer) {
            @SuppressWarnings("unchecked")
            Consumer<Object> consumer = (Consumer<Object>) listener;
            consumer.accept(window);
        }
        return true;
    }

    @Override
    public int eglGetError() {
        Current cur = current.get();
        int error = cur.error;
        cur.error = EGL_SUCCESS;
        return error;
    }

    @Override
    public synchronized EGLContext eglGetCurrentContext() {
        return current.get().context;
    }

    @Override
    public synchronized EGLDisplay eglGetCurrentDisplay() {
        return EGL_NO_CONTEXT.equals(current.get().context) ? EGL_NO_DISPLAY : display;
    }

    @Override
    public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
        return readdraw == EGL_READ ? current.get().read : current.get().draw;
    }

    // The members below are not used by the project.

    @Override
    public boolean eglCopyBuffers(EGLDisplay dpy, EGLSurface surface, Object nativePixmap) {
        // This and the methods below throw, instead of carrying out the EGL10 call.
        throw new UnsupportedOperationException("eglCopyBuffers is not part of the EGL stand-in");
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig cfg, int[] attribList) {
        throw new UnsupportedOperationException("eglCreatePbufferSurface is not part of the EGL stand-in");
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay dpy, EGLConfig cfg, Object nativePixmap, int[] attribList) {
        throw new UnsupportedOperationException("eglCreatePixmapSurface is not part of the EGL stand-in");
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig cfg, int attribute, int[] value) {
        throw new UnsupportedOperationException("eglGetConfigAttrib is not part of the EGL stand-in");
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay dpy, EGLConfig[] configs, int configSize, int[] numConfig) {
        throw new UnsupportedOperationException("eglGetConfigs is not part of the EGL stand-in");
    }

    @Override
    public boolean eglQueryContext(EGLDisplay dpy, EGLContext context, int attribute, int[] value) {
        throw new UnsupportedOperationException("eglQueryContext is not part of the EGL stand-in");
    }

    @Override
    public String eglQueryString(EGLDisplay dpy, int name) {
        throw new UnsupportedOperationException("eglQueryString is not part of the EGL stand-in");
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay dpy, EGLSurface surface, int attribute, int[] value) {
        throw new UnsupportedOperationException("eglQuerySurface is not part of the EGL stand-in");
    }

    @Override
    public boolean eglReleaseThread() {
        throw new UnsupportedOperationException("eglReleaseThread is not part of the EGL stand-in");
    }

    @Override
    public boolean eglWaitGL() {
        throw new UnsupportedOperationException("eglWaitGL is not part of the EGL stand-in");
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindingTarget) {
        throw new UnsupportedOperationException("eglWaitNative is not part of the EGL stand-in");
    }
}
