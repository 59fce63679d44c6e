package com.example.flutter_mpv_player.track

import android.content.Context
import android.util.Log
import com.example.flutter_mpv_player.compositor.VideoCompositorManager
import io.flutter.view.TextureRegistry
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

/**
 * TrackManager: Central manager for timeline tracks (overlay video, audio, text, sticker, filter, transition)
 */
class TrackManager(
    private val context: Context,
    private val textureRegistry: TextureRegistry
) {
    companion object {
        private const val TAG = "TrackManager"
    }
    
    data class FrameData(
        val textureId: Int,
        val width: Int,
        val height: Int,
        val timestamp: Double
    )
    
    // Video compositor for all tracks
    var videoCompositor: VideoCompositorManager? = null
        private set
    private var compositorTextureId: Long? = null
    
    
    // Canvas and output settings
    private var canvasWidth: Int = 1920
    private var canvasHeight: Int = 1080
    
    
    // Timeline tracks by type; the lists are read by the monitoring thread while the caller adds
    // and removes tracks, so each iteration runs over a snapshot.
    private val overlayVideoTracks = CopyOnWriteArrayList<VideoTrack>()
    private val audioTracks = CopyOnWriteArrayList<AudioTrack>()
    private val textTracks = CopyOnWriteArrayList<TextTrack>()
    private val stickerTracks = CopyOnWriteArrayList<StickerTrack>()
    private val filterTracks = CopyOnWriteArrayList<FilterTrack>()
    private val transitionTracks = CopyOnWriteArrayList<TransitionTrack>() // Transition tracks (between main clips)
    
    // All tracks, sorted by index
    private val allTracks = CopyOnWriteArrayList<BaseTrack>()
    
    // Track operation synchronization
    private val trackOperationLock = ReentrantLock()
    
    // Playback state
    @Volatile private var currentPosition: Double = 0.0
    private var totalDuration: Double = 0.0
    private var isPlaying: Boolean = false
    private var isPaused: Boolean = false
    private var globalVolume: Float = 1.0f
    private var globalPlaybackSpeed: Float = 1.0f
    
    // Position monitoring thread
    private var playbackThread: Thread? = null
    private var isPlaybackRunning: Boolean = false
    
    // Initialization state
    private var isInitialized: Boolean = false

    
    /**
     * Initialize the track manager and start rendering
     */
    fun initialize(canvasWidth: Int = 1920, canvasHeight: Int = 1080): Long? {
        // Repeated calls return the texture id from the first successful run and ignore the new
        // canvas size.
        if (isInitialized) return compositorTextureId
        
        try {
            Log.d(TAG, "Initializing track manager with canvas size: ${canvasWidth}x${canvasHeight}")
            
            this.canvasWidth = canvasWidth
            this.canvasHeight = canvasHeight
            
            // Create video compositor
            videoCompositor = VideoCompositorManager(context, textureRegistry).apply {
                // The compositor holds a back reference to this manager; dispose() drops the
                // compositor to break that link.
                setTrackManager(this@TrackManager)
            }
            
            // Initialize compositor
            compositorTextureId = videoCompositor?.initialize(canvasWidth, canvasHeight)
            
            // isInitialized is only set when the compositor hands back a texture id, so a failed
            // run can be retried by calling initialize again.
            if (compositorTextureId != null) {
                // Start continuous rendering immediately
                videoCompositor?.startRendering()
                isInitialized = true
                Log.d(TAG, "Track manager initialized with texture ID: $compositorTextureId and started rendering")
                return compositorTextureId
            } else {
                Log.e(TAG, "Failed to initialize compositor")
                // Release the compositor that failed, as the exception path below does
                dispose()
                return null
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize track manager", e)
            // dispose() releases whatever was created before the exception and clears
            // isInitialized, leaving the manager ready for another attempt.
            dispose()
            return null
        }
    }
    
    /**
     * Add a track to the manager
     */
    fun addTrack(track: BaseTrack): Boolean {
        if (!isInitialized) {
            Log.e(TAG, "Track manager not initialized")
            return false
        }
        
        try {
            // Prevent VIDEO_MAIN tracks from being added via TrackManager
            // They should be managed separately via addVideoToMainTrackPlaylist
            if (track.trackType == BaseTrack.TrackType.VIDEO_MAIN) {
                Log.e(TAG, "Main track should be added via addVideoToMainTrackPlaylist method")
                return false
            }
            
            // Initialize the track with compositor
            if (!track.initialize(videoCompositor)) {
                Log.e(TAG, "Failed to initialize track: ${track.trackId}")
                return false
            }
            
            // Add to appropriate tracks collection
            when (track.trackType) {
                BaseTrack.TrackType.VIDEO_OVERLAY -> {
                    if (track is VideoTrack) {
                        overlayVideoTracks.add(track)
                        if (!track.audioEnabled) {
                            Log.d(TAG, "🔇 Video track added without audio: ${track.trackId} (audioEnabled=false)")
                        }
                    }
                }
                
                BaseTrack.TrackType.TEXT -> {
                    if (track is TextTrack) {
                        textTracks.add(track)
                    }
                }
                
                BaseTrack.TrackType.STICKER -> {
                    if (track is StickerTrack) {
                        stickerTracks.add(track)
                    }
                }
                
                BaseTrack.TrackType.FILTER -> {
                    if (track is FilterTrack) {
                        filterTracks.add(track)
                    }
                }
                
                BaseTrack.TrackType.TRANSITION -> {
                    if (track is TransitionTrack) {
                        transitionTracks.add(track)
                        
                        // Add to TransitionTrackManager for frame-based processing
                        videoCompositor?.transitionTrackManager?.addTransition(track)
                        
                        Log.d(TAG, "Added transition track to both TrackManager and TransitionTrackManager: ${track.trackId}")
                    }
                }
                
                BaseTrack.TrackType.AUDIO -> {
                    if (track is AudioTrack) {
                        audioTracks.add(track)
                        Log.d(TAG, "Added audio track: ${track.trackId}")
                    }
                }
                
                else -> {
                    Log.w(TAG, "Unsupported track type: ${track.trackType}")
                    return false
                }
            }
            
            allTracks.add(track)
            
            // Ensure tracks are sorted by index
            if (allTracks.size > 1) {
                // sortBy is stable, so tracks with the same index keep the order they were added
                // in; allTracks is the order used by seekTo and the per-frame update.
                allTracks.sortBy { it.index }
            }
            
            Log.d(TAG, "Added track: ${track.trackId} (type: ${track.trackType.typeName})")
            
            // Check if track should be active at current position
            val shouldBeActive = track.shouldBeActiveAtTime(currentPosition)
            track.setActive(shouldBeActive, currentPosition)
            
            // Hide a newly added overlay video track that is not active at the current position
            if (!shouldBeActive && track is VideoTrack && track.trackType == BaseTrack.TrackType.VIDEO_OVERLAY) {
                if (track.autoVisibilityControl) {
                    track.visible = false // Auto-visibility tracks are hidden while inactive
                }
                track.layerId?.let { layerId ->
                    videoCompositor?.setLayerVisibility(layerId, track.visible)
                }
                Log.d(TAG, "🔧 FIX applied: Newly added overlay video track ${track.trackId} hidden at position=$currentPosition (startTime=${track.startTime})")
            }
            
            // Log track state for debugging
            Log.d(TAG, "Track ${track.trackId} activation check: shouldBeActive=$shouldBeActive at position=$currentPosition (startTime=${track.startTime}, endTime=${track.endTime})")
            
            // Advance the playback position when a filter track is added
            if (track.trackType == BaseTrack.TrackType.FILTER) {
                Log.d(TAG, "🎨 Filter track added, forcing update to apply effects immediately")
                // Forces filter state to be re-applied now; while playing this also moves the
                // position one frame forward.
                updatePlaybackPosition()
            }
            
            return true
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add track: ${track.trackId}", e)
            return false
        }
    }
    
    /**
     * Remove a track
     */
    fun removeTrack(trackId: String): Boolean {
        try {
            // Only the first track with this id is looked up, but the removals below drop every
            // entry sharing the id.
            val track = allTracks.find { it.trackId == trackId }
            if (track == null) {
                Log.w(TAG, "Track not found: $trackId")
                return false
            }
            
            // Remove overlay video layers from compositor
            if (track.trackType == BaseTrack.TrackType.VIDEO_OVERLAY) {
                if (track is VideoTrack) {
                    Log.d(TAG, "Removed video track audio from mixer: ${track.trackId}")
                }
                videoCompositor?.removeVideoLayer(trackId)
                Log.d(TAG, "Removed video layer from compositor: $trackId")
            }
            
            // Remove text overlays from compositor
            if (track.trackType == BaseTrack.TrackType.TEXT) {
                videoCompositor?.removeTextOverlay(trackId)
                Log.d(TAG, "Removed text overlay from compositor: $trackId")
            }
            
            // Remove sticker overlays from compositor
            if (track.trackType == BaseTrack.TrackType.STICKER) {
                videoCompositor?.removeStickerOverlay(trackId)
                Log.d(TAG, "Removed sticker overlay from compositor: $trackId")
            }
            
            // Clear filter effects from compositor before disposing filter track
            if (track.trackType == BaseTrack.TrackType.FILTER && track is FilterTrack) {
                // Filter cleanup failures are logged and swallowed so that the track is still
                // disposed and removed from the collections.
                try {
                    // Final render before the track is deactivated
                    track.render(currentPosition, videoCompositor)
                    
                    // Ensure track is marked as inactive
                    track.setActive(false, currentPosition)
                    
                    // Clear the filter from the compositor's active filters
                    videoCompositor?.clearFilters(trackId)
                    Log.d(TAG, "🧹 CLEARED FILTER: Removed filter effects for track $trackId before disposal")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to clear filter effects before removing track $trackId", e)
                }
            }
            
            // Remove transition from TransitionTrackManager
            if (track.trackType == BaseTrack.TrackType.TRANSITION && track is TransitionTrack) {
                try {
                    videoCompositor?.transitionTrackManager?.removeTransition(trackId)
                    Log.d(TAG, "🗑️ Removed transition track from TransitionTrackManager: $trackId")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to remove transition from TransitionTrackManager: $trackId", e)
                }
            }
            
            // Dispose track (after clearing effects)
            track.dispose()
            
            // Remove from collections
            when (track.trackType) {
                BaseTrack.TrackType.VIDEO_OVERLAY -> overlayVideoTracks.removeAll { it.trackId == trackId }
                BaseTrack.TrackType.TEXT -> textTracks.removeAll { it.trackId == trackId }
                BaseTrack.TrackType.STICKER -> stickerTracks.removeAll { it.trackId == trackId }
                BaseTrack.TrackType.FILTER -> filterTracks.removeAll { it.trackId == trackId }
                BaseTrack.TrackType.TRANSITION -> transitionTracks.removeAll { it.trackId == trackId }
                BaseTrack.TrackType.AUDIO -> audioTracks.removeAll { it.trackId == trackId }
                else -> { }
            }
            // Removed from allTracks last so that a failure above leaves the track findable for
            // another removal attempt.
            allTracks.removeAll { it.trackId == trackId }
            
            // Advance the playback position when a filter track is removed
            if (track.trackType == BaseTrack.TrackType.FILTER) {
                Log.d(TAG, "🧹 Filter track removed, forcing update to clear effects immediately")
                updatePlaybackPosition()
            }
            
            Log.d(TAG, "Removed track: $trackId")
            return true
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove track: $trackId", e)
            return false
        }
    }
    
    /**
     * Start playback
     */
    fun play() {
        if (!isInitialized) {
            Log.w(TAG, "Cannot play: not initialized")
            return
        }
        
        try {
            Log.d(TAG, "Starting playback")
            
            // Resume only re-renders active tracks, while a fresh start also re-evaluates
            // activation and starts overlay video layers.
            if (isPaused) {
                // Resume from pause
                resumePlayback()
            } else {
                // Start fresh playback
                startPlayback()
            }
            
            isPlaying = true
            isPaused = false
            
            // Update compositor playback state
            videoCompositor?.setPlaybackState(true, false)
            
            // Start position monitoring thread
            startPlaybackMonitoring()
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start playback", e)
        }
    }
    
    /**
     * Pause playback
     */
    fun pause() {
        try {
            Log.d(TAG, "Pausing playback")
            
            // Pause active overlay video layers
            pauseAllActiveTracks()
            
            // Update compositor playback state
            videoCompositor?.setPlaybackState(false, true)
            
            // Stop position monitoring
            stopPlaybackMonitoring()
            
            isPlaying = false
            isPaused = true
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to pause", e)
        }
    }
    
    /**
     * Stop playback
     */
    fun stop() {
        try {
            Log.d(TAG, "Stopping playback")
            
            // Stop all tracks and reset to start position
            stopAllTracks()
            
            // Reset compositor playback state
            videoCompositor?.setPlaybackState(false, false)
            
            // Stop position monitoring
            stopPlaybackMonitoring()
            
            isPlaying = false
            isPaused = false
            // The position is reset only after monitoring stops, so the last update from the
            // thread is not applied on top of 0.0.
            currentPosition = 0.0
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop", e)
        }
    }
    
    /**
     * Seek to specific position
     */
    fun seekTo(position: Double, isDragging: Boolean = false) {
        if (!isInitialized) return
        
        // Synchronize track operations to prevent race conditions
        trackOperationLock.lock()
        try {
            try {
                Log.d(TAG, "🔒 Acquired track seek lock for position: $position, isDragging: $isDragging")
                Log.d(TAG, "🎯 Seeking to position: $position, totalDuration: $totalDuration, isPlaying: $isPlaying, isPaused: $isPaused")
                // With no known duration (zero or less) only the lower bound applies; a position
                // of -2.5 becomes 0.0 and 500.0 is kept as is.
                val clampedPosition = if (totalDuration > 0) {
                    position.coerceIn(0.0, totalDuration)
                } else {
                    max(position, 0.0)
                }
                
                // Capture playing state BEFORE any state changes
                val wasActuallyPlaying = isPlaying && !isPaused
                Log.d(TAG, "🎯 Seeking to targetPosition: $clampedPosition (original: $position), wasActuallyPlaying: $wasActuallyPlaying")
                
                // Update current position
                currentPosition = clampedPosition
                
                // Update compositor state
                videoCompositor?.setPlaybackState(isPlaying, isPaused)
                // The compositor time is set before tracks are seeked so that tracks reading it
                // during their seek see the new position.
                videoCompositor?.setCurrentPlaybackTime(clampedPosition)
                
                // Seek all tracks to new position
                allTracks.forEach { track ->
                    when {
                        // Main video track - not seeked here
                        track.trackType == BaseTrack.TrackType.VIDEO_MAIN && track is VideoTrack -> {
                        }
                        // Other video tracks - seek to new position
                        track is VideoTrack && track.trackType != BaseTrack.TrackType.VIDEO_MAIN -> {
                            track.seekTo(clampedPosition, videoCompositor, isDragging)
                        }
                        // Other tracks - just update state
                        else -> {
                            track.update(clampedPosition, videoCompositor)
                        }
                    }
                }
                
                // Activate tracks that should be active at the new position
                activateTracksForPosition(clampedPosition)
                
                // Force update all tracks to apply effects at current position
                updateAllTracksForPosition(clampedPosition)
                
                // Dragging always keeps overlay video layers paused, even if playback was running
                // before the seek.
                if (isDragging) {
                    // During dragging: Keep playback paused but ensure tracks are ready for preview
                    Log.d(TAG, "🖱️ Dragging seek: keep paused for preview")
                    
                    // Ensure active overlay video layers are paused
                    overlayVideoTracks.filter { it.isActive }.forEach { track ->
                        track.layerId?.let { layerId ->
                            videoCompositor?.pauseVideoLayer(layerId)
                            Log.d(TAG, "🔧 Ensured overlay video layer $layerId is paused during drag seek")
                        }
                    }
                    
                } else if (wasActuallyPlaying) {
                    // Restore playback state if was playing
                    Log.d(TAG, "🎯 Non-drag seek: restoring playback state")
                    // Playback resumes by re-rendering active, visible tracks; main video tracks
                    // are excluded.
                    resumeActiveTracksPlayback()
                } else {
                    // When paused, ensure overlay video layers stay paused
                    Log.d(TAG, "⏸️ Non-drag seek while paused: remain paused")
                    overlayVideoTracks.filter { it.isActive }.forEach { track ->
                        track.layerId?.let { layerId ->
                            videoCompositor?.pauseVideoLayer(layerId)
                            Log.d(TAG, "🔧 Ensured overlay video layer $layerId remains paused after seek")
                        }
                    }
                }
                
                Log.d(TAG, "✅ Track seek completed to position: $clampedPosition")
                
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to seek tracks to position: $position", e)
            }
        } finally {
            trackOperationLock.unlock()
            Log.d(TAG, "🔓 Released track seek lock for position: $position")
        }
    }
    
    /**
     * Get all tracks
     */
    fun getAllTracks(): List<BaseTrack> = allTracks.toList()
    
    /**
     * Get track by ID
     */
    fun getTrack(trackId: String): BaseTrack? = allTracks.find { it.trackId == trackId }
    
    /**
     * Get tracks by type
     */
    fun getTracksByType(trackType: BaseTrack.TrackType): List<BaseTrack> = 
        allTracks.filter { it.trackType == trackType }
    
    /**
     * Set output size
     */
    fun setOutputSize(width: Int, height: Int): Boolean {
        // Returns false when no compositor exists, that is before initialize or after dispose.
        return videoCompositor?.setOutputSize(width, height) ?: false
    }
    
    /**
     * Get current output size
     */
    fun getOutputSize(): Pair<Int, Int> {
        // Without a compositor the default 1920x1080 size is reported, matching the default canvas
        // size.
        return videoCompositor?.getOutputSize() ?: Pair(1920, 1080)
    }
    
    /**
     * Set background color for video compositor
     */
    fun setBackgroundColor(red: Int, green: Int, blue: Int, alpha: Int = 255): Boolean {
        Log.d(TAG, "Setting background color: R=$red, G=$green, B=$blue, A=$alpha")
        return videoCompositor?.setBackgroundColor(red, green, blue, alpha) ?: false
    }
    
    
    
    /**
     * Get compositor texture ID
     */
    fun getCompositorTextureId(): Long? = compositorTextureId
    
    /**
     * Dispose track manager and all resources
     */
    fun dispose() {
        Log.d(TAG, "Disposing track manager")
        
        // Stop playback
        stop()
        
        // Dispose all tracks
        allTracks.forEach { it.dispose() }
        allTracks.clear()
        
        // Clear collections
        overlayVideoTracks.clear()
        audioTracks.clear()
        textTracks.clear()
        stickerTracks.clear()
        filterTracks.clear()
        transitionTracks.clear()
        
        // Dispose compositor
        videoCompositor?.dispose()
        videoCompositor = null
        compositorTextureId = null
        
        isInitialized = false
    }
    
    /**
     * Advance the position and update all tracks for it
     */
    fun forceUpdateAllTracks() {
        try {
            updatePlaybackPosition()
            updateAllTracksForPosition(currentPosition)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to force update tracks", e)
        }
    }
    
    // Private methods
    
    /**
     * Activate tracks for the given position
     */
    private fun activateTracksForPosition(position: Double) {
        allTracks.forEach { track ->
            val shouldBeActive = track.shouldBeActiveAtTime(position)
            track.setActive(shouldBeActive, position)
        }
    }
    
    /**
     * Start fresh playback
     */
    private fun startPlayback() {
        Log.d(TAG, "Starting playback with new segment-based architecture")
        
        // Activate tracks for current position (don't reset to 0)
        activateTracksForPosition(currentPosition)
        
        // Start playback for active tracks
        startActiveTracksPlayback()
    }
    
    /**
     * Resume from pause
     */
    private fun resumePlayback() {
        Log.d(TAG, "Resuming playback with new segment-based architecture")
        
        // Re-render active tracks
        resumeActiveTracksPlayback()
    }
    
    /**
     * Get video compositor instance
     */
    fun getCompositor(): VideoCompositorManager? = videoCompositor

    
    /**
     * Set current position
     */
    fun setCurrentPosition(position: Double) {
        currentPosition = position
        // With no known duration the position is stored unclamped, negative values included.
        if (totalDuration > 0) {
            currentPosition = position.coerceIn(0.0, totalDuration)
        }
    }
    
    /**
     * Get current position
     */
    fun getCurrentPosition(): Double = currentPosition
    
    /**
     * Check if playing
     */
    fun isPlaying(): Boolean = isPlaying
    
    /**
     * Set playing state
     */
    fun setPlaying(playing: Boolean) {
        // Only the flag changes; the monitoring thread is neither started nor stopped here.
        isPlaying = playing
    }
    
    /**
     * Get total duration
     */
    fun getTotalDuration(): Double = totalDuration
    
    /**
     * Set total duration: the timeline's length, where playback completes
     */
    fun setTotalDuration(duration: Double) {
        totalDuration = duration
    }
    
    /**
     * Get overlay video tracks
     */
    fun getOverlayVideoTracks(): List<VideoTrack> = overlayVideoTracks.toList()
    
    /**
     * Get text tracks
     */
    fun getTextTracks(): List<TextTrack> = textTracks.toList()
    
    /**
     * Get sticker tracks
     */
    fun getStickerTracks(): List<StickerTrack> = stickerTracks.toList()
    
    /**
     * Get filter tracks
     */
    fun getFilterTracks(): List<FilterTrack> = filterTracks.toList()
    
    /**
     * Get transition tracks
     */
    fun getTransitionTracks(): List<TransitionTrack> = transitionTracks.toList()
    
    /**
     * Get audio tracks
     */
    fun getAudioTracks(): List<AudioTrack> = audioTracks.toList()
    
    /**
     * Pause all active overlay video layers
     */
    private fun pauseAllActiveTracks() {
        // Pause overlay video tracks
        overlayVideoTracks.filter { it.isActive }.forEach { track ->
            track.layerId?.let { layerId ->
                videoCompositor?.pauseVideoLayer(layerId)
            }
        }
    }
    
    /**
     * Resume active tracks playback
     */
    private fun resumeActiveTracksPlayback() {
        // Restart rendering for all active tracks (except VIDEO_MAIN)
        val activeTracks = allTracks.filter { track ->
            track.isActive && track.visible && track.trackType != BaseTrack.TrackType.VIDEO_MAIN
        }
        
        // Tracks are rendered at the stored position; layers are not restarted here, unlike
        // startActiveTracksPlayback.
        activeTracks.forEach { track ->
            track.render(currentPosition, videoCompositor)
        }
    }
    
    /**
     * Start active tracks playback
     */
    private fun startActiveTracksPlayback() {
        // Start rendering for all active tracks (except VIDEO_MAIN)
        val activeTracks = allTracks.filter { track ->
            track.isActive && track.visible && track.trackType != BaseTrack.TrackType.VIDEO_MAIN
        }
        
        // Counts include every track type, not only overlay video, despite the wording of the
        // message.
        Log.d(TAG, "Starting playback for ${activeTracks.size} overlay tracks at position $currentPosition")
        allTracks.forEach { track ->
            if (track.trackType != BaseTrack.TrackType.VIDEO_MAIN) {
                Log.d(TAG, "Track ${track.trackId}: isActive=${track.isActive}, visible=${track.visible}, startTime=${track.startTime}, endTime=${track.endTime}, currentPosition=$currentPosition")
            }
        }
        
        // Start overlay video layers and render active tracks
        activeTracks.forEach { track ->
            if (track is VideoTrack && track.layerId != null) {
                Log.d(TAG, "Starting overlay track playback: ${track.trackId} (layerId=${track.layerId})")
                // The null check in the condition guards the non-null assertion here.
                videoCompositor?.playVideoLayer(track.layerId!!)
            }
            track.render(currentPosition, videoCompositor)
        }
    }
    
    /**
     * Stop all tracks
     */
    private fun stopAllTracks() {
        // Reset all tracks to inactive state
        allTracks.forEach { track ->
            track.setActive(false, currentPosition)
        }
        
        // Pause all video layers
        overlayVideoTracks.forEach { track ->
            track.layerId?.let { layerId ->
                videoCompositor?.pauseVideoLayer(layerId)
            }
        }
    }
    
    /**
     * Start playback monitoring thread for position tracking and completion detection
     */
    private fun startPlaybackMonitoring() {
        // Stop any existing monitoring thread
        stopPlaybackMonitoring()
        
        isPlaybackRunning = true
        playbackThread = Thread {
            Log.d(TAG, "Playback monitoring thread started")
            
            // The loop ends as soon as stop or pause clears isPlaying or isPlaybackRunning, or the
            // thread is interrupted, so each stop path only needs to flip a flag or interrupt
            // rather than join the thread.
            while (isPlaybackRunning && isPlaying && !Thread.currentThread().isInterrupted) {
                try {
                    // Under the track lock, so a seek never lands halfway through a frame
                    trackOperationLock.withLock {
                        // Update current position (simulate time progression)
                        updatePlaybackPosition()
                        
                        // Update tracks based on current position
                        updateAllTracksForPosition(currentPosition)
                    }
                    
                    // Check if playback completed
                    if (totalDuration > 0 && currentPosition >= totalDuration) {
                        Log.d(TAG, "Playback completed: currentPosition=$currentPosition, totalDuration=$totalDuration")
                        // stop() calls stopPlaybackMonitoring(), which interrupts this same
                        // thread; the break leaves the loop before the next sleep, where that
                        // interrupt would be raised.
                        stop()
                        break
                    }
                    
                    // Sleep for ~33ms (approximately 30 position updates per second)
                    Thread.sleep(33)
                    
                } catch (e: InterruptedException) {
                    Log.d(TAG, "Playback monitoring thread interrupted")
                    break
                } catch (e: Exception) {
                    Log.e(TAG, "Error in playback monitoring", e)
                    break
                }
            }
            
            Log.d(TAG, "Playback monitoring thread ended")
        }
        
        playbackThread?.start()
    }
    
    /**
     * Stop playback monitoring thread
     */
    private fun stopPlaybackMonitoring() {
        isPlaybackRunning = false
        // The reference is dropped right after the interrupt; the old thread may still finish its
        // current iteration before it exits.
        playbackThread?.interrupt()
        playbackThread = null
    }
    
    /**
     * Update playback position - simulate time progression
     */
    private fun updatePlaybackPosition() {
        // Position only advances while isPlaying is set, so calls from addTrack, removeTrack and
        // forceUpdateAllTracks while paused or stopped leave the position where it is and only
        // re-apply track state.
        if (isPlaying && !Thread.currentThread().isInterrupted) {
            // Simulate 30fps progression (33ms per frame)
            val frameTime = 0.033  // 33ms in seconds
            // Each call adds a fixed 0.033 s whatever the real elapsed time, so 30 calls move the
            // position by 0.99 s, not 1 s.
            currentPosition += frameTime
            
            // Clamp to total duration
            if (totalDuration > 0) {
                currentPosition = currentPosition.coerceIn(0.0, totalDuration)
            }
        }
    }
    
    /**
     * Update all tracks based on current position
     * Regular tracks and transition tracks are updated separately
     */
    private fun updateAllTracksForPosition(position: Double) {
        // Called per frame from the monitoring thread; it returns early once dispose() has cleared
        // isInitialized.
        if (!isInitialized) return
        
        try {
            // Update current time for compositor
            currentPosition = position
            videoCompositor?.setCurrentPlaybackTime(position)
            
            // === UPDATE REGULAR TRACKS (exclude VIDEO_MAIN) ===
            val regularTracks = allTracks.filter { track ->
                track.trackType != BaseTrack.TrackType.VIDEO_MAIN &&
                track.trackType != BaseTrack.TrackType.TRANSITION // Process transitions separately
            }
            
            for (track in regularTracks) {
                // Each track is guarded on its own so one failing track does not stop the rest
                // updating for this frame.
                try {
                    val wasActive = track.isActive
                    val shouldBeActive = track.shouldBeActiveAtTime(position)
                    
                    // Handle track activation/deactivation
                    if (shouldBeActive != wasActive) {
                        track.setActive(shouldBeActive, position)
                        Log.d(TAG, "Track ${track.trackId} activation changed: $wasActive -> $shouldBeActive at position $position")
                        
                        // Log audio state of video tracks on activation change
                        if (track is VideoTrack) {
                            Log.d(TAG, "🎬 Checking video track audio: ${track.trackId}, audioEnabled=${track.audioEnabled}, shouldBeActive=$shouldBeActive")
                            if (track.audioEnabled) {
                                Log.d(TAG, "🎬 Updating video track audio state: ${track.trackId}, active: $shouldBeActive, time: $position")
                            } else {
                                Log.d(TAG, "🔇 Video track audio disabled, skipping state update: ${track.trackId}")
                            }
                        }
                    }
                    
                    // Update active tracks
                    if (track.isActive) {
                        // For FilterTrack, use updateInternalState to avoid overwriting segment timing
                        if (track is FilterTrack) {
                            // Filter tracks only refresh internal state here; applying filters is
                            // left to updateActiveFilters below.
                            track.updateInternalState(position)
                        } else {
                            track.update(position, videoCompositor)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to update track ${track.trackId}", e)
                }
            }
            
            // === UPDATE TRANSITION TRACKS SEPARATELY ===
            for (transitionTrack in transitionTracks) {
                try {
                    val wasActive = transitionTrack.isActive
                    val shouldBeActive = transitionTrack.shouldBeActiveAtTime(position)
                    
                    // Handle transition activation/deactivation
                    if (shouldBeActive != wasActive) {
                        transitionTrack.setActive(shouldBeActive, position)
                        Log.d(TAG, "🎭 Transition ${transitionTrack.trackId} activation: $wasActive -> $shouldBeActive")
                        
                        if (shouldBeActive) {
                            Log.d(TAG, "🎬 Starting transition: ${transitionTrack.fromTrackId} -> ${transitionTrack.toTrackId}")
                        }
                        
                        // Clean up transition when it becomes inactive
                        if (!shouldBeActive && wasActive) {
                            Log.d(TAG, "🏁 Transition completed: ${transitionTrack.trackId}")
                            cleanupTransition(transitionTrack)
                        }
                    }
                    
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to update transition ${transitionTrack.trackId}", e)
                }
            }
            
            // Update active filters in compositor (this handles filter application)
            try {
                // Runs after all track activation changes so the compositor sees the filter set
                // for this position.
                videoCompositor?.updateActiveFilters(position)
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to update active filters at position $position", e)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update tracks for position $position", e)
        }
    }
    
    
    /**
     * Render all active transition tracks
     */
    fun renderActiveTransitionTracks() {
        try {
            // A local copy keeps every transition in this pass rendered at the same time even if
            // the monitoring thread moves the position meanwhile.
            val currentPosition = this.currentPosition
            
            val activeTransitions = transitionTracks.filter { 
                it.isActive && it.visible 
            }
            
            if (activeTransitions.isNotEmpty()) {
                Log.v(TAG, "🎬 Rendering ${activeTransitions.size} active transition tracks at time $currentPosition")
                
                activeTransitions.forEach { transitionTrack ->
                    // Let the transition track render its effect
                    transitionTrack.render(currentPosition, videoCompositor)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error rendering active transition tracks", e)
        }
    }
    
    /**
     * Clean up transition resources when transition ends
     */
    private fun cleanupTransition(transitionTrack: TransitionTrack) {
        try {
            // The layer id follows the pattern transition_<trackId>; the transition layer must use
            // this same name for it to be removed.
            val layerId = "transition_${transitionTrack.trackId}"
            
            // Remove the transition layer from compositor
            videoCompositor?.removeVideoLayer(layerId)
            
            // Restore opacity of original tracks
            transitionTrack.fromTrackId?.let { fromId ->
                videoCompositor?.setLayerAlpha(fromId, 1.0f)
            }
            // Both source and target layers are restored to full opacity, 1.0, whether or not the
            // transition changed them.
            transitionTrack.toTrackId?.let { toId ->
                videoCompositor?.setLayerAlpha(toId, 1.0f)
            }
            
            Log.d(TAG, "🧹 Cleaned up transition: ${transitionTrack.trackId}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cleanup transition ${transitionTrack.trackId}", e)
        }
    }
    
}
