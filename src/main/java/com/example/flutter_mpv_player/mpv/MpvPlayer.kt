/*
 * Plays video through one of three backends (libmpv through MPVLib, AndroidPlayer, or
 * NativeAVVideo) behind a single Flutter-facing player that renders into a texture from Flutter's
 * TextureRegistry. initialize() creates a SurfaceTexture entry and a Surface on it for the chosen
 * backend, and falls back to MPV when the ANDROID or NATIVEAVVIDEO backend fails to start. After
 * that, every control call branches on currentPlayerType. Flutter shows the texture id from
 * getTextureId() while the backend draws into the Surface. Calls follow the order initialize(),
 * loadFile(), then play/pause/seek, then dispose().
 */
package com.example.flutter_mpv_player.mpv

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Log
import android.util.Size
import android.view.Surface
import com.example.flutter_mpv_player.AndroidPlayer
import io.flutter.view.TextureRegistry
import java.io.File
import java.util.Locale

/**
 * Acts as the MPVLib observer and as the AndroidPlayer state, error and position listener, so
 * backend callbacks arrive directly on this object. enableAudio only affects the MPV option set,
 * and playerType is just the starting backend: currentPlayerType can later move away from it
 * through fallback or switchPlayerType().
 */
class MpvPlayer(
    private val context: Context,
    private val textureRegistry: TextureRegistry,
    private val enableAudio: Boolean = true,
    private val playerType: PlayerType = PlayerType.NATIVEAVVIDEO
) : MPVLib.InstanceAwareObserver, AndroidPlayer.OnStateChangeListener, 
    AndroidPlayer.OnErrorListener, AndroidPlayer.OnPositionUpdateListener {
    /**
     * Created from the texture entry's SurfaceTexture during initialization. It is handed to
     * whichever backend is active, and is released in dispose() or in the failure cleanup paths.
     */
    private var surface: Surface? = null
    /**
     * Native libmpv handle. It is nonzero only between a successful MPVLib.create() and dispose()
     * or failed-init cleanup, and the MPV-only helpers below check it against 0L before touching
     * libmpv.
     */
    private var mpvInstancePtr: Long = 0L
    /**
     * Owns the Flutter texture. Its id() is what Flutter displays, and releasing it invalidates
     * the id returned earlier by getTextureId().
     */
    private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
    /**
     * Guards every public call. It is set only after the chosen backend finished setting up, and
     * cleared in dispose() so that initialize() can run again.
     */
    private var isInitialized = false
    /**
     * Only recorded by setOutputSize()/setOutputSizeWithFit() and reported by getOutputSize(). The
     * real SurfaceTexture buffer size is set separately through setVideoSize().
     */
    private var outputWidth = 1920
    private var outputHeight = 1080
    
    // Backend selection and shared player state
    private var currentPlayerType = playerType
    /**
     * Non-null only while the ANDROID backend is active, from initializeAndroidPlayer() until
     * dispose() or failure cleanup.
     */
    private var androidPlayer: AndroidPlayer? = null
    /**
     * Not created by initializeNativeAVVideo(). A new instance is built per file in loadFile(), so
     * it stays null until the first load, and every call through it uses ?. to tolerate that.
     */
    private var nativeAVVideo: NativeAVVideo? = null
    /**
     * Remembered so that switchPlayerType() can reload the same media after rebuilding the
     * backend. dispose() does not clear it.
     */
    private var currentPath: String? = null
    /**
     * Tracked explicitly for NATIVEAVVIDEO, where play() uses it to choose start() or resume().
     * For ANDROID it follows onStateChanged(). The MPV branches never update it.
     */
    private var currentState: PlayerState = PlayerState.IDLE
    /**
     * Flutter-side callbacks. Inside this class, state and position callbacks are fed only from
     * the AndroidPlayer listener methods, and errors come from AndroidPlayer or from NativeAVVideo
     * loadFile() failures.
     */
    private var onStateChangeListener: ((PlayerState) -> Unit)? = null
    private var onErrorListener: ((String) -> Unit)? = null
    private var onPositionUpdateListener: ((Double, Double) -> Unit)? = null
    
    // NativeAVVideo specific properties
    private var engineStartTime: Long = 0L
    /**
     * Last speed accepted by setPlaybackSpeed(). The NATIVEAVVIDEO seek uses it to convert media
     * seconds to timeline microseconds. dispose() does not reset it.
     */
    private var currentSpeed: Double = 1.0
    
    // Instance ID for debugging
    private val instanceId = synchronized(initLock) { ++instanceCounter }
    
    /**
     * instanceCounter is incremented under initLock when each instance is constructed, so
     * concurrent constructions still get distinct ids: the first player gets #1, the next #2, and
     * so on. The ids are used only in log messages.
     */
    companion object {
        // Using Object for proper synchronization
        private val initLock = Object()
        /**
         * Shared by all instances and never decremented, so ids keep growing for the life of the
         * process.
         */
        private var instanceCounter = 0
    }

    /**
     * Idempotent: once initialized it returns true without re-creating anything. When the ANDROID
     * or NATIVEAVVIDEO setup returns false, currentPlayerType is permanently switched to MPV
     * before initializeMpv() runs. After such a fallback, callers must check isMpvBackend() rather
     * than assume the requested type.
     */
    fun initialize(): Boolean {
        if (isInitialized) return true
        
        // The result is the boolean of whichever initializer ran last. A fallback that also fails
        // yields false with currentPlayerType already set to MPV.
        return when (currentPlayerType) {
            PlayerType.MPV -> initializeMpv()
            PlayerType.ANDROID -> {
                val success = initializeAndroidPlayer()
                if (!success) {
                    Log.w("MpvPlayer", "AndroidPlayer initialization failed, falling back to MPV")
                    currentPlayerType = PlayerType.MPV
                    initializeMpv()
                } else {
                    success
                }
            }
            PlayerType.NATIVEAVVIDEO -> {
                val success = initializeNativeAVVideo()
                if (!success) {
                    Log.w("MpvPlayer", "NativeAVVideo initialization failed, falling back to MPV")
                    currentPlayerType = PlayerType.MPV
                    initializeMpv()
                } else {
                    success
                }
            }
        }
    }
    
    /**
     * Order matters here. The texture and Surface must exist before attachSurface(), every option
     * must be set before MPVLib.init() (libmpv options are fixed at initialization), and the
     * observer is registered before the surface is attached so that early events are not missed.
     * On any exception, everything created so far is torn down, so a failed call leaves no texture
     * or native handle behind.
     */
    private fun initializeMpv(): Boolean {
        if (isInitialized) return true
        try {
            Log.d("MpvPlayer", "Initializing MPV player instance #$instanceId")
            // The texture and surface are created before the native instance. When create()
            // returns 0, they are released again and isInitialized stays false.
            textureEntry = textureRegistry.createSurfaceTexture()
            // The !! cannot fail here because textureEntry was assigned on the previous line.
            surface = Surface(textureEntry!!.surfaceTexture())
            mpvInstancePtr = MPVLib.create(context)
            if (mpvInstancePtr == 0L) {
                Log.e("MpvPlayer", "Failed to create MPV instance #$instanceId")
                surface?.release()
                surface = null
                textureEntry?.release()
                textureEntry = null
                return false
            }
            // 设置GPU相关参数
            MPVLib.setOptionString(mpvInstancePtr, "gpu-context", "android")
            MPVLib.setOptionString(mpvInstancePtr, "opengl-es", "yes")
            MPVLib.setOptionString(mpvInstancePtr, "vo", "gpu")
            // Hardware decoding
            MPVLib.setOptionString(mpvInstancePtr, "hwdec", "mediacodec") // Enable hardware acceleration
            MPVLib.setOptionString(mpvInstancePtr, "hwdec-codecs", "all") // Accept all codecs for hardware acceleration
            // MPV log level (v=verbose in debug, no in release)
            val isDebug = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            val logLevel = if (isDebug) "all=v" else "all=no"
            MPVLib.setOptionString(mpvInstancePtr, "msg-level", logLevel)
            Log.d("MpvPlayer", "Set MPV log level: $logLevel (Debuggable=$isDebug)")
            
            // Reduce terminal and message output in release builds
            if (!isDebug) {
                MPVLib.setOptionString(mpvInstancePtr, "terminal", "no")
                MPVLib.setOptionString(mpvInstancePtr, "msg-time", "no")
                MPVLib.setOptionString(mpvInstancePtr, "msg-module", "no")
            }
            // Use the "fast" profile
            MPVLib.setOptionString(mpvInstancePtr, "profile", "fast")
            
            // Demuxer cache settings
            MPVLib.setOptionString(mpvInstancePtr, "demuxer-max-bytes", "150MiB")
            MPVLib.setOptionString(mpvInstancePtr, "demuxer-max-back-bytes", "150MiB")
            MPVLib.setOptionString(mpvInstancePtr, "demuxer-seekable-cache", "yes")
            
            // Decoding and rendering settings
            MPVLib.setOptionString(mpvInstancePtr, "vd-lavc-dr", "auto") // Auto direct rendering
            MPVLib.setOptionString(mpvInstancePtr, "opengl-swapinterval", "0") // Disable vsync
            MPVLib.setOptionString(mpvInstancePtr, "video-sync", "audio") // Sync video to audio
            
            // High-precision seeking
            MPVLib.setOptionString(mpvInstancePtr, "hr-seek", "yes")
            MPVLib.setOptionString(mpvInstancePtr, "hr-seek-framedrop", "no")
            
            MPVLib.setOptionString(mpvInstancePtr, "tscale", "oversample")
            MPVLib.setOptionString(mpvInstancePtr, "keep-open", "yes")
            MPVLib.setOptionString(mpvInstancePtr, "framedrop", "no")
            MPVLib.setOptionString(mpvInstancePtr, "sigmoid-upscaling", "no")
            MPVLib.setOptionString(mpvInstancePtr, "correct-downscaling", "no")
            MPVLib.setOptionString(mpvInstancePtr, "linear-downscaling", "no")
            MPVLib.setOptionString(mpvInstancePtr, "hdr-compute-peak", "no")
            
            // Use bilinear scaling
            MPVLib.setOptionString(mpvInstancePtr, "scale", "bilinear")
            MPVLib.setOptionString(mpvInstancePtr, "dscale", "bilinear")
            
            MPVLib.setOptionString(mpvInstancePtr, "cache", "yes")
            MPVLib.setOptionString(mpvInstancePtr, "cache-on-disk", "yes") // Enable disk caching
            // The external cache dir can be null (for example when shared storage is unavailable),
            // so the internal cacheDir is the fallback. The disk cache lands in <base>/mpv_cache.
            val externalCache = context.getExternalCacheDir()
            val basePath = if (externalCache != null) externalCache.getAbsolutePath() else context.cacheDir.absolutePath
            MPVLib.setOptionString(mpvInstancePtr, "demuxer-cache-dir", "$basePath/mpv_cache")
            MPVLib.setOptionString(mpvInstancePtr, "dither", "no") // Disable dithering
            MPVLib.setOptionString(mpvInstancePtr, "sub-auto", "no")
            MPVLib.setOptionString(mpvInstancePtr, "audio-display", "no")
            
            // Cache and decoding settings shared by all player instances
            MPVLib.setOptionString(mpvInstancePtr, "cache-secs", "30") // Keep 30s cache
            MPVLib.setOptionString(mpvInstancePtr, "vd-lavc-fast", "yes") // Enable fast decoding for all instances
            MPVLib.setOptionString(mpvInstancePtr, "interpolation", "no")
            MPVLib.setOptionString(mpvInstancePtr, "opengl-swapinterval", "0")
            MPVLib.setOptionString(mpvInstancePtr, "demuxer-readahead-secs", "15")
            MPVLib.setOptionString(mpvInstancePtr, "vd-lavc-fast", "yes")
            MPVLib.setOptionString(mpvInstancePtr, "vd-lavc-skiploopfilter", "nonref") // Skip loop filter for non-reference frames
            // Starting paused means loadfile only prepares the media. Playback begins when play()
            // clears the pause property.
            MPVLib.setOptionString(mpvInstancePtr, "pause", "yes") // 初始为暂停状态
            // 音频设置：启用音频，使用 AudioTrack 输出
            if (enableAudio) {
                MPVLib.setOptionString(mpvInstancePtr, "ao", "audiotrack")
                MPVLib.setOptionString(mpvInstancePtr, "audio-buffer", "0.1") // 减少音频缓冲区
                MPVLib.setOptionString(mpvInstancePtr, "audio-samplerate", "48000") // 标准采样率
                MPVLib.setOptionString(mpvInstancePtr, "volume", "100")
                MPVLib.setOptionString(mpvInstancePtr, "mute", "no")
                Log.d("MpvPlayer", "Audio enabled for main track instance #$instanceId with performance optimizations")
            } else {
                MPVLib.setOptionString(mpvInstancePtr, "ao", "null") // 纯视频模式
                MPVLib.setOptionString(mpvInstancePtr, "audio", "no") // 完全禁用音频
                MPVLib.setOptionString(mpvInstancePtr, "aid", "no") // 禁用音频轨道选择
                Log.d("MpvPlayer", "Audio disabled and performance optimized for overlay track instance #$instanceId")
            }
            
            // After this call, libmpv rejects changes to init-only options. Later changes must go
            // through setProperty*.
            MPVLib.init(mpvInstancePtr)
            // The observer is registered per MPV instance here and removed again in dispose(). Its
            // callbacks compare mpvPtr with mpvInstancePtr so that events from other instances are
            // ignored.
            MPVLib.addObserver(this)
            // Sets the initial 1920x1080 buffer before attaching. setVideoSize() later resizes it
            // to match the output size requested from Flutter.
            textureEntry!!.surfaceTexture().setDefaultBufferSize(1920, 1080)
            MPVLib.attachSurface(mpvInstancePtr, surface!!)
            isInitialized = true
            Log.d("MpvPlayer", "Successfully initialized MPV player instance #$instanceId")
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Failed to initialize MPV player instance #$instanceId", e)
            
            // Clean up any partially initialized resources
            try {
                // The handle may be 0 if create() itself threw. Only a real handle is destroyed,
                // and it is then zeroed so that later guards treat the player as uninitialized.
                if (mpvInstancePtr != 0L) {
                    MPVLib.destroy(mpvInstancePtr)
                    mpvInstancePtr = 0L
                }
                surface?.release()
                surface = null
                textureEntry?.release()
                textureEntry = null
            } catch (cleanupError: Exception) {
                Log.e("MpvPlayer", "Error during cleanup", cleanupError)
            }
            
            return false
        }
        return true
    }
    
    /**
     * Builds the texture and Surface first, then configures the AndroidPlayer (surface, buffer
     * size, the three listeners) before calling create(). A false from create() or a thrown error
     * releases everything through cleanupAndroidPlayerResources() and returns false, which lets
     * initialize() fall back to MPV.
     */
    private fun initializeAndroidPlayer(): Boolean {
        return try {
            Log.d("MpvPlayer", "Initializing AndroidPlayer instance #${instanceId}")
            
            // Create texture for AndroidPlayer
            textureEntry = textureRegistry.createSurfaceTexture()
            // The !! cannot fail because textureEntry was assigned on the previous line. If
            // createSurfaceTexture() throws, the catch cleanup releases whatever was already set.
            surface = Surface(textureEntry!!.surfaceTexture())
            
            // Create AndroidPlayer instance
            androidPlayer = AndroidPlayer()
            
            // Set a fixed initial SurfaceTexture buffer size
            textureEntry!!.surfaceTexture().setDefaultBufferSize(1920, 1080)
            Log.d("MpvPlayer", "Set AndroidPlayer SurfaceTexture buffer size: 1920x1080")
            
            // Set output surface to the texture surface
            androidPlayer!!.setSurface(surface!!)
            
            // Set up listeners
            androidPlayer!!.setOnStateChangeListener(this)
            androidPlayer!!.setOnErrorListener(this)
            androidPlayer!!.setOnPositionUpdateListener(this)
            
            // Create the player instance (this is required!)
            val created = androidPlayer!!.create()
            if (!created) {
                Log.e("MpvPlayer", "Failed to create AndroidPlayer instance #${instanceId}")
                cleanupAndroidPlayerResources()
                return false
            }
            
            // State is reset to IDLE only after create() succeeds. Later transitions come from
            // onStateChanged().
            isInitialized = true
            currentState = PlayerState.IDLE
            Log.d("MpvPlayer", "Successfully initialized AndroidPlayer instance #${instanceId}")
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.w("MpvPlayer", "AndroidPlayer native library not available: ${e.message}")
            cleanupAndroidPlayerResources()
            false
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Failed to initialize AndroidPlayer instance #${instanceId}", e)
            
            // Report JNI/MediaCodec specific errors
            if (e.message?.contains("JNI") == true || e.message?.contains("MediaCodec") == true) {
                Log.w("MpvPlayer", "JNI/MediaCodec error detected, disabling MediaCodec for future attempts")
            }
            
            cleanupAndroidPlayerResources()
            false
        }
    }
    
    /**
     * Only prepares the texture and Surface. The NativeAVVideo engine object itself is created
     * later in loadFile(), once a path is known, so a true result here does not mean a decoder
     * exists yet.
     */
    private fun initializeNativeAVVideo(): Boolean {
        return try {
            Log.d("MpvPlayer", "Initializing NativeAVVideo instance #${instanceId}")
            
            // Create texture for NativeAVVideo
            textureEntry = textureRegistry.createSurfaceTexture()
            surface = Surface(textureEntry!!.surfaceTexture())
            // Initial size only. loadFile() resizes the buffer to the video's dimensions, swapping
            // width and height for 90° or 270° rotation.
            textureEntry!!.surfaceTexture().setDefaultBufferSize(1920, 1080)
            Log.d("MpvPlayer", "Set NativeAVVideo SurfaceTexture buffer size: 1920x1080")
            
            // Initialize NativeAVVideo resources
            engineStartTime = 0L
            isInitialized = true
            currentState = PlayerState.IDLE
            Log.d("MpvPlayer", "Successfully initialized NativeAVVideo instance #${instanceId}")
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.w("MpvPlayer", "NativeAVVideo native library not available: ${e.message}")
            cleanupNativeAVVideoResources()
            false
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Failed to initialize NativeAVVideo instance #${instanceId}", e)
            cleanupNativeAVVideoResources()
            false
        }
    }

    /**
     * MPV-only. It passes mpvInstancePtr without checking the backend, so callers must not use it
     * while another backend is active. A true result only means no exception was thrown. Any real
     * failure of an async command arrives later in eventCommandReply(), which only logs it.
     */
    fun command(args: Array<String>, async: Boolean = true): Boolean {
        if (!isInitialized) {
            Log.w("MpvPlayer", "Cannot execute command: player not initialized")
            return false
        }
        
        return try {
            // The async path returns immediately with a reply id. The sync path blocks until
            // libmpv has processed the command.
            if (async) {
                val replyId = MPVLib.commandAsync(mpvInstancePtr, args)
                Log.d("MpvPlayer", "Executed async command: ${args.joinToString(" ")}, reply ID: $replyId")
            } else {
                MPVLib.command(mpvInstancePtr, args)
                Log.d("MpvPlayer", "Executed sync command: ${args.joinToString(" ")}")
            }
            true
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Failed to execute command: ${args.joinToString(" ")}", e)
            false
        }
    }
    
    /**
     * Same as the async branch of command(), but it returns the reply id so that callers can
     * correlate it with eventCommandReply(). A null result means not initialized or the call
     * threw.
     */
    fun commandAsync(args: Array<String>): Long? {
        if (!isInitialized) {
            Log.w("MpvPlayer", "Cannot execute async command: player not initialized")
            return null
        }
        
        return try {
            val replyId = MPVLib.commandAsync(mpvInstancePtr, args)
            Log.v("MpvPlayer", "Executed async command: ${args.joinToString(" ")}, reply ID: $replyId")
            replyId
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Failed to execute async command: ${args.joinToString(" ")}", e)
            null
        }
    }

    /**
     * Null before initialization and after dispose(). A new id is produced on each
     * re-initialization, for example after switchPlayerType().
     */
    fun getTextureId(): Long? = textureEntry?.id()

    /**
     * Throws IllegalStateException when not initialized, unlike the getters, which return null.
     * currentPath is recorded before dispatch even if the load later fails.
     */
    fun loadFile(path: String, append: Boolean = false) {
        if (!isInitialized) {
            throw IllegalStateException("Player not initialized")
        }
        
        currentPath = path
        
        when (currentPlayerType) {
            // Both branches send the same two-element loadfile command through MPVLib.commandAsync
            // (command() defaults to async). append only changes which wrapper and log level is
            // used, and no return value is checked.
            PlayerType.MPV -> {
                if (append) {
                    // Load through commandAsync
                    commandAsync(arrayOf("loadfile", path))
                } else {
                    // Load through command (async by default)
                    command(arrayOf("loadfile", path))
                }
            }
            PlayerType.ANDROID -> {
                androidPlayer?.open(path)
            }
            // Any previous engine is destroyed first, so only one NativeAVVideo ever draws into
            // the shared Surface. A failed open or a thrown exception sets ERROR and notifies
            // onErrorListener, while success sets PREPARED without starting playback.
            PlayerType.NATIVEAVVIDEO -> {
                try {
                    // NativeAVVideo uses requestSeek(0) to preload content, then start()/resume() to begin playback.
                    nativeAVVideo?.destroy()
                    // surface!! throws if the Surface has been released. The outer catch turns
                    // that into the ERROR state and an error callback.
                    nativeAVVideo = NativeAVVideo(
                        engineStartTime,
                        path,
                        surface!!
                    )
                    
                    // Open the video file - this prepares the player
                    val openResult = nativeAVVideo?.open() ?: -1
                    if (openResult == 0) {
                        currentState = PlayerState.PREPARED
                        // Seeking to time 0 right after open preloads the first frame, so play()
                        // can begin from a prepared position.
                        nativeAVVideo?.requestSeek(0)
                        Log.d("MpvPlayer", "NativeAVVideo successfully opened: $path")
                        
                        // Query rotation and adjust SurfaceTexture buffer size
                        try {
                            videoRotationDegrees = nativeAVVideo?.getRotation() ?: 0
                            Log.d("MpvPlayer", "NativeAVVideo rotation: ${videoRotationDegrees}°")
                            
                            // Get video dimensions
                            val videoSize = nativeAVVideo?.getVideoSize()
                            if (videoSize != null) {
                                val (videoWidth, videoHeight) = videoSize.width to videoSize.height
                                
                                // Adjust SurfaceTexture buffer size according to rotation
                                val mod = ((videoRotationDegrees % 360) + 360) % 360
                                // Quarter-turn rotations swap the buffer axes. A 1920x1080 stream
                                // rotated by 90° gets a 1080x1920 buffer, while 0° or 180° keeps
                                // 1920x1080.
                                val (bufWidth, bufHeight) = if (mod == 90 || mod == 270) {
                                      videoHeight to videoWidth
                                  } else {
                                      videoWidth to videoHeight
                                  }
                                
                                try {
                                    textureEntry?.surfaceTexture()?.setDefaultBufferSize(bufWidth, bufHeight)
                                    Log.d("MpvPlayer", "Adjusted SurfaceTexture buffer to ${bufWidth}x${bufHeight} for rotation ${mod}°")
                                } catch (e: Exception) {
                                    Log.w("MpvPlayer", "Failed to adjust SurfaceTexture buffer size: ${e.message}")
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("MpvPlayer", "Failed to query/apply rotation: ${e.message}")
                        }
                        
                        // Don't auto-start playback - let manual play() control this
                    } else {
                        // A non-zero open() result is reported both as the ERROR state and through
                        // the Flutter error callback. The engine object stays referenced until the
                        // next load or dispose().
                        Log.e("MpvPlayer", "Failed to open video file: $path, error code: $openResult")
                        currentState = PlayerState.ERROR
                        onErrorListener?.invoke("Failed to open video file")
                    }
                } catch (e: Exception) {
                    Log.e("MpvPlayer", "Error loading file with NativeAVVideo: ${e.message}", e)
                    currentState = PlayerState.ERROR
                    onErrorListener?.invoke("Error loading file: ${e.message}")
                }
            }
        }
    }
    
    /**
     * Cached rotation of the NATIVEAVVIDEO stream, filled in by loadFile() and returned as-is by
     * getVideoRotation(). It is reset to 0 by dispose() and by the NativeAVVideo cleanup.
     */
    private var videoRotationDegrees: Int = 0

    /**
     * Throws when not initialized. MPV only clears the pause property. ANDROID delegates and
     * receives its state change later through onStateChanged(). NATIVEAVVIDEO decides between
     * start() and resume() from currentState.
     */
    fun play() {
        if (!isInitialized) {
            throw IllegalStateException("Player not initialized")
        }
        
        Log.d("MpvPlayer", "Play called on player type: $currentPlayerType, current state: $currentState")
        
        when (currentPlayerType) {
            PlayerType.MPV -> {
                MPVLib.setPropertyBoolean(mpvInstancePtr, "pause", false)
            }
            PlayerType.ANDROID -> {
                androidPlayer?.play()
            }
            PlayerType.NATIVEAVVIDEO -> {
                try {
                    // If prepared, stopped or idle, start; otherwise resume
                    if (currentState == PlayerState.PREPARED || currentState == PlayerState.STOPPED || currentState == PlayerState.IDLE) {
                        // start() is used from PREPARED, STOPPED or IDLE, and only a result of
                        // exactly 0 moves the state to PLAYING. A null engine gives a null result,
                        // which lands in the error branch.
                        val startResult = nativeAVVideo?.start()
                        if (startResult == 0) {
                            currentState = PlayerState.PLAYING
                            Log.d("MpvPlayer", "NativeAVVideo playback started/resumed")
                        } else {
                            Log.e("MpvPlayer", "Failed to start NativeAVVideo playback, error code: $startResult")
                            currentState = PlayerState.ERROR
                        }
                    } else {
                        nativeAVVideo?.resume()
                        currentState = PlayerState.PLAYING
                        Log.d("MpvPlayer", "NativeAVVideo playback started/resumed")
                    }
                } catch (e: Exception) {
                    Log.e("MpvPlayer", "Error starting NativeAVVideo playback: ${e.message}", e)
                    currentState = PlayerState.ERROR
                }
            }
        }
    }

    /**
     * Throws when not initialized. For NATIVEAVVIDEO the state becomes PAUSED whatever it was
     * before, which makes the next play() call resume() rather than start().
     */
    fun pause() {
        if (!isInitialized) {
            throw IllegalStateException("Player not initialized")
        }
        
        when (currentPlayerType) {
            PlayerType.MPV -> {
                MPVLib.setPropertyBoolean(mpvInstancePtr, "pause", true)
            }
            PlayerType.ANDROID -> {
                androidPlayer?.pause()
            }
            PlayerType.NATIVEAVVIDEO -> {
                try {
                    nativeAVVideo?.pause()
                    currentState = PlayerState.PAUSED
                    Log.d("MpvPlayer", "NativeAVVideo playback paused")
                } catch (e: Exception) {
                    Log.e("MpvPlayer", "Error pausing NativeAVVideo playback: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Returns null when not initialized or when the backend cannot answer. Callers such as
     * switchPlayerType() compare the result with true, so null counts as not playing.
     */
    fun isPlaying(): Boolean? {
        if (!isInitialized) return null
        
        return when (currentPlayerType) {
            PlayerType.MPV -> {
                // pause is the only signal used for MPV. The result is its negation, and a failed
                // property read propagates as null.
                val isPaused = MPVLib.getPropertyBoolean(mpvInstancePtr, "pause")
                if (isPaused != null) !isPaused else null
            }
            PlayerType.ANDROID -> {
                androidPlayer?.isPlaying()
            }
            PlayerType.NATIVEAVVIDEO -> {
                try {
                    // The engine's own pause flag wins. currentState is used only when there is no
                    // engine or the query throws.
                    val paused = nativeAVVideo?.isPaused()
                    if (paused != null) {
                        !paused
                    } else {
                        // Fallback to using currentState
                        currentState == PlayerState.PLAYING
                    }
                } catch (e: Exception) {
                    Log.w("MpvPlayer", "isPlaying check failed for NativeAVVideo: ${e.message}")
                    currentState == PlayerState.PLAYING
                }
            }
        }
    }

    /**
     * Throws when not initialized. MPV stop is sent asynchronously and its outcome only appears in
     * eventCommandReply(). NATIVEAVVIDEO stops and closes the engine but keeps the object, which
     * the next loadFile() or dispose() destroys.
     */
    fun stop() {
        if (!isInitialized) {
            throw IllegalStateException("Player not initialized")
        }
        
        when (currentPlayerType) {
            PlayerType.MPV -> {
                commandAsync(arrayOf("stop"))
            }
            PlayerType.ANDROID -> {
                androidPlayer?.stop()
            }
            PlayerType.NATIVEAVVIDEO -> {
                try {
                    nativeAVVideo?.stop()
                    nativeAVVideo?.close()
                    currentState = PlayerState.STOPPED
                    Log.d("MpvPlayer", "NativeAVVideo playback stopped")
                } catch (e: Exception) {
                    Log.e("MpvPlayer", "Error stopping NativeAVVideo playback: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Returns seconds. MPV reads time-pos and ANDROID uses getPosition(). NATIVEAVVIDEO converts
     * the engine's PTS from microseconds, so 2,500,000 becomes 2.5 s, and a missing engine reports
     * 0.0 rather than null.
     */
    fun getCurrentPosition(): Double? {
        if (!isInitialized) return null
        return when (currentPlayerType) {
            PlayerType.MPV -> MPVLib.getPropertyDouble(mpvInstancePtr, "time-pos")
            PlayerType.ANDROID -> androidPlayer?.getPosition()
            PlayerType.NATIVEAVVIDEO -> {
                try {
                    // The elvis fallback means the position reads as 0 before any file is loaded
                    // on this backend.
                    val ptsUs = nativeAVVideo?.getPts() ?: 0L
                    // Convert microseconds to seconds
                    val seconds = ptsUs / 1_000_000.0
                    Log.d("MpvPlayer", "NativeAVVideo current position: $seconds seconds")
                    seconds
                } catch (e: Exception) {
                    Log.e("MpvPlayer", "Failed to get position from NativeAVVideo: ${e.message}")
                    null
                }
            }
        }
    }

    // Seek with dragging mode (keyframe seek while dragging, exact seek otherwise)
    fun seekTo(position: Double, dragging: Boolean = false) {
        // Fire-and-forget wrapper: the reply id from seekToAsync() is discarded.
        seekToAsync(position, dragging)
    }
    
    // Async seek that returns the reply ID for tracking (MPV only, others return null)
    fun seekToAsync(position: Double, dragging: Boolean = false): Long? {
        // Only the MPV branch returns a reply id. The ANDROID and NATIVEAVVIDEO branches always
        // return null even on success, so null does not signal failure for them.
        if (!isInitialized) {
            Log.w("MpvPlayer", "Player not initialized")
            return null
        }
        
        return when (currentPlayerType) {
            PlayerType.MPV -> {
                try {
                    // position.toString() yields the decimal seconds mpv expects, for example 12.5
                    // becomes "12.5". While dragging, keyframe seeks trade accuracy for speed, and
                    // on release an exact seek lands on the requested frame.
                    val args = if (dragging) {
                        // Fast seek during dragging - prioritize keyframes for responsiveness
                        arrayOf("seek", position.toString(), "absolute+keyframes")
                    } else {
                        // Precise seek when stopped - use exact for accuracy
                        arrayOf("seek", position.toString(), "absolute+exact")
                    }
                    
                    val replyId = MPVLib.commandAsync(mpvInstancePtr, args)
                    Log.v("MpvPlayer", "Async seek to $position (dragging=$dragging), reply ID: $replyId")
                    replyId
                } catch (e: Exception) {
                    Log.e("MpvPlayer", "Failed to async seek to $position", e)
                    null
                }
            }
            PlayerType.ANDROID -> {
                androidPlayer?.seek(position)
                null
            }
            // Multiplies the requested media seconds by currentSpeed to get the engine's timeline
            // position. At speed 2.0, a seek to 10 s becomes 20 s, or 20,000,000 µs. A speed of 0
            // or less uses the position unchanged.
            PlayerType.NATIVEAVVIDEO -> {
                try {
                    // Convert media time (seconds) to timeline time by multiplying with current speed
                    val timelineSeconds = if (currentSpeed > 0.0) position * currentSpeed else position
                    val timelineMicros = (timelineSeconds * 1_000_000).toLong()
                    nativeAVVideo?.requestSeek(timelineMicros)
                    Log.v("MpvPlayer", "NativeAVVideo seek media=$position s -> timeline=${timelineSeconds}s (PTS: ${timelineMicros}) @speed=${currentSpeed}")
                    null // NativeAVVideo seek is not tracked by ID
                } catch (e: Exception) {
                    Log.e("MpvPlayer", "Failed to seek with NativeAVVideo: ${e.message}", e)
                    null
                }
            }
        }
    }

    /**
     * Takes a 0..1 volume. MPV and NATIVEAVVIDEO both map it to 0..100 with clamping: 0.5 becomes
     * 50 and 1.3 becomes 100. ANDROID only logs. Throws when not initialized.
     */
    fun setVolume(volume: Double) {
        if (!isInitialized) {
            throw IllegalStateException("Player not initialized")
        }
        
        when (currentPlayerType) {
            PlayerType.MPV -> {
                MPVLib.setPropertyDouble(mpvInstancePtr, "volume", (volume * 100.0).coerceIn(0.0, 100.0))
            }
            PlayerType.ANDROID -> {
                Log.d("MpvPlayer", "Volume control not implemented for AndroidPlayer")
            }
            // toInt() truncates after clamping, so 0.555 becomes 55.5 and then 55.
            PlayerType.NATIVEAVVIDEO -> {
                // Map [0,1] volume to NativeAVVideo's volume param in range [0,100]
                val normalized = (volume * 100.0).coerceIn(0.0, 100.0).toInt()
                try {
                    nativeAVVideo?.setVolume(normalized)
                    Log.v("MpvPlayer", "NativeAVVideo volume set to $normalized")
                } catch (e: Exception) {
                    Log.w("MpvPlayer", "Failed to set volume for NativeAVVideo: ${e.message}")
                }
            }
        }
    }

    /**
     * MPV-only in effect: it returns silently unless an MPV handle exists, so it changes nothing
     * for the other backends. The SurfaceTexture buffer and mpv's android-surface-size are updated
     * together so that mpv renders at the buffer's real size.
     */
    fun setVideoSize(width: Int, height: Int) {
        if (!isInitialized) return
        // The textureEntry check also protects the surfaceTexture() call on the next line.
        if (textureEntry == null || mpvInstancePtr == 0L) return
        textureEntry?.surfaceTexture()?.setDefaultBufferSize(width, height)
        MPVLib.setPropertyString(mpvInstancePtr, "android-surface-size", "${width}x$height")
    }

    /**
     * MPV reads the duration property and ANDROID delegates. NATIVEAVVIDEO always returns null, so
     * callers must tolerate a missing duration for that backend.
     */
    fun getDuration(): Double? {
        if (!isInitialized) return null
        return when (currentPlayerType) {
            PlayerType.MPV -> MPVLib.getPropertyDouble(mpvInstancePtr, "duration")
            PlayerType.ANDROID -> androidPlayer?.getDuration()
            PlayerType.NATIVEAVVIDEO -> {
                // Duration is not implemented for NativeAVVideo
                Log.d("MpvPlayer", "Duration not implemented for NativeAVVideo")
                null
            }
        }
    }

    /**
     * No-op when not initialized, so calling it twice is harmless. Backend teardown runs first,
     * then the shared Surface and texture are released, and the fields are reset so that
     * initialize() can build a new backend. currentPath and currentSpeed survive, which
     * switchPlayerType() relies on for the path.
     */
    fun dispose() {
        if (isInitialized) {
            Log.d("MpvPlayer", "Disposing player instance #$instanceId (type: $currentPlayerType)")
            
            // Each backend's teardown is wrapped separately except MPV's detach/remove/destroy
            // sequence. An exception there would propagate out of dispose() before the Surface and
            // texture are released.
            when (currentPlayerType) {
                PlayerType.MPV -> {
                    // Stop playback before cleanup
                    try {
                        commandAsync(arrayOf("stop"))
                    } catch (e: Exception) {
                        Log.w("MpvPlayer", "Error stopping MPV playback: ${e.message}")
                    }
                    
                    // Detach surface and remove observer before destroy
                    MPVLib.detachSurface(mpvInstancePtr)
                    // The observer is removed before destroy so that no callback arrives for a
                    // handle that is being freed.
                    MPVLib.removeObserver(this)
                    MPVLib.destroy(mpvInstancePtr)
                    mpvInstancePtr = 0L
                }
                PlayerType.ANDROID -> {
                    try {
                        androidPlayer?.stop()
                        androidPlayer?.release()
                        androidPlayer = null
                    } catch (e: Exception) {
                        Log.w("MpvPlayer", "Error stopping AndroidPlayer: ${e.message}")
                    }
                }
                PlayerType.NATIVEAVVIDEO -> {
                    try {
                        nativeAVVideo?.stop()
                        nativeAVVideo?.close()
                        // Destroy NativeAVVideo resources
                        nativeAVVideo?.destroy()
                        nativeAVVideo = null
                        Log.d("MpvPlayer", "NativeAVVideo resources cleaned up")
                    } catch (e: Exception) {
                        Log.w("MpvPlayer", "Error stopping NativeAVVideo: ${e.message}")
                    }
                }
            }
            
            // Clean up texture and surface
            surface?.release()
            // Released only after the backend has let go of it, so the native side never renders
            // into a released Surface.
            surface = null
            textureEntry?.release()
            textureEntry = null
            // Clearing the flag lets a later initialize() or switchPlayerType() build a fresh
            // backend.
            isInitialized = false
            currentState = PlayerState.IDLE
            videoRotationDegrees = 0
            Log.d("MpvPlayer", "Player instance #$instanceId disposed")
        }
    }
    
    /**
     * Used only on NATIVEAVVIDEO init failure. isInitialized is still false at that point, so it
     * is not touched. The whole body shares one try, so an exception from destroy() skips
     * releasing the Surface and texture.
     */
    private fun cleanupNativeAVVideoResources() {
        try {
            nativeAVVideo?.destroy()
            nativeAVVideo = null
            surface?.release()
            surface = null
            textureEntry?.release()
            textureEntry = null
            videoRotationDegrees = 0
        } catch (e: Exception) {
            Log.w("MpvPlayer", "Error cleaning up NativeAVVideo resources: ${e.message}")
        }
    }
    
    /**
     * Used only on AndroidPlayer init failure. It releases the player before the Surface it was
     * drawing into, and the texture last.
     */
    private fun cleanupAndroidPlayerResources() {
        try {
            androidPlayer?.release()
            androidPlayer = null
            surface?.release()
            surface = null
            textureEntry?.release()
            textureEntry = null
        } catch (e: Exception) {
            Log.w("MpvPlayer", "Error cleaning up AndroidPlayer resources: ${e.message}")
        }
    }

    // InstanceAwareObserver implementation

    override fun eventProperty(mpvPtr: Long, property: String) {}
    /**
     * None of the property-change overloads react to anything, and no properties are observed by
     * this class.
     */
    override fun eventProperty(mpvPtr: Long, property: String, value: Long) {}
    override fun eventProperty(mpvPtr: Long, property: String, value: Boolean) {}
    override fun eventProperty(mpvPtr: Long, property: String, value: String) {}
    override fun eventProperty(mpvPtr: Long, property: String, value: Double) {}
    override fun eventProperty(property: String) {}
    override fun eventProperty(property: String, value: Long) {}
    override fun eventProperty(property: String, value: Boolean) {}
    override fun eventProperty(property: String, value: String) {}
    override fun eventProperty(property: String, value: Double) {}
    /**
     * The overload without a pointer cannot tell which instance an event belongs to, so it is
     * ignored. The pointer-aware overload below does the filtering.
     */
    override fun event(eventId: Int) {}

    
    /**
     * The observer is shared across instances, so events are filtered by pointer. Only event ID 8
     * (file loaded) is acted on, and only by logging.
     */
    override fun event(mpvPtr: Long, eventId: Int) {
        // Only process events for this specific MPV instance
        if (mpvPtr == mpvInstancePtr) {
            when (eventId) {
                8 -> {
                    // Video dimensions are now available
                    Log.d("MpvPlayer", "Video file loaded, video dimensions are now available")
                }
            }
        }
    }
    
    /**
     * Receives the outcome of commands sent through commandAsync(), command() in async mode, and
     * seekToAsync(). Replies for other instances are dropped by the pointer check. Errors are
     * logged only, so callers never learn of a failed async command.
     */
    override fun eventCommandReply(mpvPtr: Long, replyId: Long, errorCode: Int) {
        if (mpvPtr != mpvInstancePtr) return
        
        // Zero means success, and any other value is logged as a failure code.
        if (errorCode == 0) {
            Log.v("MpvPlayer", "Async command completed successfully, command ID: $replyId")
        } else {
            Log.w("MpvPlayer", "Async command failed, command ID: $replyId, error code: $errorCode")
        }
    }

    /**
     * Requires an MPV handle, so it returns false on the other backends. It resizes the buffer
     * through setVideoSize(), then resets mpv's aspect, rotation, alignment, pan and zoom
     * properties. Each group has its own try, so a failure in one group is logged and the rest are
     * still applied, and the method still returns true.
     */
    fun setOutputSize(width: Int, height: Int): Boolean {
        return try {
            // The `return false` inside the try exits the method itself.
            if (!isInitialized || mpvInstancePtr == 0L) {
                Log.w("MpvPlayer", "Cannot set output size: player not initialized")
                return false
            }
            // Stored before any property is applied, so getOutputSize() reports the requested size
            // even when a later step fails.
            outputWidth = width
            outputHeight = height
            Log.d("MpvPlayer", "Setting output size to ${width}x$height for instance #$instanceId")
            
            // Update the surface size to match the output size
            try {
                // setVideoSize() repeats the initialized/handle guard, so for MPV it always
                // reaches both the buffer resize and android-surface-size.
                setVideoSize(width, height)
                Log.d("MpvPlayer", "Updated surface size to match output size")
            } catch (e: Exception) {
                Log.w("MpvPlayer", "Failed to update surface size: ${e.message}")
            }
            
            try {
                // Maintain aspect ratio
                MPVLib.setPropertyString(mpvInstancePtr, "keepaspect", "yes")
                Log.d("MpvPlayer", "Set keepaspect=yes")
            } catch (e: Exception) {
                Log.w("MpvPlayer", "Failed to set keepaspect: ${e.message}")
            }
            // Disable auto rotation and ensure no rotation transformations
            try {
                // Turns off automatic rotation and forces video-rotate to 0, so MPV frames come
                // out unrotated. getVideoRotation() falls back to video-rotate, so after this it
                // reports 0 unless video-params/rotate gives a quarter turn.
                MPVLib.setPropertyString(mpvInstancePtr, "autorotate", "no")
                MPVLib.setPropertyString(mpvInstancePtr, "video-rotate", "0")
                Log.d("MpvPlayer", "Disabled auto rotation, set video-rotate=0")
            } catch (e: Exception) {
                Log.w("MpvPlayer", "Failed to set rotation: ${e.message}")
            }
            
            // Explicitly set scaling parameters
            try {
                // Center the video
                MPVLib.setPropertyString(mpvInstancePtr, "video-align-x", "0")
                // In mpv the align range is -1..1, so 0 on both axes centers the picture inside
                // the output area.
                MPVLib.setPropertyString(mpvInstancePtr, "video-align-y", "0")
                Log.d("MpvPlayer", "Set video alignment to center")
            } catch (e: Exception) {
                Log.w("MpvPlayer", "Failed to set video alignment: ${e.message}")
            }
            
            try {
                // Set video scaling mode
                MPVLib.setPropertyString(mpvInstancePtr, "video-aspect-override", "no")
                MPVLib.setPropertyString(mpvInstancePtr, "video-unscaled", "no")
                MPVLib.setPropertyString(mpvInstancePtr, "video-output-levels", "auto")
                Log.d("MpvPlayer", "Set video scaling mode and output levels")
            } catch (e: Exception) {
                Log.w("MpvPlayer", "Failed to set video scaling: ${e.message}")
            }
            
            try {
                // Explicitly set video display parameters
                MPVLib.setPropertyString(mpvInstancePtr, "video-pan-x", "0")
                MPVLib.setPropertyString(mpvInstancePtr, "video-pan-y", "0")
                MPVLib.setPropertyString(mpvInstancePtr, "video-zoom", "0")
                MPVLib.setPropertyString(mpvInstancePtr, "video-aspect", "-1")
                Log.d("MpvPlayer", "Set video display parameters - pan, zoom, aspect")
            } catch (e: Exception) {
                Log.w("MpvPlayer", "Failed to set video display parameters: ${e.message}")
            }
            
            Log.d("MpvPlayer", "Successfully set output size to ${width}x$height for instance #$instanceId")
            true
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Failed to set output size: ${e.message}")
            false
        }
    }

    /**
     * Returns the last requested size, or the initial 1920x1080, not the size the video actually
     * renders at.
     */
    fun getOutputSize(): Pair<Int, Int> {
        return Pair(outputWidth, outputHeight)
    }

    // 获取视频分辨率信息
    fun getVideoWidth(): Int? {
        // Each branch checks its own backend handle, so calls before initialize() or after
        // dispose() log and return null instead of throwing.
        return when (currentPlayerType) {
            PlayerType.MPV -> {
                if (!isInitialized || mpvInstancePtr == 0L) {
                    Log.w("MpvPlayer", "Cannot get video width: MPV not initialized")
                    null
                } else {
                    try {
                        // dwidth is mpv's display width after aspect correction, read through
                        // getPropertyLong(). Unlike the other backends, this branch does not
                        // filter out 0.
                        getPropertyLong("dwidth")?.toInt()
                    } catch (e: Exception) {
                        Log.w("MpvPlayer", "Failed to get video width from MPV: ${e.message}")
                        null
                    }
                }
            }
            PlayerType.ANDROID -> {
                if (!isInitialized || androidPlayer == null) {
                    Log.w("MpvPlayer", "Cannot get video width: AndroidPlayer not initialized")
                    null
                } else {
                    try {
                        // takeIf turns 0 or a negative width, typical before the stream is parsed,
                        // into null.
                        androidPlayer?.getVideoWidth()?.takeIf { it > 0 }
                    } catch (e: Exception) {
                        Log.w("MpvPlayer", "Failed to get video width from AndroidPlayer: ${e.message}")
                        null
                    }
                }
            }
            PlayerType.NATIVEAVVIDEO -> {
                if (!isInitialized || nativeAVVideo == null) {
                    Log.w("MpvPlayer", "Cannot get video width: NativeAVVideo not initialized")
                    null
                } else {
                    try {
                        nativeAVVideo?.getVideoSize()?.width?.takeIf { it > 0 }
                    } catch (e: Exception) {
                        Log.w("MpvPlayer", "Failed to get video width from NativeAVVideo: ${e.message}")
                        null
                    }
                }
            }
        }
    }

    fun getVideoHeight(): Int? {
        // Mirrors getVideoWidth(): dheight for MPV, and the positive-only filter for the other two
        // backends.
        return when (currentPlayerType) {
            PlayerType.MPV -> {
                if (!isInitialized || mpvInstancePtr == 0L) {
                    Log.w("MpvPlayer", "Cannot get video height: MPV not initialized")
                    null
                } else {
                    try {
                        getPropertyLong("dheight")?.toInt()
                    } catch (e: Exception) {
                        Log.w("MpvPlayer", "Failed to get video height from MPV: ${e.message}")
                        null
                    }
                }
            }
            PlayerType.ANDROID -> {
                if (!isInitialized || androidPlayer == null) {
                    Log.w("MpvPlayer", "Cannot get video height: AndroidPlayer not initialized")
                    null
                } else {
                    try {
                        androidPlayer?.getVideoHeight()?.takeIf { it > 0 }
                    } catch (e: Exception) {
                        Log.w("MpvPlayer", "Failed to get video height from AndroidPlayer: ${e.message}")
                        null
                    }
                }
            }
            PlayerType.NATIVEAVVIDEO -> {
                if (!isInitialized || nativeAVVideo == null) {
                    Log.w("MpvPlayer", "Cannot get video height: NativeAVVideo not initialized")
                    null
                } else {
                    try {
                        nativeAVVideo?.getVideoSize()?.height?.takeIf { it > 0 }
                    } catch (e: Exception) {
                        Log.w("MpvPlayer", "Failed to get video height from NativeAVVideo: ${e.message}")
                        null
                    }
                }
            }
        }
    }

    fun getVideoRotation(): Int? {
        if (!isInitialized) return null
        
        return when (currentPlayerType) {
            PlayerType.MPV -> {
                // Prefers the rotation from the decoded frame parameters and accepts only 90, 180
                // or 270. Any other value, or a failed read, falls back to the video-rotate
                // property, defaulting to 0. For example, a frame rotation of 0 returns
                // video-rotate, which is "0" after setOutputSize().
                try {
                    // First try to get actual video frame rotation
                    val frameRotate = try { getPropertyLong("video-params/rotate") } catch (e: Exception) { null }?.toInt()
                    
                    // If not available, fallback to display rotation property
                    if (frameRotate == null || (frameRotate != 90 && frameRotate != 180 && frameRotate != 270)) {
                        (getPropertyLong("video-rotate") ?: 0L).toInt()
                    } else {
                        frameRotate
                    }
                } catch (e: Exception) { 
                    // Any failure in the MPV branch reports 0 rather than null, while ANDROID
                    // reports null on failure.
                    0 
                }
            }
            PlayerType.ANDROID -> {
                try {
                    androidPlayer?.getVideoRotation()
                } catch (e: Exception) { 
                    null 
                }
            }
            PlayerType.NATIVEAVVIDEO -> {
                // Cached at load time rather than queried, so it stays 0 until a file has been
                // loaded successfully.
                videoRotationDegrees
            }
        }
    }
    
    /**
     * Each setter replaces the previous callback. Only one listener of each kind is kept.
     */
    fun setOnStateChangeListener(listener: ((PlayerState) -> Unit)) {
        onStateChangeListener = listener
    }
    
    fun setOnErrorListener(listener: ((String) -> Unit)) {
        onErrorListener = listener
    }
    
    fun setOnPositionUpdateListener(listener: ((Double, Double) -> Unit)) {
        onPositionUpdateListener = listener
    }
    
    /**
     * Lets callers reach the SurfaceTexture behind the Flutter texture, for example to inspect or
     * resize its buffer.
     */
    fun getSurfaceTexture(): SurfaceTexture? = textureEntry?.surfaceTexture()
    
    /**
     * MPV-only: it returns without doing anything unless an MPV handle exists.
     */
    fun setCustomSurface(customSurface: Surface) {
        // The MPV backend is checked through the handle rather than currentPlayerType. The handle
        // is nonzero only after a successful initializeMpv().
        if (mpvInstancePtr == 0L) return
        
        // Detach old surface if exists
        if (surface != null) {
            // The old surface is detached before it is released, so mpv never draws into a
            // released Surface. This also releases the Surface built on the Flutter texture, which
            // then stops receiving frames.
            MPVLib.detachSurface(mpvInstancePtr)
            surface?.release()
        }
        
        // Store the custom surface
        surface = customSurface
        
        // Attach the new surface directly
        MPVLib.attachSurface(mpvInstancePtr, customSurface)
        
        // From here on, dispose() releases the custom surface because it now sits in the surface
        // field.
        Log.d("MpvPlayer", "Set custom surface for instance #$instanceId")
    }
    
    /**
     * Saves the path, position and playing flag, disposes the current backend, initializes the new
     * one and replays the saved state. Because initialize() may fall back to MPV, the active
     * backend afterwards can differ from newType even when this returns true. The Flutter texture
     * id also changes, so callers must fetch getTextureId() again.
     */
    fun switchPlayerType(newType: PlayerType): Boolean {
        // Switching to the type already active keeps the current backend and texture untouched.
        if (currentPlayerType == newType) return true
        
        Log.d("MpvPlayer", "Switching player type from $currentPlayerType to $newType")
        
        // Save current state
        val savedPath = currentPath
        // Read before dispose(), because every getter returns null once isInitialized is cleared.
        val savedPosition = getCurrentPosition() ?: 0.0
        val wasPlaying = isPlaying() == true
        
        // Clean up current player
        dispose()
        
        // Switch to new type
        currentPlayerType = newType
        // initialize() builds a new texture and Surface, because dispose() released the old ones.
        val initResult = initialize()
        
        // Without a saved path nothing is reloaded, and the new backend is left idle.
        if (initResult && savedPath != null) {
            // Reload file and restore state
            loadFile(savedPath, true)
            // A position of exactly 0 is not restored, since loading already starts at the
            // beginning.
            if (savedPosition > 0.0) {
                seekTo(savedPosition)
            }
            if (wasPlaying) {
                // Playback resumes only if isPlaying() returned exactly true before the switch.
                play()
            }
        }
        
        return initResult
    }
    
    /**
     * True also after a failed ANDROID or NATIVEAVVIDEO init fell back to MPV.
     */
    fun isMpvBackend(): Boolean = currentPlayerType == PlayerType.MPV
    
    /**
     * Like setOutputSize(), this needs an MPV handle and returns false otherwise. It resizes the
     * buffer, then resets aspect, zoom, pan and alignment in one try block, so the first failing
     * property skips the rest while the method still returns true.
     */
    fun setOutputSizeWithFit(width: Int, height: Int, fitMode: Boolean = true): Boolean {
        return try {
            if (!isInitialized || mpvInstancePtr == 0L) {
                Log.w("MpvPlayer", "Cannot set output size: player not initialized")
                return false
            }
            outputWidth = width
            outputHeight = height
            // fitMode only picks the label "contain" or "cover" that appears in the log message.
            val fit = if (fitMode) "contain" else "cover"
            Log.d("MpvPlayer", "Setting output size to ${width}x${height} with fit mode: $fit")

            // Update the surface size to the requested output size
            setVideoSize(width, height)

            // Disable internal scaling/cropping to preserve source resolution and aspect
            try {
                // Passing -1 for video-aspect makes mpv use the stream's own aspect ratio, and
                // zero zoom and pan leave the picture untransformed inside the output.
                MPVLib.setPropertyString(mpvInstancePtr, "keepaspect", "yes")
                MPVLib.setPropertyString(mpvInstancePtr, "video-aspect", "-1") // Use video's native aspect ratio
                MPVLib.setPropertyString(mpvInstancePtr, "video-aspect-override", "no")
                MPVLib.setPropertyString(mpvInstancePtr, "video-zoom", "0")
                MPVLib.setPropertyString(mpvInstancePtr, "video-pan-x", "0")
                MPVLib.setPropertyString(mpvInstancePtr, "video-pan-y", "0")
                MPVLib.setPropertyString(mpvInstancePtr, "video-align-x", "0")
                MPVLib.setPropertyString(mpvInstancePtr, "video-align-y", "0")
                Log.d("MpvPlayer", "Set MPV to output original video dimensions, scaling will be handled by compositor")
            } catch (e: Exception) {
                Log.w("MpvPlayer", "Failed to set MPV properties: ${e.message}")
            }

            Log.d("MpvPlayer", "Successfully configured output size - MPV will output original dimensions, compositor will handle scaling")
            true
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Failed to set output size with fit: ${e.message}")
            false
        }
    }

    /**
     * The getProperty* helpers are MPV-only: with no handle, as on the other backends, they log
     * and return null. Exceptions from the native read are caught, so null covers both "not ready"
     * and "read failed".
     */
    fun getPropertyLong(property: String): Long? {
        if (!isInitialized || mpvInstancePtr == 0L) {
            Log.w("MpvPlayer", "Cannot get property $property: player not initialized")
            return null
        }
        
        return try {
            MPVLib.getPropertyLong(mpvInstancePtr, property)
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Error getting property $property: ${e.message}")
            null
        }
    }
    
    /**
     * Same guard and error handling as getPropertyLong(), for boolean properties.
     */
    fun getPropertyBoolean(property: String): Boolean? {
        if (!isInitialized || mpvInstancePtr == 0L) {
            Log.w("MpvPlayer", "Cannot get property $property: player not initialized")
            return null
        }
        
        return try {
            MPVLib.getPropertyBoolean(mpvInstancePtr, property)
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Error getting property $property: ${e.message}")
            null
        }
    }
    
    /**
     * Same guard and error handling as getPropertyLong(), for floating-point properties.
     */
    fun getPropertyDouble(property: String): Double? {
        if (!isInitialized || mpvInstancePtr == 0L) {
            Log.w("MpvPlayer", "Cannot get property $property: player not initialized")
            return null
        }
        
        return try {
            MPVLib.getPropertyDouble(mpvInstancePtr, property)
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Error getting property $property: ${e.message}")
            null
        }
    }
    
    /**
     * Returns mpv's string form of the property, or null when not ready or when the read fails.
     */
    fun getProperty(property: String): String? {
        if (!isInitialized || mpvInstancePtr == 0L) {
            Log.w("MpvPlayer", "Cannot get property $property: player not initialized")
            return null
        }
        
        return try {
            MPVLib.getPropertyString(mpvInstancePtr, property)
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Error getting property $property: ${e.message}")
            null
        }
    }
    
    /**
     * The only setter that serves more than one backend. MPV passes the string through unchanged,
     * ANDROID always returns false, and NATIVEAVVIDEO understands only volume and mute.
     */
    fun setProperty(property: String, value: String): Boolean {
        if (!isInitialized) {
            Log.w("MpvPlayer", "Cannot set property $property: player not initialized")
            return false
        }
        
        // The MPV handle is checked per branch rather than up front, so the NATIVEAVVIDEO branch
        // works without one.
        return when (currentPlayerType) {
            PlayerType.MPV -> {
                if (mpvInstancePtr == 0L) {
                    Log.w("MpvPlayer", "Cannot set property $property: MPV instance not ready")
                    return false
                }
                try {
                    MPVLib.setPropertyString(mpvInstancePtr, property, value)
                    Log.d("MpvPlayer", "Set property $property = $value")
                    true
                } catch (e: Exception) {
                    Log.e("MpvPlayer", "Error setting property $property: ${e.message}")
                    false
                }
            }
            PlayerType.ANDROID -> {
                // AndroidPlayer doesn't support direct property setting in this implementation
                // For volume control, we should use setVolume method instead
                Log.w("MpvPlayer", "Property $property not supported for Android backend")
                false
            }
            PlayerType.NATIVEAVVIDEO -> {
                // Map common properties to NativeAVVideo counterparts
                return when (property) {
                    "volume" -> {
                        // The volume string uses mpv's 0..100 scale and is divided by 100 for
                        // setVolume(), which multiplies it back. "75" becomes 0.75 and then 75,
                        // "150" is clamped to 1.0 and then 100, and a non-numeric value returns
                        // false.
                        val v = value.toDoubleOrNull()
                        if (v == null) {
                            Log.w("MpvPlayer", "Invalid volume value: $value")
                            false
                        } else {
                            // Returns true even if no engine is loaded yet, because setVolume()
                            // ignores a null engine.
                            setVolume((v / 100.0).coerceIn(0.0, 1.0))
                            true
                        }
                    }
                    "mute" -> {
                        // Locale.ROOT keeps lowercasing independent of the device language, so
                        // "YES" and "TRUE" match on every locale.
                        val muted = when (value.lowercase(Locale.ROOT)) {
                            "1", "yes", "true" -> true
                            "0", "no", "false" -> false
                            else -> {
                                Log.w("MpvPlayer", "Invalid mute value: $value")
                                // This `return false` leaves setProperty() entirely, so an
                                // unrecognized mute value never reaches the engine.
                                return false
                            }
                        }
                        try {
                            // With no engine loaded the call is skipped, and the method still
                            // reports true.
                            nativeAVVideo?.setMute(muted)
                            Log.d("MpvPlayer", "Set native mute = $muted")
                            true
                        } catch (e: Exception) {
                            Log.e("MpvPlayer", "Error setting native mute: ${e.message}")
                            false
                        }
                    }
                    else -> {
                        Log.w("MpvPlayer", "Property $property not supported for NativeAVVideo")
                        false
                    }
                }
            }
        }
    }
    
    /**
     * MPV-only. No handle means false. Used for flags such as pause without going through
     * play()/pause().
     */
    fun setProperty(property: String, value: Boolean): Boolean {
        if (!isInitialized || mpvInstancePtr == 0L) {
            Log.w("MpvPlayer", "Cannot set property $property: player not initialized")
            return false
        }
        
        return try {
            MPVLib.setPropertyBoolean(mpvInstancePtr, property, value)
            Log.d("MpvPlayer", "Set property $property = $value")
            true
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Error setting property $property: ${e.message}")
            false
        }
    }
    
    /**
     * MPV-only, like the boolean overload. Values go to libmpv unchanged, with no clamping.
     */
    fun setProperty(property: String, value: Double): Boolean {
        if (!isInitialized || mpvInstancePtr == 0L) {
            Log.w("MpvPlayer", "Cannot set property $property: player not initialized")
            return false
        }
        
        return try {
            MPVLib.setPropertyDouble(mpvInstancePtr, property, value)
            Log.d("MpvPlayer", "Set property $property = $value")
            true
        } catch (e: Exception) {
            Log.e("MpvPlayer", "Error setting property $property: ${e.message}")
            false
        }
    }
    
    /**
     * The speed is not validated. currentSpeed is updated only after the backend call returned
     * without throwing, so a failed call keeps the previous seek conversion factor. For ANDROID
     * and NATIVEAVVIDEO, a missing player still counts as success.
     */
    fun setPlaybackSpeed(speed: Double): Boolean {
        if (!isInitialized) return false
        
        return when (currentPlayerType) {
            PlayerType.MPV -> {
                try {
                    MPVLib.setPropertyDouble(mpvInstancePtr, "speed", speed)
                    Log.d("MpvPlayer", "Set playback speed to $speed for MPV")
                    // Recorded after the native call, so a throw leaves currentSpeed at its
                    // previous value.
                    currentSpeed = speed
                    true
                } catch (e: Exception) {
                    Log.w("MpvPlayer", "setPlaybackSpeed failed on MPV: ${e.message}")
                    false
                }
            }
            PlayerType.ANDROID -> {
                try {
                    androidPlayer?.setPlaybackSpeed(speed)
                    Log.d("MpvPlayer", "Set playback speed to $speed for AndroidPlayer")
                    currentSpeed = speed
                    true
                } catch (e: Exception) {
                    Log.w("MpvPlayer", "setPlaybackSpeed failed on AndroidPlayer: ${e.message}")
                    false
                }
            }
            PlayerType.NATIVEAVVIDEO -> {
                try {
                    nativeAVVideo?.setPlaybackSpeed(speed)
                    Log.d("MpvPlayer", "Set playback speed to $speed for NativeAVVideo")
                    currentSpeed = speed
                    true
                } catch (e: Exception) {
                    Log.w("MpvPlayer", "setPlaybackSpeed failed on NativeAVVideo: ${e.message}")
                    false
                }
            }
        }
    }
    
    /**
     * Reports whether a backend is set up, not whether media is loaded.
     */
    fun isInitialized(): Boolean = isInitialized

    // AndroidPlayer.OnStateChangeListener
    override fun onStateChanged(
        player: AndroidPlayer,
        oldState: AndroidPlayer.State,
        newState: AndroidPlayer.State
    ) {
        // Map AndroidPlayer state to MpvPlayer state
        currentState = when (newState) {
            // One-to-one mapping of AndroidPlayer states, so the Flutter listener sees the same
            // lifecycle for this backend.
            AndroidPlayer.State.IDLE -> PlayerState.IDLE
            AndroidPlayer.State.PREPARING -> PlayerState.PREPARING
            AndroidPlayer.State.PREPARED -> PlayerState.PREPARED
            AndroidPlayer.State.PLAYING -> PlayerState.PLAYING
            AndroidPlayer.State.PAUSED -> PlayerState.PAUSED
            AndroidPlayer.State.STOPPED -> PlayerState.STOPPED
            AndroidPlayer.State.ERROR -> PlayerState.ERROR
        }
        // Invoked for every AndroidPlayer transition, including repeated ones. This is the only
        // place in this class that notifies onStateChangeListener.
        onStateChangeListener?.invoke(currentState)
    }
    
    // AndroidPlayer.OnErrorListener
    override fun onError(player: AndroidPlayer, code: Int, errorMessage: String) {
        // The Flutter error callback receives the code and message in one string, and currentState
        // becomes ERROR before it is called.
        Log.e("MpvPlayer", "AndroidPlayer error: $code - $errorMessage")
        currentState = PlayerState.ERROR
        onErrorListener?.invoke("AndroidPlayer error: $code - $errorMessage")
    }
    
    // AndroidPlayer.OnPositionUpdateListener
    override fun onPositionUpdate(player: AndroidPlayer, position: Double, duration: Double) {
        // Forwarded unchanged in seconds. Only the AndroidPlayer backend drives this callback in
        // this class.
        onPositionUpdateListener?.invoke(position, duration)
    }
    
}
