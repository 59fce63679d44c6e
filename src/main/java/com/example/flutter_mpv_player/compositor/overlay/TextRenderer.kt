/*
 * Draws a TextTrack's text onto a SurfaceTexture through a locked Canvas, and passes
 * persistent-texture creation, content updates and cleanup on to a single CanvasTextRenderer. A
 * render clears the canvas and builds a fill paint, plus a stroke paint when there is a border. It
 * then lays the lines out as a block centred vertically and anchored at 10%, 50% or 90% of the
 * width by alignment. Finally it draws the optional background box, then each line outline before
 * fill, and posts the frame.
 */
package com.example.flutter_mpv_player.compositor.overlay

import android.graphics.Paint
import io.flutter.view.TextureRegistry

class TextRenderer {

    /**
     * One instance serves every track, so creation, update and cleanup for a trackId all reach the
     * same per-track state.
     */
    private val canvasRenderer = CanvasTextRenderer()

    companion object {
        private const val TAG = "TextRenderer"
    }

    fun createCanvasBasedTexture(
        overlayLayer: com.example.flutter_mpv_player.compositor.layer.OverlayLayerData,
        textTrack: com.example.flutter_mpv_player.track.TextTrack,
        textureRegistry: TextureRegistry,
        callback: (() -> Unit)?
    ): Boolean {
        android.util.Log.d(TAG, "Creating Canvas-based texture for: ${textTrack.trackId}")
        // The Boolean result and the callback both pass through unchanged.
        return canvasRenderer.createPersistentCanvasTexture(overlayLayer, textTrack, textureRegistry, callback)
    }

    /**
     * Any exception is logged and swallowed, so it never reaches the caller; a failed draw posts
     * what was drawn so far.
     */
    fun renderTextContent(surfaceTexture: android.graphics.SurfaceTexture, textTrack: com.example.flutter_mpv_player.track.TextTrack) {
        // Declared outside the try so the catch block can still post a locked canvas and release
        // the Surface.
        var surface: android.view.Surface? = null
        var canvas: android.graphics.Canvas? = null
        try {
            surface = android.view.Surface(surfaceTexture)
            canvas = surface.lockCanvas(null)

            // CLEAR mode replaces every pixel with transparent rather than blending, so text from
            // an earlier frame does not remain behind the new one.
            canvas.drawColor(android.graphics.Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR)

            val canvasWidth = canvas.width
            val canvasHeight = canvas.height
            android.util.Log.d(TAG, "Rendering text content: '${textTrack.text}' -> canvas=${canvasWidth}x${canvasHeight}")

            val textPaint = createTextPaint(textTrack, canvasWidth, canvasHeight)
            // A borderWidth of zero or less draws no outline at all.
            val strokePaint = if (textTrack.borderWidth > 0f) createStrokePaint(textTrack, textPaint) else null

            val layoutInfo = calculateTextLayout(textTrack, textPaint, canvasWidth, canvasHeight)

            if (textTrack.backgroundColor != android.graphics.Color.TRANSPARENT) {
                drawTextBackground(canvas, layoutInfo, textTrack)
            }

            drawTextLines(canvas, layoutInfo, textPaint, strokePaint)

            surface.unlockCanvasAndPost(canvas)
            // Cleared after posting so that, if release throws, the catch block does not try to
            // post the same canvas a second time.
            canvas = null
            surface.release()

            android.util.Log.d(TAG, "Successfully rendered text content: '${textTrack.text}' (${layoutInfo.lines.size} lines)")

        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to create text content for: ${textTrack.trackId}", e)
            // A canvas still locked is posted and the Surface released, so the SurfaceTexture can be
            // drawn on again.
            try { canvas?.let { surface?.unlockCanvasAndPost(it) } } catch (_: Exception) {}
            surface?.release()
        }
    }

    private fun createTextPaint(textTrack: com.example.flutter_mpv_player.track.TextTrack, canvasWidth: Int, canvasHeight: Int): Paint {
        return Paint().apply {
            color = textTrack.fontColor

            // Paint.textSize is in pixels, so fontSize is used as a pixel size with no density
            // scaling.
            textSize = textTrack.fontSize
            isAntiAlias = true
            isFakeBoldText = textTrack.bold
            if (textTrack.italic) {
                // A negative skew slants glyphs to the right, giving a synthetic italic.
                textSkewX = -0.25f
            }

            textAlign = when (textTrack.textAlign) {
                com.example.flutter_mpv_player.track.TextTrack.TextAlign.LEFT -> Paint.Align.LEFT
                com.example.flutter_mpv_player.track.TextTrack.TextAlign.CENTER -> Paint.Align.CENTER
                com.example.flutter_mpv_player.track.TextTrack.TextAlign.RIGHT -> Paint.Align.RIGHT
                else -> Paint.Align.CENTER
            }

            typeface = createTypeface(textTrack.fontFamily, textTrack.bold, textTrack.italic)

            // Only the fill paint carries the shadow; the stroke paint does not copy it.
            if (textTrack.shadowEnabled) {
                setShadowLayer(
                    textTrack.shadowBlurRadius,
                    textTrack.shadowOffsetX,
                    textTrack.shadowOffsetY,
                    textTrack.shadowColor
                )
            }
        }
    }

    /**
     * Copies typeface, size, bold, skew and alignment from the fill paint so the outline sits
     * exactly over the filled glyphs.
     */
    private fun createStrokePaint(textTrack: com.example.flutter_mpv_player.track.TextTrack, textPaint: Paint): Paint {
        return Paint().apply {
            color = textTrack.borderColor
            typeface = textPaint.typeface
            textSize = textPaint.textSize
            isAntiAlias = true
            isFakeBoldText = textPaint.isFakeBoldText
            textSkewX = textPaint.textSkewX
            textAlign = textPaint.textAlign
            style = Paint.Style.STROKE
            strokeWidth = textTrack.borderWidth
        }
    }

    private fun createTypeface(fontFamily: String, bold: Boolean, italic: Boolean): android.graphics.Typeface {
        val style = when {
            bold && italic -> android.graphics.Typeface.BOLD_ITALIC
            bold -> android.graphics.Typeface.BOLD
            italic -> android.graphics.Typeface.ITALIC
            else -> android.graphics.Typeface.NORMAL
        }

        // Matching is case-insensitive. Names outside the listed aliases go to Typeface.create by
        // family name, and if that throws, the default family with the same style is used instead.
        return when (fontFamily.lowercase()) {
            "serif" -> android.graphics.Typeface.create(android.graphics.Typeface.SERIF, style)
            "sans-serif", "default" -> android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, style)
            "sans" -> android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, style)
            "arial" -> android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, style)
            "monospace", "mono" -> android.graphics.Typeface.create(android.graphics.Typeface.MONOSPACE, style)
            else -> {
                try {
                    android.graphics.Typeface.create(fontFamily, style)
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "Failed to create custom font '$fontFamily', using default", e)

                    android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, style)
                }
            }
        }
    }

    private fun calculateTextLayout(textTrack: com.example.flutter_mpv_player.track.TextTrack, textPaint: Paint, canvasWidth: Int, canvasHeight: Int): TextLayoutInfo {
        // Splitting always yields at least one element, so empty text becomes a single empty line
        // measuring 0 wide.
        val lines = textTrack.text.split('\n')
        val lineHeight = textPaint.textSize * textTrack.lineSpacing
        val totalTextHeight = lines.size * lineHeight
        // Centres the block vertically, and adding textSize moves from the block's top to the
        // first baseline. For example, two lines at fontSize 40 and lineSpacing 1.5 on a canvas
        // 300 high give lineHeight 60, a total of 120, and startY = (300 − 120) / 2 + 40 = 130.
        val startY = (canvasHeight - totalTextHeight) / 2f + textPaint.textSize

        val textX = when (textPaint.textAlign) {
            Paint.Align.LEFT -> canvasWidth * 0.1f
            Paint.Align.RIGHT -> canvasWidth * 0.9f
            else -> canvasWidth / 2f
        }

        val maxLineWidth = lines.maxOfOrNull { textPaint.measureText(it) } ?: 0f

        return TextLayoutInfo(lines, textX, startY, lineHeight, maxLineWidth)
    }

    /**
     * startY is the first line's baseline. Each later line sits lineHeight further down, and
     * maxLineWidth is the widest line measured with the fill paint.
     */
    data class TextLayoutInfo(
        val lines: List<String>,
        val textX: Float,
        val startY: Float,
        val lineHeight: Float,
        val maxLineWidth: Float
    )

    /**
     * The box spans maxLineWidth from where the lines start, as their alignment places them
     * against textX, plus the padding on each side.
     */
    private fun drawTextBackground(canvas: android.graphics.Canvas, layoutInfo: TextLayoutInfo, textTrack: com.example.flutter_mpv_player.track.TextTrack) {
        val backgroundPaint = Paint().apply {
            color = textTrack.backgroundColor
            style = Paint.Style.FILL
        }

        /**
         * There are 20 pixels of horizontal padding and, below, 10 of vertical padding.
         */
        val padding = 20f
        /**
         * The else branch covers CENTER and any other value, matching the fill paint's CENTER
         * fallback.
         */
        val lineLeft = when (textTrack.textAlign) {
            com.example.flutter_mpv_player.track.TextTrack.TextAlign.LEFT -> layoutInfo.textX
            com.example.flutter_mpv_player.track.TextTrack.TextAlign.RIGHT -> layoutInfo.textX - layoutInfo.maxLineWidth
            else -> layoutInfo.textX - layoutInfo.maxLineWidth / 2f
        }
        val bgLeft = lineLeft - padding
        val bgRight = lineLeft + layoutInfo.maxLineWidth + padding
        /**
         * The box runs from one lineHeight above the first baseline to the last baseline, 10
         * pixels beyond each end. For startY 130, lineHeight 60 and two lines, that is top 60 and
         * bottom 200.
         */
        val bgTop = layoutInfo.startY - layoutInfo.lineHeight - 10f
        val bgBottom = layoutInfo.startY + (layoutInfo.lines.size - 1) * layoutInfo.lineHeight + 10f

        canvas.drawRect(bgLeft, bgTop, bgRight, bgBottom, backgroundPaint)
    }

    /**
     * Lines are drawn in their split order, each at startY + index × lineHeight.
     */
    private fun drawTextLines(canvas: android.graphics.Canvas, layoutInfo: TextLayoutInfo, textPaint: Paint, strokePaint: Paint?) {
        layoutInfo.lines.forEachIndexed { index, line ->
            val y = layoutInfo.startY + index * layoutInfo.lineHeight

            // The outline goes down first so the fill is painted over its inner half and the glyph
            // interior stays the fill color.
            strokePaint?.let { stroke ->
                canvas.drawText(line, layoutInfo.textX, y, stroke)
            }

            canvas.drawText(line, layoutInfo.textX, y, textPaint)
        }
    }

    fun updateCanvasContent(textTrack: com.example.flutter_mpv_player.track.TextTrack, callback: (() -> Unit)? = null): Boolean {
        android.util.Log.d(TAG, "Updating Canvas content for: ${textTrack.trackId}")
        // Returns the CanvasTextRenderer's own success result.
        return canvasRenderer.updateCanvasContent(textTrack, callback)
    }

    fun cleanUpCanvasTrack(trackId: String) {
        // Drops that renderer's state for trackId.
        canvasRenderer.cleanUpTrack(trackId)
    }
}
