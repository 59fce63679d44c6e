/*
 * Checks two paths of StickerRenderer: a GIF sticker draws the frame that its track time selects,
 * and an IMAGE sticker whose resourcePath is an http address is fetched and drawn. The first test
 * reads the private lastGifFrameIndexMap by reflection to see which frame index was drawn last for
 * each track id. The second serves sticker.gif from a local HttpServer and waits on two latches,
 * one for the request arriving and one for the frame-ready callback.
 */
package com.example.flutter_mpv_player.compositor

import android.os.Looper
import com.example.flutter_mpv_player.compositor.layer.OverlayLayerData
import com.example.flutter_mpv_player.compositor.layer.OverlayLayerType
import com.example.flutter_mpv_player.compositor.overlay.StickerRenderer
import com.example.flutter_mpv_player.track.StickerTrack
import com.sun.net.httpserver.HttpServer
import io.flutter.view.TextureRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A GIF sticker shows the frame its track time selects; an image sticker at a web address is downloaded. */
@RunWith(RobolectricTestRunner::class)
class StickerRendererTest {
    @Test
    fun gifFrameFollowsTrackTime() {
        // The track starts at 1.0 s and lasts 5.0 s, so frame times are measured from 1.0 s.
        val track = StickerTrack("gif", "example/media/sticker.gif", StickerTrack.StickerType.GIF, 0, startTime = 1.0, duration = 5.0)
        val overlay = OverlayLayerData("gif", track, 0, OverlayLayerType.STICKER)
        val renderer = StickerRenderer()
        // No frame-ready callback is needed here, so null is passed.
        assertTrue(renderer.createStickerTexture(overlay, track, TextureRegistry(), null))
        @Suppress("UNCHECKED_CAST")
        val drawnFrames = StickerRenderer::class.java.getDeclaredField("lastGifFrameIndexMap")
            .apply { isAccessible = true }.get(renderer) as Map<String, Int>

        // sticker.gif has 4 frames of 250 ms: the frame is the share of the 1 s loop times the last index (3).
        renderer.updateGifFrame(overlay, track, 1.5)
        // 1.5 s is 0.5 s into the track: a share of 0.5 times 3 is 1.5, which truncates to frame
        // 1.
        assertEquals(1, drawnFrames["gif"])
        renderer.updateGifFrame(overlay, track, 1.9)
        // 0.9 s into the track: 0.9 times 3 is 2.7, which truncates to frame 2.
        assertEquals(2, drawnFrames["gif"])
        renderer.updateGifFrame(overlay, track, 2.2) // loops round
        // 1.2 s into the track wraps to 0.2 s: 0.2 times 3 is 0.6, which truncates to frame 0.
        assertEquals(0, drawnFrames["gif"])
        track.loopAnimation = false
        renderer.updateGifFrame(overlay, track, 4.0) // holds the last frame
        // With looping off, 3 s into the track is past the 1 s loop, so the index stays at the
        // last frame, 3.
        assertEquals(3, drawnFrames["gif"])
        renderer.updateGifFrame(overlay, track, 0.5) // before the track starts: nothing drawn
        // The map keeps frame 3 from the previous call, showing that nothing was drawn.
        assertEquals(3, drawnFrames["gif"])
    }

    @Test
    fun webImageEndingInGifIsDownloaded() {
        val requested = CountDownLatch(1)
        val gif = File("example/media/sticker.gif").readBytes()
        // Port 0 lets the system pick a free port, which the track's URL then reads from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                requested.countDown()
                exchange.sendResponseHeaders(200, gif.size.toLong())
                exchange.responseBody.use { it.write(gif) }
            }
            start()
        }
        try {
            // Declared IMAGE even though the path ends in .gif; the address is what leads to the
            // download.
            val track = StickerTrack("web", "http://127.0.0.1:${server.address.port}/sticker.gif", StickerTrack.StickerType.IMAGE, 0)
            val overlay = OverlayLayerData("web", track, 0, OverlayLayerType.STICKER)
            val drawn = CountDownLatch(1)
            // The callback counts down drawn once the downloaded image is ready as a frame.
            assertTrue(StickerRenderer().createStickerTexture(overlay, track, TextureRegistry()) { drawn.countDown() })
            assertTrue(requested.await(5, TimeUnit.SECONDS))
            // The image is drawn on the main thread, which then reports the frame ready.
            repeat(100) { if (drawn.count > 0) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
            assertEquals(0L, drawn.count)
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            server.stop(0)
        }
    }
}
