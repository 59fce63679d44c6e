// Stand-in for EGL14's current display and surface queries, which have no driver here (under
// Robolectric they answer null, which is also EGL14's EGL_NO_DISPLAY / EGL_NO_SURFACE). On a device
// EGL14 and EGL10 share one EGL state; here the EGL10 stand-in holds it, so these report what is
// current on this thread there. The rest stays Robolectric's ShadowEGL14.
package com.example.flutter_mpv_player.stubs;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class ShadowCurrentEGL14 extends ShadowEGL14 {

    @Implementation
    protected static EGLDisplay eglGetCurrentDisplay() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        Object display = egl.eglGetCurrentDisplay();
        return EGL10.EGL_NO_DISPLAY.equals(display) ? EGL14.EGL_NO_DISPLAY : handle(EGLDisplay.class, display);
    }

    @Implementation
    protected static EGLSurface eglGetCurrentSurface(int readdraw) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        // EGL14.EGL_READ / EGL_DRAW have the same values as EGL10's.
        Object surface = egl.eglGetCurrentSurface(readdraw);
        return EGL10.EGL_NO_SURFACE.equals(surface) ? EGL14.EGL_NO_SURFACE : handle(EGLSurface.class, surface);
    }

    private static <T> T handle(Class<T> type, Object egl10Object) {
        // The handle is the EGL10 object's identity hash, not a driver's handle; each call makes a
        // new object, so compare with equals.
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, (long) System.identityHashCode(egl10Object)));
    }
}
