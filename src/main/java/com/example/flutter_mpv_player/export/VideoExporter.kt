package com.example.flutter_mpv_player.export

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import android.view.Surface
import com.example.flutter_mpv_player.compositor.VideoCompositorManager
import com.example.flutter_mpv_player.manager.MpvVideoTrackManager
import javax.microedition.khronos.egl.EGLSurface
import kotlin.math.ceil

/**
 * Writes the timeline to an MPEG-4 file: every frame is rendered by the compositor into the input
 * surface of a MediaCodec encoder, and the encoded stream is muxed into config.outputPath.
 * export blocks until the file is written. The live render loop is stopped meanwhile and the
 * preview (its surface, output size and render loop) is restored afterwards, also on failure.
 */
class VideoExporter(
    private val manager: MpvVideoTrackManager,
    private val compositor: VideoCompositorManager
) {
    companion object {
        private const val TAG = "VideoExporter"
        /**
         * Each dequeue waits at most 10 ms.
         */
        private const val DRAIN_TIMEOUT_US = 10_000L
        /**
         * Limits only the final drain. Drains during the export return at the first empty dequeue.
         */
        private const val END_OF_STREAM_TIMEOUT_MS = 5_000L
    }

    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var trackIndex = -1
    private var muxerStarted = false

    fun export(config: VideoExportConfig): Boolean {
        val glContextManager = compositor.getGLContextManager()
        // Taken before anything changes, so the finally block can restore the preview size.
        val originalSize = manager.getOutputSize()
        var inputSurface: Surface? = null
        var surfacePushed = false
        var success = false

        // Stopped before the lock is taken. It is restarted only after the lock is released, on
        // failure too, since every exception is caught inside.
        compositor.stopRendering()
        // Held for the whole export, so no preview render can draw into the encoder's surface.
        synchronized(glContextManager) {
            try {
                // Only H264 is accepted, in any letter case. Any other codec fails before the
                // muxer is opened.
                val mimeType = when (config.codec.uppercase()) {
                    "H264" -> MediaFormat.MIMETYPE_VIDEO_AVC
                    else -> throw IllegalArgumentException("Unsupported codec: ${config.codec}")
                }
                // Opened first, so an output path that cannot be written fails before anything
                // else changes.
                val muxer = MediaMuxer(config.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                this.muxer = muxer

                val format = MediaFormat.createVideoFormat(mimeType, config.width, config.height)
                // Surface input: frames arrive through GL rendering into the input surface, not as
                // byte buffers.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate)
                format.setInteger(MediaFormat.KEY_FRAME_RATE, config.fps)
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameIntervalSec)
                val encoder = MediaCodec.createEncoderByType(mimeType)
                this.encoder = encoder
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                // MediaCodec requires createInputSurface after configure and before start.
                inputSurface = encoder.createInputSurface()
                encoder.start()

                // The compositor renders at the export size while the encoder's surface is bound.
                manager.setOutputSize(config.width, config.height)

                val eglSurface: EGLSurface = glContextManager.createWindowSurfaceFor(inputSurface!!)
                    ?: throw IllegalStateException("Failed to create EGL surface for the encoder")
                // pushSurface switches to the surface even when making it current fails, so it is
                // popped in either case.
                surfacePushed = true
                if (!glContextManager.pushSurface(eglSurface)) {
                    throw IllegalStateException("Failed to make the encoder surface current")
                }

                // ceil writes a partial last frame too. 10.01 s at 30 fps gives ceil(300.3) = 301
                // frames. A zero duration writes none, and only end of stream is sent.
                val frameCount = ceil(manager.getTotalDuration() * config.fps).toInt()
                Log.d(TAG, "Exporting $frameCount frames at ${config.fps} fps, ${config.width}x${config.height} to ${config.outputPath}")
                for (frameIndex in 0 until frameCount) {
                    // At 30 fps, frame 3 is at 0.1 s and gets 3_000_000_000 / 30 + 1 = 100_000_001
                    // ns, which is 100_000 µs.
                    val timeSeconds = frameIndex.toDouble() / config.fps
                    manager.seekToSync(timeSeconds)
                    // GLContextManager treats a time of 0 as unset, so 1 ns is added; the encoder
                    // counts in microseconds, so every frame keeps its exact time.
                    glContextManager.setPresentationTimeNs(frameIndex * 1_000_000_000L / config.fps + 1)
                    // Renders the frame and swaps it into the encoder.
                    compositor.renderFrameForExportAt(timeSeconds)
                    // Draining after every frame frees the encoder's output buffers, so it keeps
                    // accepting input.
                    drainEncoder(endOfStream = false)
                }

                // Surface input ends with signalEndOfInputStream rather than an empty queued
                // buffer. The final drain waits for the END_OF_STREAM buffer.
                encoder.signalEndOfInputStream()
                drainEncoder(endOfStream = true)
                success = true
                Log.d(TAG, "Export finished: ${config.outputPath}")
            } catch (e: Exception) {
                Log.e(TAG, "Export to ${config.outputPath} failed", e)
            } finally {
                // Popped before release, so the encoder's EGL surface is no longer current when
                // the encoder and its surface are freed.
                if (surfacePushed) {
                    glContextManager.popSurface()
                }
                // release always runs, and a failed file finish clears success even after every
                // frame was written.
                success = release() && success
                inputSurface?.release()
                // The size is restored only when it changed, so a failure before setOutputSize
                // leaves it untouched.
                if (manager.getOutputSize() != originalSize) {
                    manager.setOutputSize(originalSize.first, originalSize.second)
                }
                // The preview thread makes the context current again when it next renders.
                glContextManager.releaseCurrentContext()
            }
        }

        // Restarted after success and failure alike.
        compositor.startRendering()
        return success
    }

    /**
     * Moves every encoded buffer the encoder has ready into the muxer. At the end of the stream it
     * waits until the encoder reports end of stream.
     */
    private fun drainEncoder(endOfStream: Boolean) {
        val encoder = this.encoder ?: return
        val muxer = this.muxer ?: return
        val info = MediaCodec.BufferInfo()
        val deadline = System.currentTimeMillis() + END_OF_STREAM_TIMEOUT_MS
        while (true) {
            val index = encoder.dequeueOutputBuffer(info, DRAIN_TIMEOUT_US)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // During the export, an empty dequeue means every ready buffer has been moved.
                if (!endOfStream) return
                // At end of stream, polling continues for up to 5 s in total.
                if (System.currentTimeMillis() > deadline) {
                    throw IllegalStateException("Encoder did not signal end of stream")
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format carries the codec config, so the track is added from it.
                check(!muxerStarted) { "Encoder output format changed twice" }
                // MediaMuxer accepts addTrack only before start, which is why a second format
                // change is rejected above.
                trackIndex = muxer.addTrack(encoder.outputFormat)
                muxer.start()
                muxerStarted = true
            } else if (index >= 0) {
                val data = encoder.getOutputBuffer(index)
                    ?: throw IllegalStateException("Encoder output buffer $index is missing")
                // Codec config data already came with the output format, so it is not written
                // again as a sample.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    info.size = 0
                }
                if (info.size > 0) {
                    check(muxerStarted) { "Encoder produced data before its output format" }
                    // Narrows the buffer to this sample's bytes.
                    data.position(info.offset)
                    data.limit(info.offset + info.size)
                    muxer.writeSampleData(trackIndex, data, info)
                }
                // Every dequeued buffer is returned, whether written or not, or the encoder runs
                // out of output buffers.
                encoder.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }

    /** Stops and releases the encoder and the muxer; false if finishing the file failed. */
    private fun release(): Boolean {
        var finished = true
        try {
            // stop can throw in an error state, and release still runs after it.
            encoder?.stop()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to stop encoder", e)
        }
        encoder?.release()
        encoder = null
        try {
            // A muxer that never started has no file to finish, and stopping it would throw.
            if (muxerStarted) muxer?.stop()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to finish the output file", e)
            finished = false
        }
        muxer?.release()
        muxer = null
        muxerStarted = false
        return finished
    }
}
