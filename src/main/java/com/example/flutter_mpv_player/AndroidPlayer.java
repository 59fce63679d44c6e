/*
 * Wraps a native media player reached through JNI, holding its handle as a long and mirroring
 * playback state in Java. A static initializer loads the native library and runs its one-time
 * init, and the constructor throws if that load failed. Callers construct, optionally set a
 * surface, call create, then open, play, pause, stop or seek, and finally release, which zeroes
 * the handle. While no handle exists, control and query methods do nothing or return false or
 * zero. State changes come both from the Java control methods and from native callbacks, and each
 * reaches the state listener with its old and new values.
 */
package com.example.flutter_mpv_player;

import android.util.Log;
import android.view.Surface;

public class AndroidPlayer {
    public enum State {
        IDLE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPPED,
        ERROR
    }

    public interface OnErrorListener {
        void onError(AndroidPlayer player, int error, String message);
    }

    public interface OnPositionUpdateListener {
        void onPositionUpdate(AndroidPlayer player, double position, double duration);
    }

    public interface OnStateChangeListener {
        void onStateChanged(AndroidPlayer player, State oldState, State newState);
    }

    /**
     * Set only by the static initializer; the constructor checks it so a missing library fails at
     * construction rather than at the first native call.
     */
    private static boolean sNativeLibraryLoaded = false;

    static {
        try {
            System.loadLibrary("flutter_mpv_player");
            sNativeLibraryLoaded = true;
            android_player_init();
        } catch (UnsatisfiedLinkError e) {
            sNativeLibraryLoaded = false;
        }
    }

    /**
     * Zero means no native player exists, and every native call below is guarded on it being
     * non-zero.
     */
    private long mNativePlayerPtr;
    /**
     * Kept so create can hand it to the native player; setSurface can only change it while the
     * handle is zero.
     */
    private Surface mSurface;
    private State mState = State.IDLE;

    private OnStateChangeListener mStateListener;
    private OnPositionUpdateListener mPositionListener;
    private OnErrorListener mErrorListener;

    public AndroidPlayer() {
        if (!sNativeLibraryLoaded) {
            throw new UnsatisfiedLinkError("AndroidPlayer native library not available");
        }
    }

    // ========== JNI Methods ==========

    private static native void android_player_init();

    private native long nativeCreate();
    private native void nativeRelease(long playerPtr);
    private native void nativeSetSurface(long playerPtr, Surface surface);
    private native void nativeSetDataSource(long playerPtr, String path);
    private native void nativePrepareAsync(long playerPtr);
    private native void nativeStart(long playerPtr);
    private native void nativePause(long playerPtr);
    private native void nativeStop(long playerPtr);
    private native void nativeSeekTo(long playerPtr, double position);
    private native double nativeGetCurrentPosition(long playerPtr);
    private native double nativeGetDuration(long playerPtr);
    private native int nativeGetVideoWidth(long playerPtr);
    private native int nativeGetVideoHeight(long playerPtr);
    private native int nativeGetVideoRotation(long playerPtr);
    private native void nativeSetPlaybackSpeed(long playerPtr, double speed);

    // ========== Public API ==========

    public boolean create() {
        // A second native player is refused while one is held, so release must come first.
        if (mNativePlayerPtr != 0) {
            return false;
        }

        // A zero result from nativeCreate leaves the handle zero and the state unchanged, and
        // create returns false.
        mNativePlayerPtr = nativeCreate();
        if (mNativePlayerPtr != 0) {
            setState(State.IDLE);
            // A surface stored by setSurface before create is attached here, since setSurface
            // refuses once the handle exists.
            if (mSurface != null) {
                nativeSetSurface(mNativePlayerPtr, mSurface);
            }
            return true;
        }

        return false;
    }

    public boolean open(String path) {
        if (mNativePlayerPtr == 0) {
            return false;
        }

        // PREPARING is reported before the native calls; an exception from either call switches
        // the state to ERROR and returns false, so true means only that both calls returned
        // without throwing.
        setState(State.PREPARING);

        try {
            nativeSetDataSource(mNativePlayerPtr, path);
            nativePrepareAsync(mNativePlayerPtr);
            return true;
        } catch (Exception e) {
            setState(State.ERROR);
            return false;
        }
    }

    public void play() {
        if (mNativePlayerPtr == 0) {
            return;
        }

        nativeStart(mNativePlayerPtr);
        // PLAYING is recorded once nativeStart returns, without any result from the native side;
        // native callbacks can later overwrite it.
        setState(State.PLAYING);
    }

    public void pause() {
        if (mNativePlayerPtr == 0) {
            return;
        }

        nativePause(mNativePlayerPtr);
        setState(State.PAUSED);
    }

    public void stop() {
        if (mNativePlayerPtr == 0) {
            return;
        }

        nativeStop(mNativePlayerPtr);
        setState(State.STOPPED);
    }

    public void release() {
        if (mNativePlayerPtr != 0) {
            nativeRelease(mNativePlayerPtr);
            // Zeroing the handle makes the guarded methods inert and lets create build a new
            // player.
            mNativePlayerPtr = 0;
        }
        // Runs even when no handle was held, so listeners get an IDLE change on every call.
        setState(State.IDLE);
    }

    public void seek(double position) {
        if (mNativePlayerPtr == 0) {
            return;
        }

        nativeSeekTo(mNativePlayerPtr, position);
    }

    public double getDuration() {
        // Without a native player, duration and position read as 0.
        return mNativePlayerPtr != 0 ? nativeGetDuration(mNativePlayerPtr) : 0;
    }

    public double getPosition() {
        return mNativePlayerPtr != 0 ? nativeGetCurrentPosition(mNativePlayerPtr) : 0;
    }

    public void setPlaybackSpeed(double speed) {
        if (mNativePlayerPtr == 0) {
            return;
        }

        nativeSetPlaybackSpeed(mNativePlayerPtr, speed);
    }

    public int getVideoWidth() {
        return mNativePlayerPtr != 0 ? nativeGetVideoWidth(mNativePlayerPtr) : 0;
    }

    public int getVideoHeight() {
        return mNativePlayerPtr != 0 ? nativeGetVideoHeight(mNativePlayerPtr) : 0;
    }

    public int getVideoRotation() {
        return mNativePlayerPtr != 0 ? nativeGetVideoRotation(mNativePlayerPtr) : 0;
    }

    public float getVideoAspectRatio() {
        int width = getVideoWidth();
        int height = getVideoHeight();
        // Falls back to 1.0 when either dimension is zero or negative; for example 1920 by 1080
        // gives about 1.778.
        return width > 0 && height > 0 ? (float) width / (float) height : 1.0f;
    }

    public boolean isPlaying() {
        // Reads only the Java-side state, not the native player.
        return mState == State.PLAYING;
    }

    public boolean isPaused() {
        return mState == State.PAUSED;
    }

    public State getState() {
        return mState;
    }

    // ========== Surface Management ==========

    public void setSurface(Surface surface) {
        // The surface must be set before create and can't be swapped afterwards.
        if (mNativePlayerPtr != 0) {
            throw new IllegalStateException("Cannot set surface after player is created");
        }

        mSurface = surface;
        Log.d("AndroidPlayer", "Surface set: " + surface);
    }

    // ========== State Management ==========

    private void setState(State newState) {
        State oldState = mState;
        // The field is updated before the listener runs, and the listener is called synchronously
        // on the caller's thread.
        mState = newState;

        if (mStateListener != null) {
            mStateListener.onStateChanged(this, oldState, newState);
        }
    }

    // ========== Listeners ==========

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mStateListener = listener;
    }

    public void setOnPositionUpdateListener(OnPositionUpdateListener listener) {
        mPositionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    // ========== Native Callbacks ==========

    /**
     * Called from native code when playback error occurs
     */
    @SuppressWarnings("unused")
    private void onError(int error, String message) {
        // The state listener hears ERROR before the error listener receives the code and message.
        setState(State.ERROR);
        if (mErrorListener != null) {
            mErrorListener.onError(this, error, message);
        }
    }

    /**
     * Called from native code when position updates
     */
    @SuppressWarnings("unused")
    private void onPositionUpdate(double position, double duration) {
        // Position and duration are passed on only to the listener; nothing is stored here.
        if (mPositionListener != null) {
            mPositionListener.onPositionUpdate(this, position, duration);
        }
    }

    /**
     * Called from native code when state changes
     */
    @SuppressWarnings("unused")
    private void onStateChanged(int newState) {
        State oldState = mState;
        // The native int indexes State in declaration order, so 0 is IDLE and 6 is ERROR;
        // reordering the enum changes this mapping. This path skips setState but notifies the same
        // listener.
        mState = State.values()[newState];
        if (mStateListener != null) {
            mStateListener.onStateChanged(this, oldState, mState);
        }
    }
}
