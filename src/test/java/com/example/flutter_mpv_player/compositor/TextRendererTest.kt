package com.example.flutter_mpv_player.compositor

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import com.example.flutter_mpv_player.compositor.layer.OverlayLayerData
import com.example.flutter_mpv_player.compositor.layer.OverlayLayerType
import com.example.flutter_mpv_player.compositor.overlay.CanvasTextRenderer
import com.example.flutter_mpv_player.compositor.overlay.TextRenderer
import com.example.flutter_mpv_player.track.TextTrack
import io.flutter.view.TextureRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Text overlays are sized and laid out line by line, and outlined in the text's own typeface. */
@RunWith(RobolectricTestRunner::class)
class TextRendererTest {
    @Test
    fun linesAreMeasuredAndBackedOneByOne() {
        val track = TextTrack("title", "First line\nSecond line\nThird", 0).apply {
            fontSize = 100f
            // Width and height are fractions, not pixels.
            width = 0.2f
            height = 0.1f
            textAlign = TextTrack.TextAlign.LEFT
            backgroundColor = Color.RED
        }
        val renderer = CanvasTextRenderer()
        assertTrue(renderer.createPersistentCanvasTexture(OverlayLayerData("title", track, 0, OverlayLayerType.TEXT), track, TextureRegistry(), null))
        @Suppress("UNCHECKED_CAST")
        val bitmap = (CanvasTextRenderer::class.java.getDeclaredField("trackCanvasMap")
            .apply { isAccessible = true }.get(renderer) as Map<String, Bitmap>).getValue("title")
        // Every (x, y) whose pixel is exactly the red background colour.
        val red = (0 until bitmap.width).flatMap { x -> (0 until bitmap.height).map { y -> x to y } }
            .filter { (x, y) -> bitmap.getPixel(x, y) == Color.RED }

        // Three lines of 100 px at spacing 1.2, with 30 px above and below: 420 px high.
        assertEquals(420, bitmap.height)
        // The background runs from 10 px above the first line's top to 10 px below the last baseline
        // (130 + 2 * 120), and from 20 px left of the lines' start (10% of 384) past the widest line.
        assertEquals(listOf(0, 380), listOf(red.minOf { it.second }, red.maxOf { it.second }))
        // The lines start at 38 px (10% of 384, truncated), and 38 − 20 = 18.
        assertEquals(listOf(18, 69), listOf(red.minOf { it.first }, red.maxOf { it.first }))
    }

    @Test
    fun outlineUsesTheFillTypeface() {
        val track = TextTrack("title", "Hello", 0).apply { fontFamily = "serif"; borderWidth = 2f }
        fun paint(name: String, vararg args: Any): Paint {
            // Takes the first declared method with that name, so an overload with the same name
            // could be picked instead.
            val method = TextRenderer::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }
            return method.invoke(TextRenderer(), *args) as Paint
        }
        val fill = paint("createTextPaint", track, 400, 200)
        // Compares the Typeface objects of the fill and outline paints.
        assertEquals(fill.typeface, paint("createStrokePaint", track, fill).typeface)
    }
}
