// Stand-in for the GPU's viewport state (android.opengl.GLES20), whose calls are no-ops under
// Robolectric. Keeps the ids Robolectric's ShadowGLES20 hands out, remembers the last glViewport
// and answers glGetIntegerv(GL_VIEWPORT, ...) with it, as a device does; other queries are unchanged.
package com.example.flutter_mpv_player.stubs;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowViewportGLES20 extends ShadowGLES20 {
    private static final int[] viewport = new int[4];

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        synchronized (viewport) {
            // Negative sizes are stored as given; GL keeps the old viewport and flags
            // GL_INVALID_VALUE.
            viewport[0] = x;
            viewport[1] = y;
            viewport[2] = width;
            viewport[3] = height;
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_VIEWPORT) {
            synchronized (viewport) {
                System.arraycopy(viewport, 0, params, offset, 4);
            }
        }
    }

    @Resetter
    public static void reset() {
        synchronized (viewport) {
            java.util.Arrays.fill(viewport, 0);
        }
    }
}
