/*
 * Runs an editing timeline on two back-ends. Main video lives as segments in SegmentPlayerManager,
 * which supplies playback position, total duration and play state. PiP video, text, sticker,
 * filter, transition and audio tracks live in TrackManager and its compositor. initialize must
 * succeed before any add method except addCustomTransitionTrack will accept tracks, because it
 * connects segment position updates to trackManager and gives the compositor a time source. The
 * audio, filter, transition and video setters look up a track by id, check its kind, apply only
 * non-null arguments, and return false on a miss or an exception. Play, pause, both seeks, file
 * reloads and dispose all serialize on one reentrant lock.
 */
package com.example.flutter_mpv_player.manager

import android.content.Context
import android.util.Log
import android.util.Pair
import com.example.flutter_mpv_player.compositor.VideoCompositorManager
import com.example.flutter_mpv_player.export.VideoExportConfig
import com.example.flutter_mpv_player.export.VideoExporter
import com.example.flutter_mpv_player.track.AudioTrack
import com.example.flutter_mpv_player.track.BaseTrack
import com.example.flutter_mpv_player.track.FilterTrack
import com.example.flutter_mpv_player.track.SegmentPlayerManager
import com.example.flutter_mpv_player.track.TrackFactory
import com.example.flutter_mpv_player.track.TrackManager
import com.example.flutter_mpv_player.track.TransitionTrack
import com.example.flutter_mpv_player.track.VideoTrack
import io.flutter.view.TextureRegistry
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Both back-end managers and the text and sticker helpers are built in the constructor. Nothing
 * renders and no track is accepted until initialize has returned a texture id.
 */
class MpvVideoTrackManager(
    private val context: Context,
    private val textureRegistry: TextureRegistry
) {
    /**
     * Owns the compositor, the output texture and every track that is not a main segment.
     * getTrack, getTracksByType and getAllTracksInfo read from this instance.
     */
    private val trackManager = TrackManager(context, textureRegistry)

    /**
     * Holds the main-track segments. getCurrentPosition, getTotalDuration and the seek and play
     * results are read from here, so the timeline's clock follows the main track.
     */
    private val segmentPlayerManager = SegmentPlayerManager(context, textureRegistry)

    /**
     * The text and sticker helpers wrap the same trackManager instance. Tracks they add are
     * therefore visible through getTrack and the track listing methods of this class.
     */
    private val textTrackManager = TextTrackManager(trackManager)
    private val stickerTrackManager = StickerTrackManager(trackManager)

    /**
     * Set only by a successful initialize and cleared by dispose. The add methods and
     * clearMainTrackList refuse to work while it is false. The setters and removers do not check
     * it.
     */
    private var isInitialized = false
    /**
     * Serializes play, pause, seekTo jobs, seekToSync, file reloads and dispose. It is a
     * ReentrantLock, so a thread that already holds it can call seekToSync and play from inside
     * setVideoTrackProperties without blocking on itself.
     */
    private val operationLock = ReentrantLock()

    private val seekExecutor = Executors.newSingleThreadExecutor()
    /**
     * Seek jobs run on the Default dispatcher, off the caller's thread. With a SupervisorJob, a
     * failed seek job does not cancel the scope, so later seeks can still launch. Once dispose
     * cancels the scope, new launches start already cancelled.
     */
    private val seekScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The newest seek job. seekTo cancels it when a different request arrives, and dispose cancels
     * it before taking the lock.
     */
    private var pendingSeekJob: Job? = null
    /**
     * The position of the most recent seekTo request. A running job reads it after taking the lock
     * to see whether a newer request has replaced it. The starting value of -1.0 never equals a
     * real request until the first one is stored.
     */
    private var lastSeekPosition = -1.0
    private var lastSeekRequestTime = 0L
    private var lastIsDragging = false
    private val seekPauseThreshold = 1000L

    /**
     * Returns null when the segment manager throws. The public getCurrentPosition lets the
     * exception reach the caller instead.
     */
    private fun getCurrentPlaybackTime(): Double? {
        return try {
            segmentPlayerManager.getCurrentPosition()
        } catch (e: Exception) {
            Log.w(TAG, "Error getting current playback time", e)
            null
        }
    }

    /**
     * Walks trackManager, then its compositor, then the compositor's transitionTrackManager, and
     * tells the last one that a main track's geometry changed. A missing link is logged at verbose
     * level. Exceptions are logged and swallowed, so the caller's property update still succeeds.
     * Called after a main segment's position or size is synced.
     */
    private fun notifyTransitionManagerOfMainTrackChanges(trackId: String) {
        try {
            val compositor = trackManager.getCompositor()
            if (compositor != null) {
                val transitionManager = compositor.transitionTrackManager
                if (transitionManager != null) {
                    transitionManager.notifyMainTrackPropertiesChanged(trackId)
                    Log.d(TAG, "🎬 Notified transition manager of main track changes: $trackId")
                } else {
                    Log.v(TAG, "🎬 Transition manager not available for main track change notification")
                }
            } else {
                Log.v(TAG, "🎬 Compositor not available for main track change notification")
            }
        } catch (e: Exception) {
            Log.e(TAG, "🎬 Error notifying transition manager of main track changes for $trackId", e)
        }
    }

    /**
     * Same walk as notifyTransitionManagerOfMainTrackChanges, but it signals a shader change.
     * setTransitionTrackProperties also uses it after timing and parameter changes, so one setter
     * call can send up to three notifications.
     */
    private fun notifyTransitionShaderChanged(trackId: String) {
        try {
            // Get the video compositor from track manager
            val compositor = trackManager.getCompositor()
            if (compositor != null) {
                val transitionManager = compositor.transitionTrackManager
                if (transitionManager != null) {
                    transitionManager.notifyTransitionShaderChanged(trackId)
                    Log.d(TAG, "🎬 Notified transition manager of shader change: $trackId")
                } else {
                    Log.v(TAG, "🎬 Transition manager not available for shader change notification")
                }
            } else {
                Log.v(TAG, "🎬 Compositor not available for shader change notification")
            }
        } catch (e: Exception) {
            Log.e(TAG, "🎬 Error notifying transition manager of shader change for $trackId", e)
        }
    }

    /**
     * Re-fits every main segment to fill the new output frame. x and y go to the centre and the
     * size to the full frame: for 1280x720, each segment gets x 640, y 360, width 1280 and height
     * 720. Any position or size set earlier is overwritten. The values are written directly to the
     * segment fields rather than through setSegmentPosition.
     */
    private fun updateSegmentsBaseSize(width: Int, height: Int) {
        try {
            val allSegments = segmentPlayerManager.getAllSegments()
            Log.d(TAG, "Updating segments base size to ${width}x${height} for ${allSegments.size} segments")

            for (segment in allSegments) {
                segment.x = width.toFloat() / 2.0f
                segment.y = height.toFloat() / 2.0f
                segment.width = width.toFloat()
                segment.height = height.toFloat()

                Log.d(TAG, "Updated segment ${segment.trackId} base size to ${width}x${height}")
            }

            Log.d(TAG, "Successfully updated segments base size to ${width}x${height}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating segments base size", e)
        }
    }

    /**
     * Returns the compositor texture id, or null on failure. A call after a successful initialize
     * just calls trackManager.initialize again and returns its result. It does not wire the
     * segment manager or the listeners a second time.
     */
    fun initialize(): Long? {
        if (isInitialized) {
            return trackManager.initialize()
        }

        // trackManager starts first because the segment manager is then given its compositor. A
        // null texture id leaves the manager uninitialized and returns null.
        val textureId = trackManager.initialize()

        if (textureId != null) {
            // The manager is marked initialized before the segment manager starts. If the segment
            // manager fails, the mark is taken back and null is returned.
            isInitialized = true

            if (!segmentPlayerManager.initialize()) {
                Log.e(TAG, "Failed to initialize segment player manager")
                isInitialized = false
                return null
            }

            // The compositor may be null here. The segment manager receives whatever trackManager
            // currently holds.
            segmentPlayerManager.setVideoCompositor(trackManager.getCompositor())

            // Segment playback drives the timeline: every position update, with the timeline's
            // current length, is pushed into trackManager.
            segmentPlayerManager.setPositionUpdateListener { position ->
                trackManager.setTotalDuration(segmentPlayerManager.getTotalDuration())
                trackManager.setCurrentPosition(position)
            }

            // The compositor asks for playback time on demand, and the answer always comes from
            // the segment manager. If there is no compositor the safe call skips this step, and
            // the compositor gets no time source.
            trackManager.getCompositor()?.setPlaybackTimeProvider {
                segmentPlayerManager.getCurrentPosition()
            }

            Log.d(TAG, "Video track manager initialized with texture ID: $textureId")
        }

        return textureId
    }

    /**
     * Main videos go to segmentPlayerManager, not trackManager. Geometry defaults centre a
     * 1920x1080 frame at (960, 540). Returns false before initialize, when addSegment reports
     * failure, or when it throws.
     */
    fun addMainVideo(
        trackId: String,
        trackType: String,
        filePath: String,
        duration: Double,
        startTimeInTimeline: Double = 0.0,
        trimStart: Double = 0.0,
        trimEnd: Double = 0.0,
        x: Float = 960f,
        y: Float = 540f,
        width: Float = 1920f,
        height: Float = 1080f,
        alpha: Float = 1.0f,
        selected: Boolean = false,
        audioEnabled: Boolean = true,
        volume: Float = 1.0f,
        rotation: Float = 0.0f
    ): Boolean {
        if (!isInitialized) {
            Log.e(TAG, "Track manager not initialized")
            return false
        }

        return try {
            Log.d(TAG, "🎬 Adding main video segment: trackId=$trackId, filePath=$filePath")
            Log.d(TAG, "🔊 Main segment audio: enabled=$audioEnabled, volume=$volume")
            // Arguments are positional, so their order must match addSegment's parameter list. The
            // literal 1.0f sits between trimEnd and volume.
            val success = segmentPlayerManager.addSegment(
                trackId,
                filePath,
                duration,
                trimStart,
                trimEnd,
                1.0f,
                volume,
                !audioEnabled, // For main segments, muted = !audioEnabled
                x,
                y,
                width,
                height,
                alpha,
                selected,
                rotation
            )

            if (success) {
                Log.d(TAG, "✅ Successfully added main video segment with ID ${trackId}: $filePath")
                Log.d(TAG, "Total segments: ${segmentPlayerManager.getAllSegments().size}")
                Log.d(TAG, "Total duration: ${segmentPlayerManager.getTotalDuration()}")
                true
            } else {
                Log.e(TAG, "❌ Failed to add main video segment ${trackId}: $filePath")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to add main video segment: $trackId", e)
            false
        }
    }

    /**
     * Builds an overlay VideoTrack through TrackFactory and adds it to trackManager. Trims are
     * clamped against duration before the track is created. Unlike main videos, audio is off by
     * default.
     */
    fun addPipVideoTrack(
        trackId: String,
        trackType: String,
        filePath: String,
        duration: Double,
        startTimeInTimeline: Double = 0.0,
        trimStart: Double = 0.0,
        trimEnd: Double = 0.0,
        x: Float = 960f,
        y: Float = 540f,
        width: Float = 1920f,
        height: Float = 1080f,
        alpha: Float = 1.0f,
        selected: Boolean = false,
        audioEnabled: Boolean = false,
        volume: Float = 1.0f,
        rotation: Float = 0.0f
    ): Boolean {
        if (!isInitialized) {
            Log.e(TAG, "Track manager not initialized")
            return false
        }

        return try {
            Log.d(TAG, "🖼️ Adding PiP video track: trackId=$trackId, filePath=$filePath")
            Log.d(TAG, "🔊 PiP track audio: enabled=$audioEnabled, volume=$volume")

            // For PiP tracks, duration is passed through as the clip duration, so both trims are
            // bounded by it.
            val normalizedTrimStart = trimStart.coerceIn(0.0, duration)

            // trimEnd is read in four ways. At or below 0 it means no cut. Below a quarter of
            // duration it is an amount, capped at what trimStart leaves: duration 10, trimStart 2,
            // trimEnd 1 gives 1. From a quarter up to duration it is an end position. Above
            // duration it means no cut. The boundary matters: with duration 10, trimEnd 2.49 cuts
            // 2.49, but trimEnd 2.5 is taken as a position and cuts 7.5.
            val normalizedTrimEnd = if (trimEnd <= 0.0) {
                0.0
            } else if (trimEnd < duration * 0.25) {
                val maxTrimEnd = (duration - normalizedTrimStart).coerceAtLeast(0.0)
                trimEnd.coerceAtMost(maxTrimEnd)
            } else if (trimEnd <= duration) {
                // Converting an end position to an amount: duration 10 with trimEnd 7.5 gives 2.5
                // cut from the end, capped so it never exceeds what is left after trimStart.
                val actualTrimEnd = (duration - trimEnd).coerceAtLeast(0.0)
                actualTrimEnd.coerceAtMost((duration - normalizedTrimStart).coerceAtLeast(0.0))
            } else {
                0.0
            }

            // Keeps at least 0.033 s of the clip after both trims. Example: duration 10, trimStart
            // 6 and trimEnd 4 sum to 10, which exceeds 9.967, so trimEnd becomes 10 − 6 − 0.033 =
            // 3.967. If trimStart alone reaches past duration − 0.033, trimEnd is floored at 0.
            val minRemainingTime = 0.033
            val adjustedTrimEnd = if (normalizedTrimStart + normalizedTrimEnd > duration - minRemainingTime) {
                (duration - normalizedTrimStart - minRemainingTime).coerceAtLeast(0.0)
            } else {
                normalizedTrimEnd
            }

            val videoTrack = TrackFactory.createOverlayVideoTrack(
                trackId = trackId,
                filePath = filePath,
                startTime = startTimeInTimeline,
                duration = duration,
                trimStart = normalizedTrimStart,
                trimEnd = adjustedTrimEnd,
                x = x,
                y = y,
                width = width,
                height = height,
                rotation = rotation,
                alpha = alpha
            )
            // Selection, audio and volume are set on the track before addTrack, so the track is
            // registered with them already in place.
            videoTrack.selected = selected
            videoTrack.audioEnabled = audioEnabled
            videoTrack.setVolume(volume)

            val success = trackManager.addTrack(videoTrack)

            if (success) {
                Log.d(TAG, "✅ Successfully added PiP video track with ID ${trackId}: $filePath")
                if (audioEnabled) {
                    Log.d(TAG, "🔊 Refreshing audio mixing after adding PiP track with audio")
                }
                true
            } else {
                Log.e(TAG, "❌ Failed to add PiP video track with ID ${trackId}: $filePath")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to add PiP video track: $trackId", e)
            false
        }
    }

    /**
     * Delegates to textTrackManager and returns its result. Before initialize it returns false
     * without logging. The coordinate defaults (0.5, 0.8, 0.2) are on a different scale from the
     * pixel defaults of the video methods, so the text manager decides how they are read.
     */
    fun addTextTrack(
        trackId: String,
        text: String,
        startTime: Double,
        duration: Double,
        x: Float = 0.5f,
        y: Float = 0.5f,
        width: Float = 0.8f,
        height: Float = 0.2f,
        fontSize: Float = 24f,
        fontFamily: String = "default",
        fontPath: String? = null,
        fontColor: Int = android.graphics.Color.WHITE,
        textAlpha: Float = 1.0f,
        selected: Boolean = false,
        vertexShader: String? = null,
        fragmentShader: String? = null,
        shaderUniforms: Map<String, Any>? = null,
        rotation: Float = 0.0f
    ): Boolean {
        if (!isInitialized) {
            return false
        }

        return try {
            textTrackManager.addTextTrack(
                trackId = trackId,
                text = text,
                startTime = startTime,
                duration = duration,
                x = x,
                y = y,
                width = width,
                height = height,
                fontSize = fontSize,
                fontFamily = fontFamily,
                fontPath = fontPath,
                fontColor = fontColor,
                textAlpha = textAlpha,
                selected = selected,
                fragmentShader = fragmentShader,
                vertexShader = vertexShader,
                shaderUniforms = shaderUniforms,
                rotation = rotation
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add text track: $trackId", e)
            false
        }
    }

    /**
     * Delegates to stickerTrackManager. The init and exception handling match addTextTrack: false
     * before initialize, and false with a log if the helper throws.
     */
    fun addStickerTrack(
        trackId: String,
        resourcePath: String,
        stickerType: String,
        startTime: Double,
        duration: Double,
        x: Float = 0.5f,
        y: Float = 0.5f,
        width: Float = 0.3f,
        height: Float = 0.3f,
        selected: Boolean = false,
        rotation: Float = 0.0f
    ): Boolean {
        if (!isInitialized) {
            return false
        }

        return try {
            stickerTrackManager.addStickerTrack(
                trackId = trackId,
                resourcePath = resourcePath,
                stickerType = stickerType,
                startTime = startTime,
                duration = duration,
                x = x,
                y = y,
                width = width,
                height = height,
                selected = selected,
                rotation = rotation
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add sticker track: $trackId", e)
            false
        }
    }

    /**
     * Creates a shader filter through TrackFactory and adds it to trackManager. On success it
     * renders the filter once at the current segment position against
     * trackManager.videoCompositor. That render is best effort: a missing compositor or a render
     * exception is only logged, and the return value is still addTrack's result.
     */
    fun addCustomFilterTrack(
        trackId: String,
        vertexShader: String?,
        fragmentShader: String,
        startTime: Double,
        duration: Double,
        intensity: Float = 1.0f,
        params: Map<String, Float> = emptyMap()
    ): Boolean {
        if (!isInitialized) {
            return false
        }

        return try {
            val filterTrack = TrackFactory.createCustomFilterTrack(
                trackId = trackId,
                vertexShader = vertexShader,
                fragmentShader = fragmentShader,
                startTime = startTime,
                duration = duration,
                intensity = intensity,
                params = params
            )
            val success = trackManager.addTrack(filterTrack)

            if (success) {
                try {
                    // getCurrentPosition can throw. The inner catch absorbs that, so the filter
                    // stays added.
                    val currentTime = getCurrentPosition()
                    val compositor = trackManager.videoCompositor
                    if (compositor != null) {
                        filterTrack.render(currentTime, compositor)
                        Log.d(TAG, "🔄 IMMEDIATE EFFECT: Forced render filter track $trackId at time $currentTime")
                    } else {
                        Log.w(TAG, "Video compositor not available for immediate filter rendering")
                    }
                } catch (renderError: Exception) {
                    Log.w(TAG, "Failed to force render filter track $trackId", renderError)
                }
            }

            success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add custom filter track: $trackId", e)
            false
        }
    }

    /**
     * Unlike the other add methods, this one does not check isInitialized. The result comes
     * straight from trackManager.addTrack. Frame path lists default to empty and are passed to the
     * factory unchanged.
     */
    fun addCustomTransitionTrack(
        trackId: String,
        vertexShader: String? = null,
        fragmentShader: String,
        startTime: Double,
        duration: Double,
        fromTrackId: String,
        toTrackId: String,
        intensity: Float = 1.0f,
        easing: String = "linear",
        params: Map<String, Float> = emptyMap(),
        fromTrackFramePaths: List<String> = emptyList(),
        toTrackFramePaths: List<String> = emptyList()
    ): Boolean {
        return try {
            val transitionTrack = TrackFactory.createCustomTransitionTrack(
                trackId = trackId,
                vertexShader = vertexShader,
                fragmentShader = fragmentShader,
                startTime = startTime,
                duration = duration,
                fromTrackId = fromTrackId,
                toTrackId = toTrackId,
                intensity = intensity,
                easing = easing,
                params = params,
                fromTrackFramePaths = fromTrackFramePaths,
                toTrackFramePaths = toTrackFramePaths
            )

            trackManager.addTrack(transitionTrack)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add custom transition track: $trackId", e)
            false
        }
    }

    /**
     * The factory receives timing, volume and trims. Mute, speed, fades and looping are then set
     * on the created track before addTrack, so they are in place when the track is registered.
     */
    fun addAudioTrack(
        trackId: String,
        filePath: String,
        startTime: Double, // when in timeline
        duration: Double, // when in timeline
        volume: Float = 1.0f,
        muted: Boolean = false,
        trimStart: Double = 0.0,
        trimEnd: Double = 0.0,
        speed: Float = 1.0f,
        fadeIn: Float = 0.0f,
        fadeOut: Float = 0.0f,
        looping: Boolean = false
    ): Boolean {

        if (!isInitialized) {
            return false
        }

        return try {
            Log.d(TAG, "🎵 Adding audio track: trackId=$trackId, filePath=$filePath")
            Log.d(TAG, "🔊 Audio properties: volume=$volume, muted=$muted, speed=$speed")

            val audioTrack = TrackFactory.createAudioTrack(
                trackId = trackId,
                filePath = filePath,
                startTime = startTime,
                duration = duration,
                volume = volume,
                trimStart = trimStart,
                trimEnd = trimEnd
            )

            audioTrack.muted = muted
            audioTrack.playbackSpeed = speed
            audioTrack.fadeInDuration = fadeIn
            audioTrack.fadeOutDuration = fadeOut
            audioTrack.looping = looping

            val success = trackManager.addTrack(audioTrack)

            if (success) {
                Log.d(TAG, "✅ Successfully added audio track: $trackId")
                true
            } else {
                Log.e(TAG, "❌ Failed to add audio track: $trackId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to add audio track: $trackId", e)
            false
        }
    }

    /**
     * Applies only non-null arguments to an existing AudioTrack. A missing id and a track of
     * another kind both return false through the safe cast.
     */
    fun setAudioTrackProperties(
        trackId: String,
        filePath: String? = null,
        startTime: Double? = null,
        duration: Double? = null,
        selected: Boolean? = null,
        trimStart: Double? = null,
        trimEnd: Double? = null,
        volume: Float? = null,
        muted: Boolean? = null,
        speed: Float? = null,
        fadeIn: Float? = null,
        fadeOut: Float? = null,
        looping: Boolean? = null,
        pitch: Float? = null,
        echo: Boolean? = null,
        echoDelay: Float? = null,
        echoIntensity: Float? = null,
        bassBoost: Float? = null,
        trebleBoost: Float? = null,
        midBoost: Float? = null
    ): Boolean {
        return try {
            Log.d(TAG, "Setting audio track properties for $trackId")

            val track = trackManager.getTrack(trackId) as? AudioTrack
            if (track == null) {
                Log.w(TAG, "Track $trackId is not an audio track")
                return false
            }

            // When both timing values arrive they go through updateTiming in one call. A single
            // value is written straight to its field.
            if (startTime != null && duration != null) {
                track.updateTiming(startTime, duration)
            } else {
                if (startTime != null) track.startTime = startTime
                if (duration != null) track.duration = duration
            }

            // The side that is not given keeps its current value, so setTrim always gets a full
            // pair. Example: trimStart 1 with stored trimEnd 2 calls setTrim(1, 2).
            if (trimStart != null || trimEnd != null) track.setTrim(trimStart ?: track.trimStart, trimEnd ?: track.trimEnd)

            var audioPropertiesChanged = false
            if (volume != null) {
                track.volume = volume
                audioPropertiesChanged = true
            }
            if (muted != null) {
                track.muted = muted
                audioPropertiesChanged = true
            }
            if (speed != null) {
                track.playbackSpeed = speed
                audioPropertiesChanged = true
            }
            // Fades and looping are plain field writes on the track.
            if (fadeIn != null) track.fadeInDuration = fadeIn
            if (fadeOut != null) track.fadeOutDuration = fadeOut
            if (looping != null) track.looping = looping

            if (pitch != null) {
                Log.d(TAG, "Setting pitch for audio track $trackId: $pitch")
            }
            if (echo != null) {
                Log.d(TAG, "Setting echo for audio track $trackId: $echo")
            }
            if (echoDelay != null) {
                Log.d(TAG, "Setting echo delay for audio track $trackId: $echoDelay")
            }
            if (echoIntensity != null) {
                Log.d(TAG, "Setting echo intensity for audio track $trackId: $echoIntensity")
            }
            if (bassBoost != null) {
                Log.d(TAG, "Setting bass boost for audio track $trackId: $bassBoost")
            }
            if (trebleBoost != null) {
                Log.d(TAG, "Setting treble boost for audio track $trackId: $trebleBoost")
            }
            if (midBoost != null) {
                Log.d(TAG, "Setting mid boost for audio track $trackId: $midBoost")
            }

            if (audioPropertiesChanged) {
                Log.d(TAG, "🔄 Refreshing audio mixing due to audio property changes for $trackId")
            }

            Log.d(TAG, "Successfully updated audio track properties for $trackId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set audio track properties for $trackId", e)
            false
        }
    }

    /**
     * Updates an existing FilterTrack. Timing, selection, intensity, parameters and geometry are
     * applied first. A new shader comes last and is followed by an immediate render, so that
     * render sees every other change from the same call.
     */
    fun setFilterTrackProperties(
        trackId: String,
        vertexShader: String? = null,
        fragmentShader: String? = null,
        startTime: Double? = null,
        duration: Double? = null,
        selected: Boolean? = null,
        intensity: Float? = null,
        blendMode: String? = null,
        params: Map<String, Float>? = null,
        enabled: Boolean? = null,
        x: Float? = null,
        y: Float? = null,
        width: Float? = null,
        height: Float? = null,
        rotation: Float? = null,
        alpha: Float? = null,
        scaleX: Float? = null,
        scaleY: Float? = null
    ): Boolean {
        return try {
            Log.d(TAG, "Setting filter track properties for $trackId")

            val track = trackManager.getTrack(trackId)
            if (track !is FilterTrack) {
                Log.w(TAG, "Track $trackId is not a filter track")
                return false
            }

            if (startTime != null && duration != null) {
                track.updateTiming(startTime, duration)
            } else {
                if (startTime != null) track.startTime = startTime
                if (duration != null) track.duration = duration
            }

            if (selected != null) {
                track.selected = selected
            }

            if (intensity != null) {
                track.setIntensity(intensity)
            }

            // Parameters are merged key by key through setParameter. Keys not in the map keep
            // their current values.
            params?.forEach { (key, value) ->
                track.setParameter(key, value)
            }

            if (enabled != null) {
                Log.d(TAG, "Setting filter track enabled state: $trackId = $enabled")
            }

            if (x != null) track.x = x
            if (y != null) track.y = y
            if (width != null) track.width = width
            if (height != null) track.height = height
            if (rotation != null) track.rotation = rotation
            if (alpha != null) track.alpha = alpha
            if (scaleX != null) track.scaleX = scaleX
            if (scaleY != null) track.scaleY = scaleY

            if (fragmentShader != null) {
                Log.d(TAG, "🎨 UPDATING FILTER SHADER: trackId=$trackId")
                Log.d(TAG, "🎨 VERTEX SHADER: ${vertexShader?.length ?: 0} chars")
                Log.d(TAG, "🎨 FRAGMENT SHADER: ${fragmentShader.length} chars")
                Log.d(TAG, "🎨 COMPLETE FRAGMENT SHADER:")
                Log.d(TAG, fragmentShader)

                // The vertex shader may be null here. setCustomShader receives it as given.
                track.setCustomShader(vertexShader, fragmentShader)

                try {
                    val currentTime = getCurrentPosition()
                    Log.d(TAG, "🔄 FORCING FILTER UPDATE: Applying updated shader at time $currentTime")

                    // If videoCompositor is null, the !! throws. The inner catch logs it, and the
                    // method still returns true because the shader itself was already set.
                    track.render(currentTime, trackManager.videoCompositor!!)

                } catch (e: Exception) {
                    Log.w(TAG, "Failed to force filter shader update", e)
                }
            }

            Log.d(TAG, "Successfully updated filter track properties for $trackId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set filter track properties for $trackId", e)
            false
        }
    }

    /**
     * Forwards every argument positionally. The order must stay the same as
     * stickerTrackManager.setStickerTrackProperties' parameter list, or values land in the wrong
     * properties without any compile error whenever neighbouring parameters share a type.
     */
    fun setStickerTrackProperties(
        trackId: String,
        resourcePath: String? = null,
        x: Float? = null,
        y: Float? = null,
        width: Float? = null,
        height: Float? = null,
        scaleX: Float? = null,
        scaleY: Float? = null,
        skewX: Float? = null,
        skewY: Float? = null,
        rotation: Float? = null,
        alpha: Float? = null,
        borderEnabled: Boolean? = null,
        borderWidth: Float? = null,
        borderColor: Int? = null,
        colorFilter: String? = null,
        filterIntensity: Float? = null,
        loopAnimation: Boolean? = null,
        animationSpeed: Float? = null,
        startTime: Double? = null,
        duration: Double? = null,
        visible: Boolean? = null,
        selected: Boolean? = null
    ): Boolean {
        return stickerTrackManager.setStickerTrackProperties(
            trackId, resourcePath, x, y, width, height, scaleX, scaleY, skewX, skewY,
            rotation, alpha, borderEnabled, borderWidth, borderColor, colorFilter, filterIntensity,
            loopAnimation, animationSpeed, startTime, duration, visible, selected
        )
    }

    /**
     * Forwards positionally to textTrackManager. As with the sticker setter, the argument order
     * must match the helper's parameters exactly, because many neighbours share the type Float? or
     * String?.
     */
    fun setTextTrackProperties(
        trackId: String,
        text: String? = null,
        x: Float? = null,
        y: Float? = null,
        width: Float? = null,
        height: Float? = null,
        rotation: Float? = null,
        alpha: Float? = null,
        fontSize: Float? = null,
        fontFamily: String? = null,
        fontPath: String? = null,
        fontColor: Int? = null,
        textAlpha: Float? = null,
        bold: Boolean? = null,
        italic: Boolean? = null,
        underline: Boolean? = null,
        typewriterEnabled: Boolean? = null,
        typewriterSpeed: Float? = null,
        fadeInDuration: Float? = null,
        fadeOutDuration: Float? = null,
        startTime: Double? = null,
        duration: Double? = null,
        selected: Boolean? = null,
        vertexShader: String? = null,
        fragmentShader: String? = null,
        shaderUniforms: Map<String, Any>? = null
    ): Boolean {
        return textTrackManager.setTextTrackProperties(
            trackId, text, x, y, width, height, rotation, alpha, fontSize,
            fontFamily, fontPath, fontColor, textAlpha, bold, italic, underline, typewriterEnabled,
            typewriterSpeed, fadeInDuration, fadeOutDuration, startTime, duration, selected, vertexShader, fragmentShader, shaderUniforms
        )
    }

    /**
     * Updates an existing TransitionTrack. Timing, parameter and fragment-shader changes each
     * trigger their own transition-manager notification, so the compositor can rebuild whatever
     * depends on them.
     */
    fun setTransitionTrackProperties(
        trackId: String,
        vertexShader: String? = null,
        customFragmentShader: String? = null,
        startTime: Double? = null,
        duration: Double? = null,
        selected: Boolean? = null,
        fromTrackId: String? = null,
        toTrackId: String? = null,
        intensity: Float? = null,
        easing: String? = null,
        parameters: Map<String, Any>? = null,
        fromTrackFramePaths: List<String>? = null,
        toTrackFramePaths: List<String>? = null,
        progress: Float? = null,
        enabled: Boolean? = null,
        x: Float? = null,
        y: Float? = null,
        width: Float? = null,
        height: Float? = null,
        rotation: Float? = null,
        alpha: Float? = null
    ): Boolean {
        return try {
            Log.d(TAG, "Setting transition track properties for $trackId")

            val track = trackManager.getTrack(trackId)
            if (track !is TransitionTrack) {
                Log.w(TAG, "Track $trackId is not a transition track")
                return false
            }

            var timingChanged = false

            // Timing is written to the fields directly, even when both values arrive. This differs
            // from the audio and filter setters, which call updateTiming in that case.
            if (startTime != null && duration != null) {
                track.startTime = startTime
                track.duration = duration
                timingChanged = true
            } else {
                if (startTime != null) {
                    track.startTime = startTime
                    timingChanged = true
                }
                if (duration != null) {
                    track.duration = duration
                    timingChanged = true
                }
            }

            if (timingChanged) {
                try {
                    Log.d(TAG, "🎬 Triggering force refresh after transition timeline update for $trackId")
                    notifyTransitionShaderChanged(trackId) // Same method works for timeline changes
                } catch (e: Exception) {
                    Log.w(TAG, "🎬 Failed to trigger force refresh for transition timeline change", e)
                }
            }

            if (selected != null) {
                track.selected = selected
            }

            if (fromTrackId != null) {
                Log.d(TAG, "Setting transition from track: $trackId -> $fromTrackId")
            }

            if (toTrackId != null) {
                Log.d(TAG, "Setting transition to track: $trackId -> $toTrackId")
            }

            if (intensity != null) {
                Log.d(TAG, "Setting transition intensity: $trackId = $intensity")
            }

            if (easing != null) {
                Log.d(TAG, "Setting transition easing: $trackId = $easing")
            }

            if (parameters != null) {
                // setCustomParameters receives the whole map, whereas the filter setter merges key
                // by key.
                track.setCustomParameters(parameters)
                Log.d(TAG, "Set transition track parameters: $trackId, count=${parameters.size}")

                try {
                    Log.d(TAG, "🎬 Triggering force refresh after transition parameters update for $trackId")
                    notifyTransitionShaderChanged(trackId)
                } catch (e: Exception) {
                    Log.w(TAG, "🎬 Failed to trigger force refresh for transition parameters change", e)
                }
            }

            if (fromTrackFramePaths != null) {
                Log.d(TAG, "Setting transition from frame paths: $trackId, count=${fromTrackFramePaths.size}")
            }

            if (toTrackFramePaths != null) {
                // Only the target-side frame paths are applied to the track.
                track.setToTrackFramePaths(toTrackFramePaths)
                Log.d(TAG, "Set transition to frame paths: $trackId, count=${toTrackFramePaths.size}")
            }

            if (progress != null) {
                Log.d(TAG, "Setting transition progress: $trackId = $progress")
            }

            if (enabled != null) {
                Log.d(TAG, "Setting transition track enabled state: $trackId = $enabled")
            }

            if (x != null) track.x = x
            if (y != null) track.y = y
            if (width != null) track.width = width
            if (height != null) track.height = height
            if (rotation != null) track.rotation = rotation
            if (alpha != null) track.alpha = alpha

            // Shaders are swapped only when a fragment shader is given. The vertex shader passed
            // along may be null.
            if (customFragmentShader != null) {
                track.setShaders(vertexShader, customFragmentShader)
                Log.d(TAG, "Updated transition track shaders: $trackId")
                try {
                    Log.d(TAG, "🎬 Triggering force refresh after transition shader update for $trackId")
                    notifyTransitionShaderChanged(trackId)
                } catch (e: Exception) {
                    Log.w(TAG, "🎬 Failed to trigger force refresh for transition shader change", e)
                }
            }

            Log.d(TAG, "Successfully updated transition track properties for $trackId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set transition track properties for $trackId", e)
            false
        }
    }

    /**
     * Tries the id as a main segment first. If found, segment properties are applied and the
     * method returns true. Otherwise it looks for an overlay VideoTrack in trackManager, and
     * returns false if the id is neither. An exception anywhere returns false, and changes applied
     * before it stay in place.
     */
    fun setVideoTrackProperties(
        trackId: String,
        filePath: String? = null,
        trackType: String? = null,
        startTime: Double? = null,
        duration: Double? = null,
        selected: Boolean? = null,
        trimStart: Double? = null,
        trimEnd: Double? = null,
        x: Float? = null,
        y: Float? = null,
        width: Float? = null,
        height: Float? = null,
        rotation: Float? = null,
        alpha: Float? = null,
        scaleX: Float? = null,
        scaleY: Float? = null,
        audioEnabled: Boolean? = null,
        volume: Float? = null,
        speed: Float? = null,
        brightness: Float? = null,
        contrast: Float? = null,
        saturation: Float? = null,
        hue: Float? = null,
        customVertexShader: String? = null,
        fragmentShader: String? = null,
        shaderIntensity: Float? = null,
        shaderStartTime: Double? = null,
        shaderDuration: Double? = null
    ): Boolean {
        return try {
            Log.d(TAG, "Setting video track properties for $trackId trimStart:$trimStart trimEnd:$trimEnd")

            val segment = segmentPlayerManager.getSegment(trackId)
            if (segment != null) {
                Log.d(TAG, "Found segment for $trackId, updating main track properties")

                // A new file reloads the segment's player in place. Position and play state are
                // captured first, the file is loaded, and then playback seeks back and resumes.
                // This runs under operationLock. seekToSync and play take the same lock again,
                // which the lock's reentrancy allows.
                if (filePath != null && filePath != segment.filePath) {
                    Log.d(TAG, "📁 File path changed for main track $trackId: ${segment.filePath} -> $filePath")

                    operationLock.withLock {
                        val mpvPlayer = segmentPlayerManager.getSegmentPlayer(trackId)
                        if (mpvPlayer != null) {
                            Log.d(TAG, "🔄 Reloading MPV player for segment $trackId with new file: $filePath")

                            val currentPosition = getCurrentPosition()

                            val wasPlaying = segmentPlayerManager.getCurrentPlayingState()

                            mpvPlayer.loadFile(filePath)
                            segment.filePath = filePath

                            // A captured position of 0 or below is not sought back to, because the
                            // reloaded player starts from its own beginning.
                            if (currentPosition > 0.0) {
                                seekToSync(currentPosition)
                            }

                            if (wasPlaying) {
                                play()
                            }

                            Log.d(TAG, "✅ Successfully reloaded main track MPV player: $trackId -> $filePath")
                        } else {
                            Log.e(TAG, "❌ Cannot find MPV player for main track: $trackId")
                            // Returning from inside withLock still releases the lock. The other
                            // properties in this call are then not applied.
                            return false
                        }
                    }
                }

                if (selected != null) {
                    setMainTrackSelected(trackId, selected)
                }

                // Any geometry argument copies the merged values back onto the segment. Only x, y,
                // width or height reach setSegmentPosition and notify transitions. Scale and
                // rotation are stored on the segment object only.
                if (x != null || y != null || width != null || height != null ||
                    scaleX != null || scaleY != null || rotation != null) {

                    segment.x = x ?: segment.x
                    segment.y = y ?: segment.y
                    segment.width = width ?: segment.width
                    segment.height = height ?: segment.height
                    segment.scaleX = scaleX ?: segment.scaleX
                    segment.scaleY = scaleY ?: segment.scaleY
                    segment.rotation = rotation ?: segment.rotation

                    if (x != null || y != null || width != null || height != null) {
                        val ok = segmentPlayerManager.setSegmentPosition(
                            trackId, segment.x, segment.y, segment.width, segment.height
                        )
                        Log.d(TAG, "✨ Lightweight position sync for segment $trackId, success=$ok")
                        notifyTransitionManagerOfMainTrackChanges(trackId)
                    }

                    Log.d(TAG, "✅ Updated segment $trackId - Position: (${segment.x}, ${segment.y}), Size: ${segment.width}x${segment.height}, Scale: (${segment.scaleX}, ${segment.scaleY}), Rotation: ${segment.rotation}")
                }

                if (alpha != null) {
                    segment.alpha = alpha
                    val ok = segmentPlayerManager.setSegmentAlpha(trackId, segment.alpha)
                    Log.d(TAG, "✨ Lightweight alpha sync for segment $trackId = $alpha, success=$ok")
                }

                // Trims here are amounts cut from each end of originalDuration. Both are clamped
                // to [0, originalDuration], and the right one is reduced so at least 0.033 s
                // remains. Example: originalDuration 10, trimStart 4, trimEnd 7 gives left 4 and
                // right 7. The sum 11 exceeds 9.967, so right becomes 6 − 0.033 = 5.967.
                if (trimStart != null || trimEnd != null) {
                    // The segment is looked up again inside this block. The local name hides the
                    // outer one.
                    val segment = segmentPlayerManager.getSegment(trackId)
                    if (segment != null) {
                        val originalDuration = segment.originalDuration
                        val leftVal = (trimStart ?: segment.trimStart).coerceIn(0.0, originalDuration)
                        var rightVal = (trimEnd ?: segment.trimEnd).coerceIn(0.0, originalDuration)

                        val availableForRight = originalDuration - leftVal
                        if ((leftVal + rightVal) > (originalDuration - 0.033)) {
                            rightVal = (availableForRight - 0.033).coerceAtLeast(0.0)
                        }
                        segmentPlayerManager.updateSegmentTrim(
                            trackId, leftVal, rightVal
                        )
                        Log.d(TAG, "Updated segment trim (amounts): $trackId, left=$leftVal, right=$rightVal, duration=$originalDuration")
                    }
                }


                // Volume and speed go through the public helpers, which find the id as a segment
                // again and route to the segment manager.
                if (volume != null) {
                    setVideoTrackVolume(trackId, volume)
                }

                if (speed != null) {
                    setVideoTrackSpeed(trackId, speed)
                }

                // Timing is written straight to the segment fields, with no timeline recalculation.
                // The segment is fetched again: a trim or speed change above replaces it.
                if (startTime != null || duration != null) {
                    val segment = segmentPlayerManager.getSegment(trackId) ?: segment
                    if (startTime != null) segment.startTimeInTimeline = startTime
                    if (duration != null) segment.duration = duration
                    Log.d(TAG, "Updated segment timing: $trackId, startTime=${segment.startTimeInTimeline}, duration=${segment.duration}")
                }

                // As in addMainVideo, a main segment's audio is its mute flag.
                if (audioEnabled != null) {
                    segmentPlayerManager.updateSegment(trackId, muted = !audioEnabled)
                }

                Log.d(TAG, "Successfully updated segment properties for $trackId")
                return true
            }

            // Overlay branch: the id was not a main segment.
            val track = trackManager.getTrack(trackId)
            if (track !is VideoTrack) {
                Log.w(TAG, "Track $trackId is not a video track and not an EDL segment")
                return false
            }

            Log.d(TAG, "Found overlay video track for $trackId, updating properties")

            if (filePath != null && filePath != track.filePath) {
                Log.d(TAG, "📁 File path changed for overlay track $trackId: ${track.filePath} -> $filePath")

                operationLock.withLock {
                    val compositor = trackManager.videoCompositor
                    // The player is found by the track's layerId, falling back to the track id.
                    val mpvPlayer = compositor?.getLayerMpvPlayer(track.layerId ?: trackId)

                    if (mpvPlayer != null) {
                        Log.d(TAG, "🔄 Reloading MPV player for overlay track $trackId with new file: $filePath")

                        val currentPosition = getCurrentPosition()

                        val wasPlaying = trackManager.isPlaying()

                        mpvPlayer.loadFile(filePath)

                        track.updateFilePath(filePath)

                        if (currentPosition > 0.0) {
                            seekToSync(currentPosition)
                        }

                        if (wasPlaying) {
                            play()
                        }

                        Log.d(TAG, "✅ Successfully reloaded overlay track MPV player: $trackId -> $filePath")
                    } else {
                        Log.e(TAG, "❌ Cannot find MPV player for overlay track: $trackId")
                        return false
                    }
                }
            }

            // Timing is written straight to the fields, without updateTiming.
            if (startTime != null || duration != null) {
                if (startTime != null) track.startTime = startTime
                if (duration != null) track.duration = duration
            }

            // No clamping here, unlike the segment branch. Both values go through setTrim. A
            // single value is written directly to its field.
            if (trimStart != null || trimEnd != null) {
                Log.d(TAG, "track ${trackId} originalDuration=${track.originalDuration} trimStart=$trimStart trimEnd=$trimEnd")

                if (trimStart != null && trimEnd != null) {
                    track.setTrim(trimStart, trimEnd)
                } else {
                    if (trimStart != null) track.trimStart = trimStart
                    if (trimEnd != null) track.trimEnd = trimEnd
                }
            }

            // Selection goes through setVideoTrackSelected, which looks the id up in trackManager
            // again.
            if (selected != null) {
                setVideoTrackSelected(trackId, selected)
            }

            if (x != null) track.x = x
            if (y != null) track.y = y
            if (width != null) track.width = width
            if (height != null) track.height = height
            if (rotation != null) track.rotation = rotation
            if (alpha != null) track.alpha = alpha
            if (scaleX != null) track.scaleX = scaleX
            if (scaleY != null) track.scaleY = scaleY
            var audioPropertiesChanged = false
            if (audioEnabled != null) {
                val wasAudioEnabled = track.audioEnabled
                track.audioEnabled = audioEnabled
                if (wasAudioEnabled != audioEnabled) {
                    Log.d(TAG, "🔊 Audio enabled changed for $trackId: $wasAudioEnabled -> $audioEnabled")
                    audioPropertiesChanged = true
                }
            }
            if (volume != null) {
                setVideoTrackVolume(trackId, volume)
                audioPropertiesChanged = true
            }

            if (speed != null) {
                setVideoTrackSpeed(trackId, speed)
            }

            if (audioPropertiesChanged) {
                Log.d(TAG, "🔄 Refreshing audio mixing due to audio property changes for $trackId")
            }

            if (brightness != null) {
                Log.d(TAG, "Setting brightness for video track $trackId: $brightness")
            }
            if (contrast != null) {
                Log.d(TAG, "Setting contrast for video track $trackId: $contrast")
            }
            if (saturation != null) {
                Log.d(TAG, "Setting saturation for video track $trackId: $saturation")
            }
            if (hue != null) {
                Log.d(TAG, "Setting hue for video track $trackId: $hue")
            }

            if (fragmentShader != null) {
                // When no vertex shader is given, an empty string is passed. The defaults are
                // shaderStartTime 0.0, shaderDuration -1.0 and shaderIntensity 1.0.
                track.setCustomShader(customVertexShader ?: "", fragmentShader, (shaderStartTime ?: 0.0), (shaderDuration ?: -1.0), (shaderIntensity ?: 1.0f))
            }

            Log.d(TAG, "Successfully updated overlay video track properties for $trackId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set video track properties for $trackId", e)
            false
        }
    }

    /**
     * Finds a target in three steps. First a main segment, whose volume goes through the segment
     * manager. Then a layer player keyed by the id. Then a VideoTrack's layer player keyed by its
     * layerId. Returns false if none matches.
     */
    fun setVideoTrackVolume(trackId: String, volume: Float): Boolean {
        Log.d(TAG, "🔊 Setting track volume: trackId=$trackId, volume=$volume")

        val segment = segmentPlayerManager.getSegment(trackId)
        if (segment != null) {
            Log.d(TAG, "🎬 Setting volume for segment: $trackId = $volume")
            val success = segmentPlayerManager.setSegmentVolume(trackId, volume)
            if (success) {
                Log.d(TAG, "🔊 Successfully updated segment volume: $trackId = $volume")
                return true
            } else {
                Log.e(TAG, "❌ Failed to update segment volume: $trackId")
                return false
            }
        }

        val compositor = trackManager.videoCompositor
        val mpvPlayer = compositor?.getLayerMpvPlayer(trackId)

        if (mpvPlayer != null) {
            // The 0–1 volume scales to an integer percent, truncated: 0.5 gives "50" and 0.333
            // gives "33". Exactly 0 also sets mute to yes, and any other value sets it to no. The
            // return value reflects only the volume write.
            val volumeInt = (volume * 100.0).toInt()
            val success = mpvPlayer.setProperty("volume", volumeInt.toString())
            Log.d(TAG, "🔊 Set overlay track volume via MPV property: $trackId = $volumeInt, success=$success")

            if (volume == 0f) {
                val muteSuccess = mpvPlayer.setProperty("mute", "yes")
                Log.d(TAG, "🔇 Muted overlay track $trackId: success=$muteSuccess")
            } else {
                val unmuteSuccess = mpvPlayer.setProperty("mute", "no")
                Log.d(TAG, "🔊 Unmuted overlay track $trackId: success=$unmuteSuccess")
            }

            if (success) {
                val track = trackManager.getTrack(trackId)
                if (track is VideoTrack && track.audioEnabled) {
                    Log.d(TAG, "🔄 Refreshing audio mixing after volume change for video track with audio")
                }
            }

            return success
        }

        val track = trackManager.getTrack(trackId)
        if (track is VideoTrack) {
            val compositor = trackManager.videoCompositor
            val mpvPlayer = compositor?.getLayerMpvPlayer(track.layerId ?: trackId)

            if (mpvPlayer != null) {
                // This path passes the scaled value as a Double rather than as the integer string
                // used above.
                val success = mpvPlayer.setProperty("volume", (100f * volume).toDouble())
                Log.d(TAG, "🔊 Set track volume via layer MPV: $trackId = $volume, success = $success")

                if (track.audioEnabled) {
                    Log.d(TAG, "🔄 Refreshing audio mixing after volume change for video track with audio")
                }

                return success
            } else {
                Log.w(TAG, "🔊 No layer MPV player for VideoTrack: $trackId")
                return false
            }
        }

        Log.w(TAG, "❌ Failed to set volume: track not found or no MPV player: $trackId")
        return false
    }

    /**
     * Uses the same three-step lookup as setVideoTrackVolume. The speed value is passed through
     * unscaled as a Double, so 1.5 sets speed 1.5.
     */
    fun setVideoTrackSpeed(trackId: String, speed: Float): Boolean {
        val segment = segmentPlayerManager.getSegment(trackId)
        if (segment != null) {
            Log.d(TAG, "Setting speed for segment: $trackId = $speed")
            val success = segmentPlayerManager.setSegmentSpeed(trackId, speed)
            if (success) {
                Log.d(TAG, "Updated segment speed: $trackId = $speed")
                return true
            } else {
                Log.e(TAG, "Failed to update segment speed: $trackId")
                return false
            }
        }

        val compositor = trackManager.videoCompositor
        val mpvPlayer = compositor?.getLayerMpvPlayer(trackId)

        if (mpvPlayer != null) {
            val success = mpvPlayer.setProperty("speed", speed.toDouble())
            Log.d(TAG, "Set track speed via compositor: $trackId = $speed, success = $success")
            return success
        }

        val track = trackManager.getTrack(trackId)
        if (track is VideoTrack) {
            val compositor = trackManager.videoCompositor
            val mpvPlayer = compositor?.getLayerMpvPlayer(track.layerId ?: trackId)

            return if (mpvPlayer != null) {
                val success = mpvPlayer.setProperty("speed", speed.toDouble())
                Log.d(TAG, "Set track speed via layer MPV: $trackId = $speed, success = $success")
                success
            } else {
                Log.w(TAG, "No layer MPV player for VideoTrack: $trackId")
                false
            }
        }

        Log.w(TAG, "Failed to set speed: track not found: $trackId")
        return false
    }

    /**
     * Looks only in trackManager. Main segments are selected through setMainTrackSelected.
     */
    fun setVideoTrackSelected(trackId: String, isSelected: Boolean): Boolean {
        val track = trackManager.getTrack(trackId)
        return if (track != null) {
            track.selected = isSelected
            true
        } else {
            false
        }
    }

    /**
     * The audio flag is read before removal, while the track can still be found. If the id is a
     * main segment, only the segment manager's removal runs and its result is returned. Otherwise
     * trackManager removes the track.
     */
    fun removeVideoTrack(trackId: String): Boolean {
        val wasAudioEnabled = trackManager.getTrack(trackId)?.let { track ->
            if (track is VideoTrack) track.audioEnabled else false
        } ?: false

        val segment = segmentPlayerManager.getSegment(trackId)
        if (segment != null) {
            val success = segmentPlayerManager.removeSegment(trackId)
            if (success) {
                Log.d(TAG, "Removed video segment from segment player manager: $trackId")
            }
            return success
        }
        val success = trackManager.removeTrack(trackId)
        if (success && wasAudioEnabled) {
            Log.d(TAG, "🔊 Refreshing audio mixing after removing video track with audio: $trackId")
        }
        return success
    }

    fun removeAudioTrack(trackId: String): Boolean {
        return try {
            val success = trackManager.removeTrack(trackId)

            if (success) {
                Log.d(TAG, "🔄 Refreshing audio mixing after removing audio track")
            } else {
                Log.w(TAG, "⚠️ Audio track not found or failed to remove: $trackId")
            }

            success
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to remove audio track: $trackId", e)
            false
        }
    }

    /**
     * The remove methods for transitions and filters are plain trackManager removals. They do not
     * check the track's kind.
     */
    fun removeTransitionTrack(trackId: String): Boolean {
        return trackManager.removeTrack(trackId)
    }

    fun removeTextTrack(id: String): Boolean {
        return textTrackManager.removeTextTrack(id)
    }

    fun removeStickerTrack(id: String): Boolean {
        return stickerTrackManager.removeStickerTrack(id)
    }

    fun removeFilterTrack(trackId: String): Boolean {
        return trackManager.removeTrack(trackId)
    }

    /**
     * Reports success by counting segments after clearSegments: true only if none remain. An
     * already empty list returns true without calling clearSegments. Returns false before
     * initialize.
     */
    fun clearMainTrackList(): Boolean {
        if (!isInitialized) {
            Log.e(TAG, "Track manager not initialized")
            return false
        }

        return try {
            Log.d(TAG, "🧹 Clearing all main track segments...")

            val originalSize = segmentPlayerManager.getAllSegments().size

            Log.d(TAG, "Found $originalSize main track segments to remove")

            if (originalSize == 0) {
                Log.d(TAG, "No main track segments to clear")
                return true
            }

            segmentPlayerManager.clearSegments()

            val remainingSize = segmentPlayerManager.getAllSegments().size

            if (remainingSize == 0) {
                Log.d(TAG, "✅ Successfully cleared all $originalSize main track segments")
                true
            } else {
                Log.e(TAG, "❌ Failed to clear main track segments")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Exception occurred while clearing main track list", e)
            false
        }
    }

    /**
     * Accepts only main segment ids. A trackManager track with the same id is not considered.
     */
    fun setMainTrackSelected(trackId: String, isSelected: Boolean): Boolean {
        Log.d(TAG, "setMainTrackSelected called: trackId=$trackId, selected=$isSelected")

        val segment = segmentPlayerManager.getSegment(trackId)
        if (segment != null) {
            val success = segmentPlayerManager.setSegmentSelected(trackId, isSelected)
            if (!success) {
                Log.e(TAG, "Failed to update segment selected state in segment manager")
                return false
            }
            Log.d(TAG, "Successfully updated main track selection: trackId=$trackId, selected=$isSelected")
            return true
        }

        Log.w(TAG, "Segment not found in segment manager: $trackId")
        Log.e(TAG, "Failed to set main track selected: trackId=$trackId not found")
        return false
    }

    /**
     * Starts segments and then trackManager under operationLock. The segment result only affects
     * logging. Exceptions are logged, not rethrown, so the caller cannot tell whether play
     * succeeded. The lockAcquired flag makes sure unlock runs only if lock returned.
     */
    fun play() {
        var lockAcquired = false
        try {
            operationLock.lock()
            lockAcquired = true
            Log.d(TAG, "🔒 Acquired play lock")
            val segmentPlayed = segmentPlayerManager.play()
            if (segmentPlayed) {
                Log.d(TAG, "✅ Started playing segments")
            }
            trackManager.play()

        } catch (e: Exception) {
            Log.e(TAG, "❌ Play failed", e)
        } finally {
            if (lockAcquired) {
                try {
                    operationLock.unlock()
                    Log.d(TAG, "🔓 Released play lock")
                } catch (e: IllegalMonitorStateException) {
                    Log.w(TAG, "⚠️ Play lock was already released or not owned by current thread", e)
                }
            }
        }
    }

    /**
     * Mirrors play: segments pause first, then trackManager, under the lock. Exceptions are logged
     * and not rethrown.
     */
    fun pause() {
        var lockAcquired = false
        try {
            operationLock.lock()
            lockAcquired = true
            val segmentPaused = segmentPlayerManager.pause()
            if (segmentPaused) {
                Log.d(TAG, "✅ Paused segments")
            }
            trackManager.pause()
            Log.d(TAG, "✅ Paused video track manager")

        } catch (e: Exception) {
            Log.e(TAG, "❌ Pause failed", e)
        } finally {
            if (lockAcquired) {
                try {
                    operationLock.unlock()
                } catch (e: IllegalMonitorStateException) {
                    Log.w(TAG, "⚠️ Pause lock was already released or not owned by current thread", e)
                }
            }
        }
    }

    /**
     * Seeks are coalesced. A request that repeats both the last position and the last drag flag
     * while that seek is still pending returns at once. Any other request cancels the pending job
     * and launches a new one, so a fast scrub keeps only the newest position in flight.
     */
    fun seekTo(seconds: Double, isDragging: Boolean = false) {
        val currentTime = System.currentTimeMillis()
        if (lastSeekPosition == seconds && lastIsDragging == isDragging && pendingSeekJob?.isActive == true) {
            return
        }

        // Cancellation is cooperative. A job already inside segmentPlayerManager.seekTo runs until
        // its next ensureActive, and the lock keeps it from overlapping the new job.
        pendingSeekJob?.let { job ->
            if (job.isActive) {
                job.cancel()
            }
        }

        lastSeekRequestTime = currentTime
        lastSeekPosition = seconds
        lastIsDragging = isDragging

        // The job runs on seekScope, so seekTo returns before any seek has happened.
        pendingSeekJob = seekScope.launch {
            var lockAcquired = false
            try {
                ensureActive()

                // lock() blocks the worker thread and cannot be interrupted by cancel. The check
                // after it catches a job that was cancelled while it waited.
                operationLock.lock()
                lockAcquired = true

                ensureActive()

                // Skip if a newer seek request has replaced this one
                if (lastSeekPosition == seconds) {
                    // The comparison reads a field that seekTo writes without the lock. A newer
                    // request for the same position still passes, and that job then also seeks.
                    val segmentSeeked = segmentPlayerManager.seekTo(seconds, isDragging)

                    if (segmentSeeked) {
                        Log.d(TAG, "✅ Segments seeked to position: $seconds with isDragging: $isDragging")
                    } else {
                        Log.w(TAG, "⚠️ Segment seek failed for position: $seconds")
                    }
                    // If this job is cancelled here, segments have moved but trackManager has not.
                    // The newer job seeks both.
                    ensureActive()

                    trackManager.seekTo(seconds, isDragging)
                }
            } catch (e: CancellationException) {
                Log.d(TAG, "🚫 Seek to $seconds was cancelled (replaced by newer seek)")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Seek failed for position: $seconds", e)
            } finally {
                if (lockAcquired) {
                    try {
                        operationLock.unlock()
                        Log.d(TAG, "🔓 Released seek lock for position: $seconds")
                    } catch (e: IllegalMonitorStateException) {
                        Log.w(TAG, "⚠️ Lock was already released or not owned by current thread for position: $seconds", e)
                    }
                }
            }
        }
    }

    /**
     * Seeks on the caller's thread under the lock. trackManager is moved only if the segment seek
     * returns true, and only then is the result true. It does not touch lastSeekPosition or
     * pendingSeekJob, so a pending async seek can still run after it.
     */
    fun seekToSync(seconds: Double, isDragging: Boolean = false): Boolean {
        var lockAcquired = false
        var success = false
        try {
            operationLock.lock()
            lockAcquired = true
            Log.d(TAG, "🔒 Sync seek acquired lock for position: $seconds, isDragging: $isDragging")

            val segmentSeeked = segmentPlayerManager.seekTo(seconds, isDragging)
            if (segmentSeeked) {
                trackManager.seekTo(seconds, isDragging)
                Log.d(TAG, "✅ Sync seek completed for position: $seconds with isDragging: $isDragging")
                success = true
            } else {
                Log.w(TAG, "⚠️ Sync seek failed for position: $seconds")
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ Sync seek failed for position: $seconds", e)
        } finally {
            if (lockAcquired) {
                try {
                    operationLock.unlock()
                    Log.d(TAG, "🔓 Released sync seek lock for position: $seconds")
                } catch (e: IllegalMonitorStateException) {
                    Log.w(TAG, "⚠️ Sync seek lock was already released or not owned by current thread for position: $seconds", e)
                }
            }
        }
        return success
    }

    /**
     * Returns false at once when there is no compositor. Otherwise it pauses playback and hands
     * this manager and the compositor to a new VideoExporter, returning the exporter's result. An
     * exception thrown by the exporter returns false.
     */
    fun exportVideo(
        outputPath: String,
        width: Int,
        height: Int,
        fps: Int = 30,
        videoBitRate: Int = 8_000_000,
        videoCodec: String = "H264"
    ): Boolean {
        val compositor = getCompositor() ?: return false

        return try {
            pause()

            val exporter = VideoExporter(
                manager = this,
                compositor = compositor
            )

            exporter.export(
                config = VideoExportConfig(
                    outputPath = outputPath,
                    width = width,
                    height = height,
                    fps = fps,
                    bitrate = videoBitRate,
                    codec = videoCodec
                )
            )

        } catch (e: Exception) {
            Log.e(TAG, "Export failed", e)
            false
        }
    }

    fun setStickerGifFrame(trackId: String, frame: Int?): Boolean {
        return stickerTrackManager.setStickerGifFrame(trackId, frame)
    }

    fun setStickerGifProgress(trackId: String, progress: Float?): Boolean {
        return stickerTrackManager.setStickerGifProgress(trackId, progress)
    }

    /**
     * Stops segments, then trackManager, without taking operationLock.
     */
    fun stop() {
        segmentPlayerManager.stop()
        trackManager.stop()
    }

    fun getTextureId(): Long? = trackManager.getCompositorTextureId()

    /**
     * Rewraps the size from trackManager as an android.util.Pair, the type imported here.
     */
    fun getOutputSize(): Pair<Int, Int> {
        val size = trackManager.getOutputSize()
        return Pair(size.first, size.second)
    }

    fun setOutputSize(width: Int, height: Int): Boolean {
        return trackManager.setOutputSize(width, height)
    }

    /**
     * Segments are re-fitted to the new frame only if trackManager accepted the size. Re-fitting
     * centres and stretches every main segment to the full output.
     */
    fun setOutputSizeWithFit(width: Int, height: Int, maintainAspectRatio: Boolean = true): Boolean {
        Log.d(TAG, "Setting output size with fit mode: ${width}x${height}, contain: $maintainAspectRatio")

        val success = trackManager.setOutputSize(width, height)

        if (success) {
            updateSegmentsBaseSize(width, height)
        }

        return success
    }

    fun setBackgroundColor(red: Int, green: Int, blue: Int, alpha: Int = 255): Boolean {
        Log.d(TAG, "Setting background color: R=$red, G=$green, B=$blue, A=$alpha")
        return trackManager.setBackgroundColor(red, green, blue, alpha)
    }

    /**
     * Timeline position and length both come from the main-track segments, not from trackManager.
     */
    fun getCurrentPosition(): Double = segmentPlayerManager.getCurrentPosition()
    fun getTotalDuration(): Double = segmentPlayerManager.getTotalDuration()
    /**
     * True if either back-end reports playing.
     */
    fun isPlaying(): Boolean {
        return trackManager.isPlaying() || segmentPlayerManager.getCurrentPlayingState()
    }

    /**
     * On failure the map carries an error message and zeros for position and duration, and has no
     * isPlaying key. Callers have to handle both shapes.
     */
    fun getCurrentStatus(): Map<String, Any> {
        return try {
            val status = mutableMapOf<String, Any>()

            status["isInitialized"] = isInitialized
            status["currentPosition"] = getCurrentPosition()
            status["totalDuration"] = getTotalDuration()
            status["isPlaying"] = segmentPlayerManager.getCurrentPlayingState()

            Log.d(TAG, "📊 Current status collected: ${status.size} categories")
            status
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get current status", e)
            mapOf(
                "error" to "Failed to get status: ${e.message}",
                "isInitialized" to isInitialized,
                "currentPosition" to 0.0,
                "totalDuration" to 0.0
            )
        }
    }

    fun getTrack(trackId: String): BaseTrack? = trackManager.getTrack(trackId)

    /**
     * Maps the string names onto track types. An unknown name returns an empty list rather than
     * failing. Each matching track is turned into a map through its toMap.
     */
    fun getTracksByType(trackType: String): List<Map<String, Any?>> {
        val type = when (trackType) {
            "video_main" -> BaseTrack.TrackType.VIDEO_MAIN
            "video_overlay" -> BaseTrack.TrackType.VIDEO_OVERLAY
            "text" -> BaseTrack.TrackType.TEXT
            "sticker" -> BaseTrack.TrackType.STICKER
            "filter" -> BaseTrack.TrackType.FILTER
            else -> return emptyList()
        }
        return trackManager.getTracksByType(type).map { it.toMap() }
    }

    fun getAllTracksInfo(): List<Map<String, Any?>> {
        return trackManager.getAllTracks().map { it.toMap() }
    }

    /**
     * Cancels a pending seek before waiting for the lock. A seek already holding the lock still
     * finishes first, because cancel cannot interrupt it. Segments and then trackManager are
     * disposed, and isInitialized is cleared so the add methods refuse afterwards.
     */
    fun dispose() {
        var lockAcquired = false
        try {
            pendingSeekJob?.let { job ->
                if (job.isActive) {
                    Log.d(TAG, "🚫 Force cancelling active seek job during dispose")
                    job.cancel()
                }
            }

            operationLock.lock()
            lockAcquired = true
            Log.d(TAG, "🔒 Acquired dispose lock")

            segmentPlayerManager.dispose()
            trackManager.dispose()
            isInitialized = false
            Log.d(TAG, "✅ MpvVideoTrackManager disposed successfully")
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Error disposing MpvVideoTrackManager", e)
        } finally {
            if (lockAcquired) {
                try {
                    operationLock.unlock()
                    Log.d(TAG, "🔓 Released dispose lock")
                } catch (e: IllegalMonitorStateException) {
                    Log.w(TAG, "⚠️ Dispose lock was already released or not owned by current thread", e)
                }
            }
            // Runs in finally, so the seek scope is cancelled and the executor shut down even when
            // disposal threw.
            try {
                seekScope.cancel()
                seekExecutor.shutdown()
                Log.d(TAG, "✅ Async resources cleaned up")
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Error cleaning up async resources", e)
            }
        }
    }

    /**
     * Exposes the internal managers. Calls made through them bypass operationLock.
     */
    fun getTrackManager(): TrackManager = trackManager
    fun getCompositor(): VideoCompositorManager? = trackManager.getCompositor()

    companion object {
        private const val TAG = "MpvVideoTrackManager"
        private const val SPEED_UPDATE_INTERVAL = 100L

        const val MAIN_TRACK_TYPE = "main"
        const val OVERLAY_TRACK_TYPE = "overlay"
    }
}
