// Stand-in for the EGL_ANDROID_presentation_time extension (android.opengl.EGLExt), whose native
// call has no driver here. The EGL stand-in is EGL10 and Robolectric's EGL14 knows no current
// surface, so the time is kept for the next swap, where the MediaCodec shadow takes it as the
// frame's time.
package com.example.flutter_mpv_player.stubs;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(EGLExt.class)
public class ShadowEGLExt {
    private static final AtomicLong pendingPresentationTimeNs = new AtomicLong(-1);

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface sur, long time) {
        // dpy and sur are ignored, so the time goes to whichever surface swaps next.
        pendingPresentationTimeNs.set(time);
        return true;
    }

    /** The time set since the last swap, in nanoseconds, or -1 when none was set. */
    static long takePresentationTimeNs() {
        return pendingPresentationTimeNs.getAndSet(-1);
    }

    @Resetter
    public static void reset() {
        pendingPresentationTimeNs.set(-1);
    }
}
