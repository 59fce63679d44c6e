package com.example.flutter_mpv_player.compositor

import com.example.flutter_mpv_player.compositor.layer.OverlayLayerData
import com.example.flutter_mpv_player.compositor.layer.OverlayLayerType
import com.example.flutter_mpv_player.compositor.overlay.StickerRenderer
import com.example.flutter_mpv_player.track.StickerTrack
import io.flutter.view.TextureRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A GIF sticker shows the frame its track time selects. */
@RunWith(RobolectricTestRunner::class)
class StickerRendererTest {
    @Test
    fun gifFrameFollowsTrackTime() {
        val track = StickerTrack("gif", "example/media/sticker.gif", StickerTrack.StickerType.GIF, 0, startTime = 1.0, duration = 5.0)
        val overlay = OverlayLayerData("gif", track, 0, OverlayLayerType.STICKER)
        val renderer = StickerRenderer()
        assertTrue(renderer.createStickerTexture(overlay, track, TextureRegistry(), null))
        @Suppress("UNCHECKED_CAST")
        val drawnFrames = StickerRenderer::class.java.getDeclaredField("lastGifFrameIndexMap")
            .apply { isAccessible = true }.get(renderer) as Map<String, Int>

        // sticker.gif has 4 frames of 250 ms: the frame is the share of the 1 s loop times the last index (3).
        renderer.updateGifFrame(overlay, track, 1.5)
        assertEquals(1, drawnFrames["gif"])
        renderer.updateGifFrame(overlay, track, 1.9)
        assertEquals(2, drawnFrames["gif"])
        renderer.updateGifFrame(overlay, track, 2.2) // loops round
        assertEquals(0, drawnFrames["gif"])
        track.loopAnimation = false
        renderer.updateGifFrame(overlay, track, 4.0) // holds the last frame
        assertEquals(3, drawnFrames["gif"])
        renderer.updateGifFrame(overlay, track, 0.5) // before the track starts: nothing drawn
        assertEquals(3, drawnFrames["gif"])
    }
}
