/*
 * Checks, under Robolectric, that changes made through TextTrackManager and StickerTrackManager
 * reach both the track objects held by TrackManager and the overlays the compositor's LayerManager
 * keeps under the same id. Each test adds a track through its manager, reads the track back by id
 * and its overlay from the layer manager, then updates it and compares before and after. setUp
 * must initialize the manager before the layer manager can be read, and tearDown disposes it after
 * each test.
 */
package com.example.flutter_mpv_player.track

import com.example.flutter_mpv_player.compositor.layer.LayerManager
import com.example.flutter_mpv_player.manager.StickerTrackManager
import com.example.flutter_mpv_player.manager.TextTrackManager
import io.flutter.view.TextureRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Text and sticker property updates made through their managers reach the compositor overlay. */
@RunWith(RobolectricTestRunner::class)
class TrackOverlayUpdateTest {
    private val trackManager = TrackManager(RuntimeEnvironment.getApplication(), TextureRegistry())
    private lateinit var layers: LayerManager

    @Before
    fun setUp() {
        assertNotNull(trackManager.initialize(320, 240))
        // The compositor exists only once initialize has succeeded, so this !! relies on the
        // assertion just above having passed.
        layers = trackManager.videoCompositor!!.layerManager
    }

    @After
    fun tearDown() = trackManager.dispose()

    @Test
    fun textUpdatesReachOverlay() {
        val texts = TextTrackManager(trackManager)
        assertTrue(texts.addTextTrack("t1", "Hello", startTime = 1.0, duration = 3.0, fontColor = 0xFFFF0000.toInt(), selected = true))
        val track = trackManager.getTrack("t1") as TextTrack
        assertEquals(1.0, track.startTime, 0.0)
        assertEquals(3.0, track.duration, 0.0)
        assertEquals(0xFFFF0000.toInt(), track.fontColor)
        assertTrue(layers.getOverlay("t1")!!.selected)

        // Kept so identity, not equality, can be compared after the text changes; assertNotSame
        // below fails if the same texture entry object survives the update.
        val textureBefore = layers.getOverlay("t1")!!.textureEntry
        assertTrue(texts.setTextTrackProperties("t1", text = "World", alpha = 0.4f, bold = true, selected = false))
        val overlay = layers.getOverlay("t1")!!
        assertEquals("World", track.text)
        assertTrue(track.bold)
        // A text change redraws: the overlay gets a new texture.
        assertNotSame(textureBefore, overlay.textureEntry)
        assertNotNull(overlay.textureEntry)
        assertEquals(0.4f, overlay.alpha, 0.0f)
        assertFalse(overlay.selected)
    }

    @Test
    fun stickerUpdatesReachOverlay() {
        val stickers = StickerTrackManager(trackManager)
        assertTrue(stickers.addStickerTrack("s1", "example/media/sticker.png", "image", 1.0, 3.0, selected = true))
        val track = trackManager.getTrack("s1") as StickerTrack
        assertEquals(1.0, track.startTime, 0.0)
        assertTrue(layers.getOverlay("s1")!!.selected)

        assertTrue(stickers.setStickerTrackProperties("s1", alpha = 0.5f, visible = false, selected = false))
        // Read again after each update instead of reusing an earlier reference, so the checks see
        // the overlay the layer manager holds at that moment.
        var overlay = layers.getOverlay("s1")!!
        assertEquals(0.5f, overlay.alpha, 0.0f)
        assertFalse(overlay.visible)
        assertFalse(overlay.selected)

        // A new resource rebuilds the overlay's texture through the track's content change callback.
        val textureBefore = overlay.textureEntry
        assertTrue(stickers.setStickerTrackProperties("s1", resourcePath = "example/media/sticker.gif"))
        overlay = layers.getOverlay("s1")!!
        assertNotSame(textureBefore, overlay.textureEntry)

        // Manual GIF frame and progress land in the fields the renderers read and flag a redraw.
        overlay.contentNeedsUpdate = false
        // contentNeedsUpdate was cleared just before, so a true value afterwards can only have
        // come from this frame call.
        assertTrue(stickers.setStickerGifFrame("s1", 2))
        assertEquals(2, track.gifManualFrameIndex)
        assertTrue(overlay.contentNeedsUpdate)
        assertTrue(stickers.setStickerGifProgress("s1", 1.5f))
        // Asking for 1.5 leaves 1.0 in the track, so the progress is expected to be held to at
        // most 1.
        assertEquals(1.0f, track.gifManualProgress)
    }
}
