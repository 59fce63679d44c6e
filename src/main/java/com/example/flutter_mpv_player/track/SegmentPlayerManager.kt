package com.example.flutter_mpv_player.track

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.flutter_mpv_player.compositor.VideoCompositorManager
import com.example.flutter_mpv_player.mpv.MpvPlayer
import io.flutter.view.TextureRegistry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs

/**
 * SegmentPlayerManager
 * Manages sequential video playback with preloading and state management
 */
class SegmentPlayerManager(
    private val context: Context,
    private val textureRegistry: TextureRegistry
) {
    companion object {
        private const val TAG = "SegmentPlayerManager"
        private const val POSITION_UPDATE_INTERVAL = 100L
    }

    // Thread safety
    private val playbackLock = ReentrantLock()

    // Core components
    private var videoCompositor: VideoCompositorManager? = null
    private val segmentPlayers = ConcurrentHashMap<String, SegmentPlayer>()
    private val orderedSegments = mutableListOf<VideoSegment>()

    // Playback state
    private var currentSegmentId: String? = null
    private var isPlaying = false
    private var globalPosition = 0.0
    private var totalDuration = 0.0

    // Rendering updates
    private var renderUpdateListener: ((VideoSegment) -> Unit)? = null

    // Event listeners
    private var positionUpdateListener: ((Double) -> Unit)? = null
    private var segmentChangeListener: ((String?, String) -> Unit)? = null

    // Position updater
    private val mainHandler = Handler(Looper.getMainLooper())
    private var positionUpdateRunnable: Runnable? = null

    // Tracking macro-updates for "realtime-ish" movement when MPV doesn't report time
    private var lastUpdateTimeMs: Long = 0L
    private var globalPositionStuckCount: Int = 0
    private var lastPlayStartTimeMs: Long = 0L

    // Heuristics to avoid false early-advance (e.g., right after seek)
    // We will use a larger stuck tick threshold and cooldown windows
    private val GLOBAL_POSITION_STUCK_THRESHOLD = 3 // ~300-360ms at 100ms updates
    private val STUCK_COOLDOWN_MS = 1200L            // block "stuck" heuristics shortly after play/seek
    private val END_PROXIMITY_SEC = 0.25             // only consider ending if we're within 250ms of segment end

    /**
     * Calculate next start time for segments
     */
    private fun calculateNextStartTime(): Double {
        // New segments are appended at the end of the timeline, so their start is the sum of all
        // current effective durations. Example: 4.0 and 6.0 give a start of 10.0.
        return orderedSegments.sumOf { it.effectiveDuration }
    }

    /**
     * Calculate total timeline duration
     */
    private fun calculateTotalDuration() {
        totalDuration = orderedSegments.sumOf { it.effectiveDuration }
    }

    /**
     * Find segment at given time
     */
    private fun getSegmentAtTime(time: Double): VideoSegment? {
        return orderedSegments.find { segment ->
            time >= segment.startTimeInTimeline && time < segment.endTimeInTimeline
        }
    }

    /**
     * Insert segment in the correct order based on startTimeInTimeline
     */
    private fun insertSegmentInOrder(segment: VideoSegment) {
        // Find the correct position to insert the segment
        val insertIndex = orderedSegments.indexOfFirst {
            // Strictly greater, so a segment with the same start as an existing one goes after it.
            it.startTimeInTimeline > segment.startTimeInTimeline
        }

        // indexOfFirst returns -1 when no later segment exists, which leads to appending.
        if (insertIndex >= 0) {
            // Insert at the found position
            orderedSegments.add(insertIndex, segment)
        } else {
            // If no segment found with greater startTimeInTimeline, add at the end
            orderedSegments.add(segment)
        }
    }

    /**
     * Lightweight notification for segment property changes that don't require full reload
     */
    private fun notifySegmentPropertyChanged(segmentId: String) {
        // Only notify if we have a render update listener
        renderUpdateListener?.invoke(segmentPlayers[segmentId]?.segment!!)
        Log.d(TAG, "🔄 Notified property change for segment: $segmentId")
    }

    /**
     * Preload first frame to buffer for instant playback
     */
    private fun preloadSegment(segmentId: String): Boolean {
        return try {
            val segmentPlayer = segmentPlayers[segmentId]
            // Returns false for unknown ids and for already-preloaded segments, so preloading is
            // done at most once per player.
            if (segmentPlayer != null && !segmentPlayer.isPreloaded) {
                val segment = segmentPlayer.segment
                Log.d(TAG, "🔄 Preloading segment: $segmentId, file: ${segment.filePath}")

                if (!segment.isImageContent) {
                    // Video: Load video file and seek to get first frame in buffer
                    segmentPlayer.mpvPlayer.loadFile(segment.filePath)

                    // Set playback speed and volume
                    segmentPlayer.mpvPlayer.setProperty("speed", segment.playbackSpeed.toString())
                    // Segment volume is a 0..1 factor while the player takes percent. Example: 0.8
                    // becomes 80.0.
                    segmentPlayer.mpvPlayer.setProperty("volume", (segment.volume * 100).toString())
                    segmentPlayer.mpvPlayer.setProperty("mute", if (segment.muted) "yes" else "no")

                    // Seek to trim start to get the first frame in buffer
                    segmentPlayer.mpvPlayer.seekTo(segment.trimStart)

                    // Wait a bit for the first frame to be rendered to buffer
                    Thread.sleep(50) // Small delay to ensure first frame is in buffer

                    // Pause immediately to keep first frame visible in buffer
                    segmentPlayer.mpvPlayer.pause()
                } else {
                    // Image/GIF: no MPV prep needed; just mark as preloaded
                    Log.d(TAG, "🖼️ Image/GIF segment preloaded without MPV: $segmentId")
                }

                // Set only after every player call above succeeds; an exception leaves the segment
                // unpreloaded so it is tried again on switch.
                segmentPlayer.isPreloaded = true
                Log.d(TAG, "✅ Preloaded segment: $segmentId (first frame ready)")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to preload segment: $segmentId", e)
            false
        }
    }

    /**
     * Recalculate timeline for all segments after modifications
     */
    private fun recalculateTimeline() {
        // Segments are laid end to end in list order with no gaps. Example: durations 3.0 and 5.0
        // give starts 0.0 and 3.0.
        var currentTime = 0.0

        for (i in orderedSegments.indices) {
            val segment = orderedSegments[i]
            // copy() creates new segment objects, so references to the old segment held elsewhere
            // keep the old start time.
            val updatedSegment = segment.copy(startTimeInTimeline = currentTime)
            currentTime += updatedSegment.effectiveDuration

            // Update the segment in the ordered list
            orderedSegments[i] = updatedSegment

            // Update segment player if exists
            segmentPlayers[segment.trackId]?.let { player ->
                segmentPlayers[segment.trackId] = player.copy(segment = updatedSegment)
            }
        }

        // totalDuration here is the value before recalculation; callers run calculateTotalDuration
        // afterwards.
        Log.d(TAG, "🔄 Timeline recalculated: ${orderedSegments.size} segments, total duration: $totalDuration")
        orderedSegments.forEachIndexed { index, segment ->
            Log.d(TAG, "  Segment $index: ${segment.trackId} -> ${segment.startTimeInTimeline}-${segment.endTimeInTimeline} (duration: ${segment.effectiveDuration})")
        }
    }

    /**
     * Start position updater
     */
    private fun startPositionUpdater() {
        // The runnable reposts itself, so it runs until dispose() removes it; calling initialize()
        // twice starts a second loop.
        positionUpdateRunnable = object : Runnable {
            override fun run() {
                updateGlobalPosition()
                // postDelayed is measured from the end of this run, so the real period is 100 ms
                // plus the time the update takes.
                mainHandler.postDelayed(this, POSITION_UPDATE_INTERVAL)
            }
        }
        mainHandler.post(positionUpdateRunnable!!)
    }

    /**
     * Switch to next segment in timeline
     */
    private fun switchToNextSegment() : Boolean {
        // Returns false both when nothing is current and at the last segment; callers treat false
        // as end of timeline.
        if(currentSegmentId == null || orderedSegments.isEmpty()) {
            Log.w(TAG, "🔄 Cannot switch: currentSegmentId is null or no segments available")
            return false
        }

        val currentIndex = orderedSegments.indexOfFirst { it.trackId == currentSegmentId }
        // Succeeds only when a following segment exists; an unknown current id (index -1) is also
        // treated as end.
        if (currentIndex >= 0 && currentIndex < orderedSegments.size - 1) {
            val nextSegment = orderedSegments[currentIndex + 1]
            return switchToSegment(nextSegment.trackId)
        } else {
            // End of timeline
            return false
        }
    }

    /**
     * Switch to specific segment
     */
    private fun switchToSegment(newSegmentId: String) : Boolean{
        return try {
            val oldSegmentId = currentSegmentId
            Log.d(TAG, "Switching from segment $oldSegmentId to $newSegmentId")

            // First hide all other segments to prevent overlap
            segmentPlayers.values.forEach { player ->
                if (player.segment.trackId != newSegmentId) {
                    // Hide other segments immediately
                    try {
                        setSegmentVisibility(player.segment.trackId, false)
                        Log.d(TAG, "🙈 Hidden segment: ${player.segment.trackId}")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to hide segment: ${player.segment.trackId}", e)
                    }
                }
            }

            // Pause old segment
            oldSegmentId?.let { oldId ->
                if (oldId != newSegmentId) { // Don't pause the segment we're switching to
                    segmentPlayers[oldId]?.let { oldPlayer ->
                        if (!oldPlayer.segment.isImageContent) {
                            oldPlayer.mpvPlayer.pause()
                        }
                        Log.d(TAG, "⏸️ Paused old segment: $oldId")
                        oldPlayer.isPlaying = false
                        // These short sleeps block the calling thread; when reached from the
                        // position updater they block the main looper.
                        Thread.sleep(10)
                    }
                }
            }

            // Update current segment
            currentSegmentId = newSegmentId

            // Start new segment with preload check
            segmentPlayers[newSegmentId]?.let { newPlayer ->
                // Ensure segment is preloaded before playing
                if (!newPlayer.isPreloaded) {
                    preloadSegment(newSegmentId)
                }

                // Show only the new segment and set as main layer in compositor
                videoCompositor?.let {
                    try {
                        setSegmentVisibility(newSegmentId, true)

                        val layerId = "segment_$newSegmentId"
                        it.setCurrentMainLayerId(layerId) // Set as current main layer ID in compositor

                        Log.d(TAG, "👁️ Shown segment $newSegmentId (set as current main layer)")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to show segment: $newSegmentId", e)
                    }
                }

                Thread.sleep(15)

                // The new segment only starts playing if playback is active; otherwise it is shown
                // paused at its preloaded frame.
                if (isPlaying) {
                    if (!newPlayer.segment.isImageContent) {
                        newPlayer.mpvPlayer.play()
                    } else {
                        // reset timer for macro-updates
                        lastUpdateTimeMs = System.currentTimeMillis()
                    }
                    newPlayer.isPlaying = true
                }
                // Update render properties for new segment
                renderUpdateListener?.invoke(newPlayer.segment)
                // Listeners are told about the switch only after visibility and play state are
                // set.
                segmentChangeListener?.invoke(oldSegmentId, newSegmentId)

                Log.d(TAG, "🎬 Switched from segment $oldSegmentId to $newSegmentId")
                true
            } ?: run {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to switch to segment: $newSegmentId", e)
            false
        }
    }

    /**
     * Update global position, advancing to the next segment or ending playback when the
     * current segment reaches its end.
     */
    private fun updateGlobalPosition() {
        try {
            // Called every POSITION_UPDATE_INTERVAL ms on the main looper; returns early while
            // paused but the loop keeps rescheduling.
            if (!isPlaying) return

            val segmentId = currentSegmentId ?: return
            val player = segmentPlayers[segmentId] ?: run {
                Log.w(TAG, "⚠️ Segment player not found for: $segmentId")
                return
            }

            val segment = player.segment

            // Read segment position (in movie time)
            val segMoviePos: Double? = if (!segment.isImageContent) {
                player.mpvPlayer.getCurrentPosition()
            } else {
                // For images, simulate movie time advancing with speed
                val now = System.currentTimeMillis()
                // The first tick after the baseline reset adds nothing, since lastUpdateTimeMs of
                // 0 yields a delta of 0.
                val delta = if (lastUpdateTimeMs > 0) now - lastUpdateTimeMs else 0L
                lastUpdateTimeMs = now
                // Image time advances by wall clock scaled by speed. Example: 200 ms at speed 1.5
                // gives 0.3 s.
                val deltaSec = (delta / 1000.0) * segment.playbackSpeed
                // The image's movie time is rebuilt from the last global position, so images
                // accumulate time without any player clock.
                val currentMovieTimeInSegment = (globalPosition - segment.startTimeInTimeline + segment.trimStart).coerceAtLeast(0.0)
                currentMovieTimeInSegment + deltaSec
            }
            if(segMoviePos == null) {
                Log.w(TAG, "⚠️ Segment position is null for segment: $segmentId")
                return
            }


            // Convert segment movie time to timeline position; a video's movie time runs at its
            // playback speed, so 2 s of movie at speed 2.0 is 1 s of timeline.
            val newGlobal = segment.startTimeInTimeline + (segMoviePos - segment.trimStart) / (if (segment.isImageContent) 1.0f else segment.playbackSpeed)

            // totals
            val totalEnd = orderedSegments.lastOrNull()?.endTimeInTimeline ?: 0.0
            // Movie time at which the kept range ends. Example: originalDuration 12.0 and trimEnd
            // 3.0 give 9.0; the clamp keeps it inside 0..originalDuration.
            val segmentEndMovieTime = (segment.originalDuration - segment.trimEnd).coerceIn(0.0, segment.originalDuration)

            // Only consider auto-advance if we clearly reached the segment end either by movie time or global time
            val reachedSegmentEnd = (segMoviePos >= segmentEndMovieTime) || (newGlobal >= segment.endTimeInTimeline)
            val reachedTotalEnd = newGlobal >= totalEnd

            // Count consecutive updates in which the global position did not move
            if (abs(globalPosition - newGlobal) < 0.001) {
                globalPositionStuckCount++
            } else {
                globalPositionStuckCount = 0
            }

            // Skip switch/stop if position looks invalid (e.g., right after seek we may receive 0)
            val validPos = segMoviePos > 0.0 && newGlobal > 0.0
            // Detailed log to trace switching decisions
            Log.d(TAG, "isValidPosition=${validPos}. segmentPosition=$segMoviePos, newGlobalPosition=$newGlobal reachedMainTrackEnd=$reachedTotalEnd")
            // End of the whole timeline takes priority over per-segment switching, so the last
            // segment stops rather than trying to advance.
            if (reachedTotalEnd && validPos) {
                // Hide all segments and end playback
                orderedSegments.forEach { seg -> setSegmentVisibility(seg.trackId, false) }
                player.mpvPlayer.pause()
                Log.d(TAG, "⏹️ Stopped playback at main track end time")
                player.isPlaying = false
                isPlaying = false
                globalPosition = totalEnd
            } else {
                // Apply heuristic end-of-segment detection with safe gates
                val now = System.currentTimeMillis()
                // Stuck detection is suppressed for STUCK_COOLDOWN_MS after play(), since a player
                // that has just started may report the same time for several ticks.
                val notRecentlyStarted = (now - lastPlayStartTimeMs) >= STUCK_COOLDOWN_MS
                // A lastSeekTime of 0 means the player was never seeked and does not block the
                // heuristic.
                val notRecentlySeeked = player.lastSeekTime <= 0L || (now - player.lastSeekTime) >= STUCK_COOLDOWN_MS
                // Stuck detection only applies within END_PROXIMITY_SEC of the end, so a stall
                // mid-segment never causes a switch. Example: end 9.0 and position 8.8 gives 0.2,
                // which is near enough.
                val nearEndByTime = (segmentEndMovieTime - segMoviePos) <= END_PROXIMITY_SEC
                val stuckCondition = notRecentlyStarted && notRecentlySeeked && nearEndByTime && (globalPositionStuckCount >= GLOBAL_POSITION_STUCK_THRESHOLD)

                if ((reachedSegmentEnd || stuckCondition) && validPos) {
                    // Reset before switching so the new segment starts counting from zero.
                    globalPositionStuckCount = 0
                    val switchSuccess = switchToNextSegment()

                    if (switchSuccess) {
                        Log.d(TAG, "✅ Successfully switched to next segment")
                    } else {
                        // No more segments to switch to, stop playback
                        val totalDuration = orderedSegments.lastOrNull()?.endTimeInTimeline ?: 0.0

                        Log.d(TAG, "No more segments to switch to. Checking if we need to hide main track...")
                        Log.d(TAG, "Current global position: $newGlobal, Main track end time: $totalDuration")

                        // With no next segment the code either hides everything at the timeline
                        // end or keeps the current segment on screen with its last frame.
                        if (newGlobal >= totalDuration) {
                            // Hide all segments first
                            orderedSegments.forEach { seg -> setSegmentVisibility(seg.trackId, false) }
                            if (!segment.isImageContent) {
                                player.mpvPlayer.pause()
                            }
                            Log.d(TAG, "⏹️ Stopped playback at main track end time")
                            player.isPlaying = false
                            isPlaying = false
                            globalPosition = newGlobal

                            Log.d(TAG, "🏁 Main track playback ended, all segments hidden at position: $globalPosition")
                        } else {
                            // Just pause and show last frame
                            setSegmentVisibility(currentSegmentId!!, true)
                            if (!segment.isImageContent) {
                                player.mpvPlayer.pause()
                            }
                            Log.d(TAG, "⏹️ Stopped playback, showing last frame of segment: $currentSegmentId")
                            player.isPlaying = false
                            isPlaying = false
                            globalPosition = totalDuration

                            Log.d(TAG, "🏁 Main track playback ended, showing last frame at position: $globalPosition")
                        }
                    }
                }
            }

            // Update global position
            globalPosition = newGlobal
            Log.d(TAG, "📍 Updated global position: $globalPosition")

            // Emit position
            positionUpdateListener?.invoke(globalPosition)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update global position", e)
        }
    }

    /**
     * Add a new video segment to the timeline
     */
    fun addSegment(
        trackId: String,
        filePath: String,
        originalDuration: Double,
        trimStart: Double = 0.0,
        trimEnd: Double = 0.0,
        playbackSpeed: Float = 1.0f,
        volume: Float = 1.0f,
        muted: Boolean = false,
        x: Float = 960f,
        y: Float = 540f,
        width: Float = 1920f,
        height: Float = 1080f,
        alpha: Float = 1.0f,
        selected: Boolean = false,
        rotation: Float = 0.0f
    ): Boolean {
        return try {
            val startTimeInTimeline = calculateNextStartTime()

            // Detect if content is image (including GIF) by extension
            val lower = try { filePath.lowercase() } catch (_: Exception) { filePath }
            val isImage = lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") ||
                lower.endsWith(".bmp") || lower.endsWith(".webp") || lower.endsWith(".gif")

            // Validate and clamp trims for all content types
            val safeTrimStart = trimStart.coerceIn(0.0, originalDuration)
            // The bound uses the raw trimStart, so a negative trimStart allows a larger trimEnd
            // than its clamped value would.
            val maxTrimEnd = (originalDuration - trimStart).coerceAtLeast(0.0)
            val safeTrimEnd = trimEnd.coerceIn(0.0, maxTrimEnd)

            val videoSegment = VideoSegment(
                trackId = trackId,
                filePath = filePath,
                originalDuration = originalDuration,
                trimStart = safeTrimStart,
                trimEnd = safeTrimEnd,
                startTimeInTimeline = startTimeInTimeline,
                playbackSpeed = playbackSpeed,
                volume = volume,
                muted = muted,
                x = x, y = y, width = width, height = height,
                alpha = alpha, selected = selected, rotation = rotation,
                isImageContent = isImage
            )

            // Create compositor layer with actual MPV player for positioning
            if (videoCompositor == null) {
                Log.w(TAG, "Video compositor not set, creating standalone MPV player")
                // Without a compositor each segment gets its own player and stays visible by
                // default, since only the compositor branch hides new segments.
                val mpvPlayer = MpvPlayer(context, textureRegistry, true)
                val initialized = mpvPlayer.initialize()
                if (initialized) {
                    val segmentPlayer = SegmentPlayer(videoSegment, mpvPlayer)
                    segmentPlayers[trackId] = segmentPlayer
                } else {
                    Log.e(TAG, "Failed to initialize standalone MPV player for segment: $trackId")
                    return false
                }
            } else {
                // Use VideoCompositorManager to create layer as main track
                val segmentLayerId = "segment_$trackId"

                // Create layer as main track using VideoCompositorManager
                val layerCreated = videoCompositor!!.createMainTrackLayer(segmentLayerId, this)

                if (layerCreated) {
                    // Get the actual MPV player from the compositor layer
                    val compositorMpvPlayer = videoCompositor!!.getLayerMpvPlayer(segmentLayerId)

                    if (compositorMpvPlayer != null) {
                        // Initialize video size
                        compositorMpvPlayer.setVideoSize(width.toInt(), height.toInt())

                        // Create segment player using compositor's MPV player
                        val segmentPlayer = SegmentPlayer(videoSegment, compositorMpvPlayer)

                        // If segment is image/gif, set layer source so ImageRenderer will draw it
                        if (isImage) {
                            try {
                                videoCompositor!!.layerManager.setMainLayerImage(
                                    segmentLayerId,
                                    filePath,
                                    width.toInt(),
                                    height.toInt()
                                )
                                Log.d(TAG, "Set image/GIF content for main track layer: $segmentLayerId -> $filePath")
                            } catch (e: Exception) {
                                Log.w(TAG, "Failed to set main layer image content for $segmentLayerId: ${e.message}")
                            }
                        }
                        
                        // New layers start paused so only the current segment plays.
                        compositorMpvPlayer.pause()

                        Log.d(TAG, "Created segment player for track: $trackId using compositor layer: $segmentLayerId")

                        // The first segment added becomes current and the compositor's main layer;
                        // later ones are hidden until switched to.
                        val isFirstSegment = segmentPlayers.isEmpty()
                        segmentPlayers[trackId] = segmentPlayer

                        if (isFirstSegment) {
                            currentSegmentId = trackId

                            // Set this as the current main layer in the compositor
                            videoCompositor?.let { compositor ->
                                compositor.setCurrentMainLayerId(segmentLayerId)
                            }

                            Log.d(TAG, "Connected segment $trackId to compositor with layer: $segmentLayerId (visible as first segment and set as main layer)")
                        } else {
                            setSegmentVisibility(trackId, false) // Hide new segments by default
                            Log.d(TAG, "Connected segment $trackId to compositor with layer: $segmentLayerId (hidden by default)")
                        }

                        // Segment duration is the full original duration (not the effective duration)
                        videoSegment.duration = originalDuration

                    } else {
                        Log.e(TAG, "Failed to get MPV player from layer: $segmentLayerId")
                        return false
                    }
                } else {
                    Log.e(TAG, "Failed to create main track layer for segment: $trackId")
                    return false
                }
            }

            // Ordering uses the start time computed before insertion, which is always the current
            // end, so the segment lands last.
            insertSegmentInOrder(videoSegment)
            calculateTotalDuration()

            Log.d(TAG, "Added segment: $trackId, timeline: ${videoSegment.startTimeInTimeline}-${videoSegment.endTimeInTimeline}")

            // Preload first frame to buffer for instant playback
            preloadSegment(trackId)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add segment: $trackId", e)
            false
        }
    }

    /**
     * Remove a segment from the timeline and dispose its player
     */
    fun removeSegment(trackId: String): Boolean {
        return try {
            Log.d(TAG, "🧹 Removing segment: $trackId")

            // Remove segment player and dispose safely
            val segmentPlayer = segmentPlayers.remove(trackId)
            if (segmentPlayer != null) {
                try {
                    // Stop playback first
                    if (segmentPlayer.isPlaying) {
                        segmentPlayer.mpvPlayer.pause()
                        Log.d(TAG, "Paused segment player: $trackId")
                        segmentPlayer.isPlaying = false
                        Thread.sleep(15)
                    }

                    // Stop and clear the player
                    segmentPlayer.mpvPlayer.stop()
                    Thread.sleep(30)

                    // Dispose the MPV player
                    segmentPlayer.mpvPlayer.dispose()
                    Thread.sleep(50)

                    Log.d(TAG, "✅ Safely disposed segment player: $trackId")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ Error during segment player disposal: $trackId", e)
                    // Continue with cleanup even if disposal fails
                }

                // Remove corresponding video layer in compositor
                if (videoCompositor != null) {
                    try {
                        val layerId = "segment_$trackId"
                        videoCompositor!!.removeVideoLayer(layerId)
                        Thread.sleep(20)
                        Log.d(TAG, "✅ Removed video layer: $layerId")
                    } catch (e: Exception) {
                        Log.w(TAG, "⚠️ Failed to remove video layer for segment: $trackId", e)
                    }
                }

                // Remove from ordered segments
                val removedIndex = orderedSegments.indexOfFirst { it.trackId == trackId }
                orderedSegments.removeAll { it.trackId == trackId }

                // If this was the current segment, clear it and switch to the one that followed it
                if (currentSegmentId == trackId) {
                    currentSegmentId = null
                    orderedSegments.getOrNull(removedIndex)?.let { switchToSegment(it.trackId) }
                }

                // Recalculate timeline
                recalculateTimeline()
                calculateTotalDuration()

                // Force garbage collection
                System.gc()

                Log.d(TAG, "🎉 Removed segment: $trackId - Memory cleanup completed")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to remove segment: $trackId", e)
            false
        }
    }

    /**
     * Update segment properties
     */
    fun updateSegment(
        trackId: String,
        trimStart: Double? = null,
        trimEnd: Double? = null,
        playbackSpeed: Float? = null,
        volume: Float? = null,
        muted: Boolean? = null
    ): Boolean {
        return try {
            val player = segmentPlayers[trackId] ?: return false
            val segment = player.segment

            // Update segment properties
            val updatedSegment = segment.copy(
                trimStart = trimStart ?: segment.trimStart,
                trimEnd = trimEnd ?: segment.trimEnd,
                playbackSpeed = playbackSpeed ?: segment.playbackSpeed,
                volume = volume ?: segment.volume,
                muted = muted ?: segment.muted
            )
            // SegmentPlayer is replaced by a copy; preload and play flags carry over because
            // copy() keeps them.
            segmentPlayers[trackId] = player.copy(segment = updatedSegment)
            val segmentIndex = orderedSegments.indexOfFirst {
                it.trackId == trackId
            }
            if(segmentIndex >= 0) {
                orderedSegments[segmentIndex] = updatedSegment
            }

            // Recalculate timeline
            recalculateTimeline()
            calculateTotalDuration()

            // Update immediate playback properties if this is the current segment
            if (currentSegmentId == trackId) {
                val mpvPlayer = player.mpvPlayer

                // Update MPV properties
                playbackSpeed?.let {
                    mpvPlayer.setProperty("speed", it.toString())
                }

                volume?.let {
                    mpvPlayer.setProperty("volume", (it * 100).toString())
                }

                muted?.let {
                    mpvPlayer.setProperty("mute", if (it) "yes" else "no")
                }
            }

            Log.d(TAG, "Updated segment: $trackId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update segment: $trackId", e)
            false
        }
    }

    /**
     * Update segment trim accurately (seconds) without truncation artifacts.
     * Notes:
     * - trimStart (left) is seconds cut from the start.
     * - trimEnd (right) is seconds cut from the end (not an absolute timestamp).
     * We clamp and guard to ensure left + right < originalDuration to avoid zero-length effective ranges.
     */
    fun updateSegmentTrim(segmentId: String, trimStart: Double, trimEnd: Double): Boolean {
        return try {
            val player = segmentPlayers[segmentId]
            if (player != null) {
                val duration = player.segment.originalDuration
                // Both sides are clamped to the duration, then the right side is shrunk so at
                // least frameEpsilon remains. Example: duration 10, left 6, right 5 gives right
                // 3.967.
                val clampedLeft = trimStart.coerceIn(0.0, duration)
                var clampedRight = trimEnd.coerceIn(0.0, duration)
                val frameEpsilon = 0.033 // conservative one frame guard
                val sum = clampedLeft + clampedRight
                if (sum > duration - frameEpsilon) {
                    // Reduce the right side to keep at least one frame
                    val maxTotal = (duration - frameEpsilon).coerceAtLeast(0.0)
                    clampedRight = (maxTotal - clampedLeft).coerceAtLeast(0.0)
                }
        
                // These mutate the segment in place; the timeline is then recalculated, so later
                // segments move to follow the new effective duration.
                player.segment.trimStart = clampedLeft
                player.segment.trimEnd = clampedRight
                recalculateTimeline()
                calculateTotalDuration()
        
                Log.d(TAG, "Updated segment trim (amounts): $segmentId, left=$clampedLeft, right=$clampedRight (orig left=$trimStart, right=$trimEnd, duration=$duration)")
                true
            } else {
                Log.w(TAG, "Segment not found: $segmentId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception updating segment trim: $segmentId", e)
            false
        }
    }

    /**
     * Set segment visibility
     */
    fun setSegmentVisibility(segmentId: String, visible: Boolean) : Boolean {
        return try {
            val player = segmentPlayers[segmentId]
            if (player != null) {
                // Update segment state
                player.segment.visible = visible

                Log.d(TAG, "✨ Lightweight visibility update for segment: $segmentId = $visible")

                // LIGHTWEIGHT UPDATE: Only notify the render listener about property change
                notifySegmentPropertyChanged(segmentId)

                true
            } else {
                Log.w(TAG, "Segment not found: $segmentId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception setting segment visibility: $segmentId", e)
            false
        }
    }

    /**
     * Set segment alpha
     */
    fun setSegmentAlpha(segmentId: String, alpha: Float) : Boolean {
        return try {
            val player = segmentPlayers[segmentId]
            if (player != null) {

                // Update segment state
                player.segment.alpha = alpha

                Log.d(TAG, "✨ Lightweight alpha update for segment: $segmentId = $alpha")

                // LIGHTWEIGHT UPDATE: Only notify the render listener about property change
                notifySegmentPropertyChanged(segmentId)

                true
            } else {
                Log.w(TAG, "Segment not found: $segmentId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception setting segment alpha: $segmentId", e)
            false
        }
    }

    /**
     * Set segment position and size
     */
    fun setSegmentPosition(segmentId: String, x: Float, y: Float, width: Float, height: Float) : Boolean {
        return try {
            val player = segmentPlayers[segmentId]
            if (player != null) {

                player.segment.x = x
                player.segment.y = y
                player.segment.width = width
                player.segment.height = height

                Log.d(TAG, "✨ Lightweight position update for segment: $segmentId = ($x, $y, ${width}x${height})")

                // LIGHTWEIGHT UPDATE: Only notify the render listener about property change
                notifySegmentPropertyChanged(segmentId)

                true
            } else {
                Log.w(TAG, "Segment not found: $segmentId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception setting segment position: $segmentId", e)
            false
        }
    }



    /**
     * Pause playback
     */
    fun pause(): Boolean {
        // Only pause and play take playbackLock; other methods change the same state without it.
        playbackLock.withLock {
            return try {
                isPlaying = false

                currentSegmentId?.let { segmentId ->
                    segmentPlayers[segmentId]?.let { player ->
                        if (player.isPlaying) {
                            if (!player.segment.isImageContent) {
                                player.mpvPlayer.pause()
                            }
                            player.isPlaying = false
                            Log.d(TAG, "Paused segment: $segmentId")
                        }
                    }
                }

                true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to pause", e)
                false
            }
        }
    }

    /**
     * Resume playback
     */
    fun play(): Boolean {
        playbackLock.withLock {
            return try {
                if (orderedSegments.isEmpty()) {
                    Log.w(TAG, "No segments to play")
                    return false
                }

                // With no current segment playback starts from the first segment in timeline
                // order.
                if (currentSegmentId == null) {
                    switchToSegment(orderedSegments.first().trackId)
                }

                isPlaying = true
                // Starts the cooldown window for stuck detection in updateGlobalPosition.
                lastPlayStartTimeMs = System.currentTimeMillis()

                currentSegmentId?.let { segmentId ->
                    segmentPlayers[segmentId]?.let { player ->
                        setSegmentVisibility(segmentId, true)
                        if (!player.segment.isImageContent) {
                            player.mpvPlayer.play()
                        }
                        player.isPlaying = true
                        // Start movement macro-updates baseline
                        lastUpdateTimeMs = System.currentTimeMillis()
                        Log.d(TAG, "Started playing segment: $segmentId")
                    }
                }

                true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to play", e)
                false
            }
        }
    }

    /**
     * Stop playback
     */
    fun stop(): Boolean {
        return try {
            isPlaying = false

            // Stop all players first
            val playersToStop = segmentPlayers.values.toList()

            // First pause all players
            playersToStop.forEach { player ->
                try {
                    if (player.isPlaying) {
                        player.mpvPlayer.pause()
                        player.isPlaying = false
                        Thread.sleep(10)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to pause segment player during stop", e)
                }
            }

            // Then stop all players
            playersToStop.forEach { player ->
                try {
                    player.mpvPlayer.stop()
                    Thread.sleep(20)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to stop segment player", e)
                }
            }

            // Stop resets to the timeline start but keeps segments and players loaded.
            globalPosition = 0.0
            currentSegmentId = null

            Log.d(TAG, "Stopped all segments")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop", e)
            false
        }
    }

    /**
     * Seek to a specific timeline position
     */
    fun seekTo(timelinePosition: Double, isDragging: Boolean = false): Boolean {
        return try {
            // Segment ranges are half-open, so a position exactly on a boundary belongs to the
            // later segment, and the exact timeline end matches no segment.
            val segment = getSegmentAtTime(timelinePosition)
            if (segment == null) {
                // If no segment at this time, but we have segments and position is beyond main track end,
                // hide all segments
                if (orderedSegments.isNotEmpty() && timelinePosition > orderedSegments.last().endTimeInTimeline) {
                    orderedSegments.forEach { seg ->
                        setSegmentVisibility(seg.trackId, false)
                    }
                    globalPosition = timelinePosition
                    Log.d(TAG, "🎬 Position ($timelinePosition) exceeds main track duration, hiding all segments")
                    return true
                }
                Log.w(TAG, "No segment found at position: $timelinePosition")
                return false
            }

            // Calculate segment-relative position
            // Movie time = (timeline time - start time) * speed + trim start
            val segmentRelativePosition = (timelinePosition - segment.startTimeInTimeline) * segment.playbackSpeed + segment.trimStart

            // Switch to the segment if needed
            if (currentSegmentId != segment.trackId) {
                switchToSegment(segment.trackId)
            }

            // Ensure the target segment is visible BEFORE seeking
            setSegmentVisibility(segment.trackId, true)

            // Apply seek
            segmentPlayers[segment.trackId]?.let { player ->
                if (!player.segment.isImageContent) {
                    player.mpvPlayer.seekTo(segmentRelativePosition, isDragging)
                    // Records the seek time so stuck detection is suppressed during
                    // STUCK_COOLDOWN_MS.
                    player.lastSeekTime = System.currentTimeMillis()
                } else {
                    // reset macro-update baseline for images
                    lastUpdateTimeMs = System.currentTimeMillis()
                }

                // Update global position
                globalPosition = timelinePosition
                Log.d(TAG, "Seeked to position: $timelinePosition (segment: ${segment.trackId}, relative: $segmentRelativePosition, isDragging: $isDragging)")
            }

            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to seek to position: $timelinePosition", e)
            false
        }
    }

    /**
     * Set segment speed
     */
    fun setSegmentSpeed(segmentId: String, speed: Float) : Boolean {
        return try {
            val player = segmentPlayers[segmentId]
            if (player != null) {
                player.segment.playbackSpeed = speed
                recalculateTimeline()
                calculateTotalDuration()
                val success = player.mpvPlayer.setPlaybackSpeed(speed.toDouble())
                if (success) {
                    Log.d(TAG, "Set segment speed: $segmentId = $speed")
                } else {
                    Log.e(TAG, "Failed to set segment speed: $segmentId")
                }
                success
            } else {
                Log.w(TAG, "Segment not found: $segmentId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception setting segment speed: $segmentId", e)
            false
        }
    }

    /**
     * Set segment volume
     */
    fun setSegmentVolume(segmentId: String, volume: Float) : Boolean {
        return try {
            val player = segmentPlayers[segmentId]
            if (player != null) {
                player.segment.volume = volume
                // Volume is sent as a whole percent. Example: 0.555 becomes 55.
                val success = player.mpvPlayer.setProperty("volume", (volume * 100).toInt().toString())

                if (success) {
                    Log.d(TAG, "Set segment volume: $segmentId = $volume")
                } else {
                    Log.e(TAG, "Failed to set segment volume: $segmentId")
                }
                success
            } else {
                Log.w(TAG, "Segment not found: $segmentId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception setting segment volume: $segmentId", e)
            false
        }
    }

    /**
     * Set segment selected state
     */
    fun setSegmentSelected(segmentId: String, selected: Boolean) : Boolean {
        return try {
            val player = segmentPlayers[segmentId]
            if (player != null) {

                // Update segment state
                player.segment.selected = selected

                // Update compositor layer selection if applicable
                return if (videoCompositor != null) {
                    val layerId = "segment_$segmentId"
                    val layerSelectionSuccess = videoCompositor!!.setLayerSelected(layerId, selected)

                    if (layerSelectionSuccess) {
                        Log.d(TAG, "✅ Set segment selected: $segmentId = $selected (synced to compositor)")
                    } else {
                        Log.w(TAG, "⚠️ Failed to sync selected state to compositor for segment: $segmentId")
                    }
                    layerSelectionSuccess
                } else {
                    Log.d(TAG, "Set segment selected: $segmentId = $selected (local only)")
                    true
                }
            } else {
                Log.w(TAG, "Segment not found: $segmentId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception setting segment selected: $segmentId", e)
            false
        }
    }

    /**
     * Get all segments
     */
    fun getAllSegments(): List<VideoSegment> {
        return orderedSegments.toList()
    }

    /**
     * Get total duration
     */
    fun getTotalDuration(): Double {
        return totalDuration
    }

    /**
     * Initialize the segment player manager
     */
    fun initialize(): Boolean {
        return try {
            Log.d(TAG, "Initializing SegmentPlayerManager")
            startPositionUpdater()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize SegmentPlayerManager", e)
            false
        }
    }

    /**
     * Set video compositor for rendering
     */
    fun setVideoCompositor(compositor: VideoCompositorManager?) {
        videoCompositor = compositor
        Log.d(TAG, "Video compositor set for SegmentPlayerManager")
    }

    /**
     * Get a segment player by track ID
     */
    fun getSegmentPlayer(segmentId: String): MpvPlayer? {
        return try {
            segmentPlayers[segmentId]?.mpvPlayer
        } catch (e: Exception) {
            Log.e(TAG, "Exception getting segment player: $segmentId", e)
            null
        }
    }

    /**
     * Get current playing state
     */
    fun getCurrentPlayingState(): Boolean {
        return isPlaying
    }

    /**
     * Get current global position
     */
    fun getCurrentPosition(): Double {
        return globalPosition
    }

    /**
     * Get a segment by track ID
     */
    fun getSegment(trackId: String): VideoSegment? {
        return segmentPlayers[trackId]?.segment
    }

    /**
     * Set position update listener
     */
    fun setPositionUpdateListener(listener: (Double) -> Unit) {
        positionUpdateListener = listener
    }

    /**
     * Clear all segments and reset
     */
    fun clearSegments() {
        try {
            Log.d(TAG, "🧹 Starting clearSegments - current count: ${segmentPlayers.size}")

            // Stop playback first
            if (isPlaying) {
                isPlaying = false
                // stop() pauses each playing player and then calls stop on every one before
                // disposal.
                stop()
                Thread.sleep(50) // Allow time for stop to complete
                Log.d(TAG, "✅ Stopped playback")
            }

            // Force stop video compositor rendering before clearing
            videoCompositor?.let { compositor ->
                try {
                    compositor.stopRendering()
                    Thread.sleep(150) // Allow time for compositor to stop
                    Log.d(TAG, "✅ Forced stop video compositor rendering")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ Failed to stop video compositor rendering", e)
                }
            }

            // Get segments list to avoid concurrent modification
            val playersToDispose = segmentPlayers.values.toList()
            Log.d(TAG, "🔄 Disposing ${playersToDispose.size} segment players...")

            // Dispose all segment players safely
            playersToDispose.forEachIndexed { index, player ->
                try {
                    val trackId = player.segment.trackId
                    Log.d(TAG, "🔄 Disposing player $index: $trackId")

                    // Ensure player is stopped before disposal
                    if (player.isPlaying) {
                        player.mpvPlayer.pause()
                        Log.d(TAG, "Paused segment player: $trackId")
                        player.isPlaying = false
                        Thread.sleep(15)
                        player.mpvPlayer.stop()
                        Thread.sleep(25)
                    }

                    // Dispose the MPV player
                    player.mpvPlayer.dispose()
                    Thread.sleep(50)

                    Log.d(TAG, "✅ Disposed segment player: $trackId")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ Failed to dispose segment player: ${player.segment.trackId}", e)
                }
            }

            // Remove corresponding video layers from compositor
            if (videoCompositor != null) {
                // Get all segment layer IDs
                val layerIds = orderedSegments.map { segment -> "segment_${segment.trackId}" }

                // Remove each layer
                Log.d(TAG, "🔄 Removing ${layerIds.size} video layers...")
                layerIds.forEach { layerId ->
                    try {
                        videoCompositor!!.removeVideoLayer(layerId)
                        Thread.sleep(15)
                    } catch (e: Exception) {
                        Log.w(TAG, "⚠️ Failed to remove video layer: $layerId", e)
                    }
                }

                // Restart video compositor rendering after cleanup
                try {
                    videoCompositor!!.startRendering()
                    Log.d(TAG, "✅ Restarted video compositor rendering after cleanup")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ Failed to restart video compositor rendering", e)
                }
            }
            // Clear state
            segmentPlayers.clear()
            orderedSegments.clear()
            currentSegmentId = null
            totalDuration = 0.0

            // Force garbage collection
            System.gc()

            Log.d(TAG, "🎉 Cleared all segments safely - Memory cleanup completed")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to clear segments", e)
        }
    }

    /**
     * Dispose and clean up all resources
     */
    fun dispose() {
        try {
            Log.d(TAG, "🧹 Starting SegmentPlayerManager disposal...")

            // Stop position updater first
            positionUpdateRunnable?.let {
                // The updater is removed first so no tick runs against players that are being
                // disposed.
                mainHandler.removeCallbacks(it)
                Log.d(TAG, "✅ Stopped position updater")
            }
            positionUpdateRunnable = null

            // Clear all listeners to prevent callback issues during disposal
            positionUpdateListener = null
            segmentChangeListener = null
            renderUpdateListener = null
            Log.d(TAG, "✅ Cleared all listeners")

            // Stop all rendering before cleanup
            videoCompositor?.let { compositor ->
                try {
                    compositor.stopRendering()
                    // Allow time for rendering to stop completely
                    Thread.sleep(100)
                    Log.d(TAG, "✅ Forced stop video compositor rendering")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ Failed to stop video compositor rendering", e)
                }
            }

            // Clean up all segments safely
            clearSegments()

            // Disconnect from compositor
            videoCompositor = null

            // Reset state
            currentSegmentId = null
            globalPosition = 0.0
            isPlaying = false
            totalDuration = 0.0

            Log.d(TAG, "🎉 SegmentPlayerManager disposed completely")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to dispose SegmentPlayerManager", e)
        }
    }

    /**
     * Video segment data class
     */
    data class VideoSegment(
        val trackId: String,
        var filePath: String,
        val originalDuration: Double,
        var trimStart: Double = 0.0,
        var trimEnd: Double = 0.0,
        var startTimeInTimeline: Double = 0.0,
        var playbackSpeed: Float = 1.0f,
        var volume: Float = 1.0f,
        var muted: Boolean = false,
        var x: Float = 960f,
        var y: Float = 540f,
        var width: Float = 1920f,
        var height: Float = 1080f,
        var alpha: Float = 1.0f,
        var visible: Boolean = true,
        var selected: Boolean = false,
        var scaleX: Float = 1.0f,
        var scaleY: Float = 1.0f,
        var rotation: Float = 0.0f,
        var duration: Double = 0.0,
        var isImageContent: Boolean = false
    ) {
        /**
         * Effective duration after trimming and speed adjustment
         */
        val effectiveDuration: Double
            get() {
                // Ensure image segments have duration
                if(isImageContent) {
                    // An image's length comes from duration when positive, else originalDuration;
                    // trims and speed do not apply to images.
                    val segmentDuration = if (duration > 0.0) duration else originalDuration
                    return segmentDuration.coerceAtLeast(0.0)
                }
                val trimmedDuration = originalDuration - trimStart - trimEnd
                // Trims beyond the source give zero length; speed scales the time. Example: 10 s
                // trimmed to 6 s at speed 2.0 gives 3.0 s.
                return (if (trimmedDuration < 0) 0.0 else trimmedDuration) / playbackSpeed
            }

        /**
         * End time in timeline
         */
        val endTimeInTimeline: Double
            get() = startTimeInTimeline + effectiveDuration
    }

    /**
     * Segment player wrapper
     */
    data class SegmentPlayer(
        val segment: VideoSegment,
        val mpvPlayer: MpvPlayer,
        var isPreloaded: Boolean = false,
        var isPlaying: Boolean = false,
        var lastSeekTime: Long = 0L
    )
}
