// Stand-in for the device's hardware video encoder fed through an input surface. Robolectric's
// MediaCodec (whose fake codec turns each queued input buffer into one output buffer) has no input
// surface. Here createInputSurface() returns a Surface; every eglSwapBuffers on an EGL window
// surface made from it (reported by the EGL stand-in through the system property
// "flutter_mpv_player.eglSwapListener") queues one input buffer stamped with the frame's
// presentation time, holding that time (microseconds, 8 bytes little-endian) as its data, as no
// pixels exist without a GPU; signalEndOfInputStream() queues end of stream.
package com.example.flutter_mpv_player.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowEncoderMediaCodec extends ShadowMediaCodec {
    static final String SWAP_LISTENER_PROPERTY = "flutter_mpv_player.eglSwapListener";
    // How long a swap waits for a free input buffer before the frame is dropped.
    private static final long INPUT_TIMEOUT_US = 1_000_000L;

    @RealObject private MediaCodec codec;
    private SurfaceTexture inputTexture;
    private Surface inputSurface;
    private Consumer<Object> swapListener;
    private long lastPresentationTimeUs;

    @Implementation
    protected Surface createInputSurface() {
        // There is no configure() check here; MediaCodec refuses an input surface outside the
        // configured state.
        inputTexture = new SurfaceTexture(0);
        inputSurface = new Surface(inputTexture);
        Surface surface = inputSurface;
        swapListener = window -> {
            if (window == surface) {
                onFrameSwapped();
            }
        };
        // The property holds one listener, so only the codec that last made an input surface sees
        // swaps.
        System.getProperties().put(SWAP_LISTENER_PROPERTY, swapListener);
        return inputSurface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueInput(lastPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected void native_release() {
        if (swapListener != null) {
            System.getProperties().remove(SWAP_LISTENER_PROPERTY, swapListener);
            swapListener = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputTexture.release();
            inputSurface = null;
            inputTexture = null;
        }
    }

    private void onFrameSwapped() {
        // Without a presentation time the frame is stamped with the clock, as a device does.
        long timeNs = ShadowEGLExt.takePresentationTimeNs();
        queueInput((timeNs >= 0 ? timeNs : System.nanoTime()) / 1000, 0);
    }

    private synchronized void queueInput(long presentationTimeUs, int flags) {
        int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        int size = 0;
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            buffer.order(ByteOrder.LITTLE_ENDIAN).putLong(presentationTimeUs);
            size = Long.BYTES;
        }
        codec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
        lastPresentationTimeUs = presentationTimeUs;
    }
}
