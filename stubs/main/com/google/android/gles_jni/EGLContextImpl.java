// Stand-in for android-all's EGL context handle (com.google.android.gles_jni.EGLContextImpl): the
// original builds a native GL10 binding (GLImpl) whose static initialiser needs libEGL, which does
// not exist on the JVM. EGL10's EGL_NO_CONTEXT constant and EGLImpl's contexts are built from this.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    /**
     * getGL throws here, unlike Android, where it returns the context's GL binding.
     */
    @Override
    public GL getGL() {
        // The project draws through GLES20 only; there is no GL10 binding behind this context.
        throw new UnsupportedOperationException("GL10 is not available in the EGL stand-in");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mEGLContext == ((EGLContextImpl) o).mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
