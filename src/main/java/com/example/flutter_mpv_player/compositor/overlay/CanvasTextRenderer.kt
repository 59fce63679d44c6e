/*
 * Draws a text track into an ARGB bitmap with Android's Canvas and copies that bitmap into a
 * SurfaceTexture registered with Flutter, so the text can be composited as an overlay layer.
 * createPersistentCanvasTexture sizes the bitmap, builds the Paint, stores bitmap, Paint and
 * SurfaceTexture in three maps keyed by trackId, draws, and uploads at once. updateCanvasContent
 * redraws into the stored bitmap with a refreshed Paint, then queues an upload that a main-looper
 * Handler runs 33 ms after the last request, so a burst of updates ends in one copy per track.
 * cleanUpTrack recycles the bitmap and drops the map entries, after which updateCanvasContent
 * returns false for that track because no SurfaceTexture is left to rebuild from. Typefaces come
 * from a font file when a path is given, otherwise from a family name mapped onto Android's
 * built-in faces.
 */
package com.example.flutter_mpv_player.compositor.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.example.flutter_mpv_player.compositor.layer.OverlayLayerData
import com.example.flutter_mpv_player.track.TextTrack
import io.flutter.view.TextureRegistry
import kotlin.math.max

/**
 * CanvasTextRenderer - Canvas描画によるテキスト描画システム
 * 
 * 機能：
 * - テキスト描画専用のCanvas実装
 * - 単一SurfaceTexture更新ベースのテキスト描画
 * - テキストスタイル管理（フォント、色、背景、影）
 * - 動的テクスチャ更新システム
 */
class CanvasTextRenderer {
    companion object {
        private const val TAG = "CanvasTextRenderer"
        
        // 相対サイズ指定（1.0以下）の場合の基準解像度
        private const val DEFAULT_CANVAS_WIDTH = 1920
        private const val DEFAULT_CANVAS_HEIGHT = 1080
    }
    
    // Canvas描画用リソース
    private val trackCanvasMap = mutableMapOf<String, Bitmap>()
    private val trackPaintMap = mutableMapOf<String, Paint>()
    private val trackSurfaceTextureMap = mutableMapOf<String, SurfaceTexture>()
    
    // Paintオブジェクトキャッシュ
    private val fancyPaintCache = mutableMapOf<String, Paint>()
    private val textStyleCache = mutableMapOf<String, TextStyleInfo>()
    
    // バッチ処理用（描画頻度制御）
    private var uploadRunnable: Runnable? = null
    /**
     * Track ids waiting for the next batched upload; the posted Runnable takes a snapshot and
     * clears it on the main looper.
     */
    private val pendingUploads = mutableSetOf<String>()
    private val uploadHandler = Handler(Looper.getMainLooper())
    
    // 初期化状態
    private var shaderInitialized = false
    
    /**
     * テキストトラック用の実際に必要なサイズを計算
     */
    private fun calculateRequiredTextSize(textTrack: TextTrack): IntArray {
        // A throwaway Paint is set up like createTextPaint for size, bold, italic skew and
        // typeface, so the measured widths match what will be drawn. Here the line height is fixed
        // at 1.2 times textSize and ignores the track's lineSpacing, which only
        // calculateTextLayout uses.
        val tempPaint = Paint().apply {
            textSize = textTrack.fontSize
            isAntiAlias = true
            isFakeBoldText = textTrack.bold
            if (textTrack.italic) {
                textSkewX = -0.25f
            }
            typeface = createTypefaceWithPath(textTrack.fontFamily, textTrack.fontPath, textTrack.bold, textTrack.italic)
        }
        
        // An empty text still splits into one empty line, so it measures as width 0 and one line
        // height, plus padding.
        val lines = textTrack.text.split('\n')
        var maxLineWidth = 0f
        
        // 実際の最大行幅を計測
        for (line in lines) {
            val lineWidth = tempPaint.measureText(line)
            if (lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth
            }
        }
        
        val lineHeight = tempPaint.textSize * 1.2f
        val totalHeight = lines.size * lineHeight
        
        // 余白を追加
        val horizontalPadding = (textTrack.fontSize * 0.5f).coerceAtLeast(20f)
        val verticalPadding = (textTrack.fontSize * 0.3f).coerceAtLeast(16f)
        
        // toInt truncates, so fractional widths and heights round down.
        val requiredWidth = (maxLineWidth + horizontalPadding * 2).toInt()
        val requiredHeight = (totalHeight + verticalPadding * 2).toInt()
        
        Log.d(TAG, "Text '${textTrack.text}' requires: ${requiredWidth}${requiredHeight} (maxLineWidth: $maxLineWidth, lines: ${lines.size}, lineHeight: $lineHeight)")
        
        return intArrayOf(requiredWidth, requiredHeight)
    }
    
    /**
     * テキストトラック用のサイズを計算
     */
    private fun calculateTextDimensions(textTrack: TextTrack): Pair<Int, Int> {
        // Repackages the measured size as a Pair so the recovery path in updateCanvasContent can
        // destructure it.
        val dims = calculateRequiredTextSize(textTrack)
        return Pair(dims[0], dims[1])
    }
    
    /**
     * テキスト描画レイアウト計算
     */
    data class TextLayoutInfo(
        val lines: List<String>,
        val textX: Float,
        val startY: Float,
        val lineHeight: Float,
        val maxLineWidth: Float
    )
    
    /**
     * テキストスタイル情報
     */
    data class TextStyleInfo(
        val fontSize: Float,
        val fontColor: Int,
        val bold: Boolean,
        val italic: Boolean,
        val shadowEnabled: Boolean,
        val textEffect: Int = 0,
        val lastUsedTime: Long
    )
    
    /**
     * The x anchor follows the Paint's alignment: 10 % from the left edge, the centre, or 90 %
     * across. drawText treats x as the start, centre or end of each line accordingly.
     */
    private fun calculateTextLayout(textTrack: TextTrack, paint: Paint, width: Int, height: Int): TextLayoutInfo {
        val lines = textTrack.text.split('\n')
        val lineHeight = paint.textSize * textTrack.lineSpacing
        
        // 描画開始位置の計算
        val textX = when (paint.textAlign) {
            Paint.Align.LEFT -> width * 0.1f
            Paint.Align.CENTER -> width / 2f
            Paint.Align.RIGHT -> width * 0.9f
            else -> width / 2f
        }
        
        /**
         * startY is the baseline of the first line. The block of lines is centred vertically and
         * then moved down one textSize, because drawText takes a baseline. Example: height 200,
         * textSize 40, lineSpacing 1.2 and two lines give lineHeight 48 and startY 40 + (200 − 96)
         * / 2 = 92.
         */
        val startY = paint.textSize + (height - lines.size * lineHeight) / 2
        
        // 最大行幅の計算
        val maxLineWidth = lines.maxOfOrNull { paint.measureText(it) } ?: 0f
        
        return TextLayoutInfo(lines, textX, startY, lineHeight, maxLineWidth)
    }
    
    private fun createTextPaint(textTrack: TextTrack, width: Int, height: Int): Paint {
        return Paint().apply {
            // color is set before alpha because assigning color replaces the alpha channel. The
            // textAlpha (0 to 1, scaled to 0 to 255 and clamped) set below therefore decides the
            // final opacity.
            color = textTrack.fontColor
            textSize = textTrack.fontSize
            isAntiAlias = true
            isFakeBoldText = textTrack.bold
            if (textTrack.italic) {
                textSkewX = -0.25f
            }
            textAlign = when (textTrack.textAlign) {
                TextTrack.TextAlign.LEFT -> Paint.Align.LEFT
                TextTrack.TextAlign.CENTER -> Paint.Align.CENTER
                TextTrack.TextAlign.RIGHT -> Paint.Align.RIGHT
                else -> Paint.Align.CENTER
            }
            
            // フォント設定
            typeface = createTypefaceWithPath(
                textTrack.fontFamily,
                textTrack.fontPath,
                textTrack.bold,
                textTrack.italic
            )
            
            // アルファチャンネル設定
            alpha = (255 * textTrack.textAlpha).toInt().coerceIn(0, 255)
            
            // 影効果設定
            if (textTrack.shadowEnabled) {
                // The shadow is added only when enabled; a fresh Paint starts with none.
                setShadowLayer(textTrack.shadowBlurRadius, textTrack.shadowOffsetX, textTrack.shadowOffsetY, textTrack.shadowColor)
            }
        }
    }
    
    /**
     * Typeface作成（フォントパスなし）
     */
    private fun createTypeface(family: String, bold: Boolean, italic: Boolean): Typeface {
        // Passes a null path, so the typeface comes only from the family name lookup.
        return createTypefaceWithPath(family, null, bold, italic)
    }
    
    /**
     * フォントフォミリーからTypefaceを作成
     */
    private fun createTypefaceFromFamily(family: String, style: Int): Typeface {
        // The lookup ignores case, and "arial" and "default" both map to Typeface.DEFAULT. Any
        // other name goes to Typeface.create by name, and an exception there falls back to DEFAULT
        // with the same style.
        return when (family.lowercase()) {
            "sans-serif", "arial", "default" -> Typeface.create(Typeface.DEFAULT, style)
            "serif" -> Typeface.create(Typeface.SERIF, style)
            "sans" -> Typeface.create(Typeface.SANS_SERIF, style)
            "monospace", "mono" -> Typeface.create(Typeface.MONOSPACE, style)
            else -> {
                // カスタムフォント名の場合
                try {
                    Typeface.create(family, style)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to create custom font '$family', using default", e)
                    Typeface.create(Typeface.DEFAULT, style)
                }
            }
        }
    }
    
    /**
     * フォントパスサポート付きのTypeface作成
     */
    private fun createTypefaceWithPath(family: String, fontPath: String?, bold: Boolean, italic: Boolean): Typeface {
        // Combines the two flags into one Typeface style constant, for example bold plus italic
        // giving BOLD_ITALIC.
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        
        // フォントパスが指定されている場合は、まずパスから読み込みを試くす
        if (!fontPath.isNullOrEmpty()) {
            // A missing file, an unreadable file, a null result and an exception all end in the
            // family lookup with the same style. A bad path therefore degrades to a family font
            // instead of failing the render.
            try {
                Log.d(TAG, "🔤 Loading font from path: $fontPath")
                
                // ファイルの存在と読み取り可能性を確認
                val fontFile = java.io.File(fontPath)
                if (!fontFile.exists()) {
                    Log.e(TAG, "❌ Font file does not exist: $fontPath")
                    return createTypefaceFromFamily(family, style)
                }
                
                if (!fontFile.canRead()) {
                    Log.e(TAG, "❌ Cannot read font file: $fontPath")
                    return createTypefaceFromFamily(family, style)
                }
                
                Log.d(TAG, "📁 Font file verified: $fontPath (${fontFile.length()} bytes)")
                
                val customTypeface = Typeface.createFromFile(fontFile.absolutePath)
                
                if (customTypeface != null) {
                    Log.d(TAG, "✅ Font loaded successfully from: $fontPath")
                    
                    // スタイル適用（カスタムフォントにも適用可能）
                    val styledTypeface = if (style != Typeface.NORMAL) {
                        Typeface.create(customTypeface, style).also {
                            Log.d(TAG, "🎨 Applied style $style to custom font")
                        }
                    } else {
                        Log.d(TAG, "🎨 Using custom font without additional styling")
                        customTypeface
                    }
                    
                    // 最終チェック
                    if (styledTypeface == Typeface.DEFAULT) {
                        Log.w(TAG, "⚠️ Warning: Custom font appears identical to default font")
                    } else {
                        Log.d(TAG, "✅ Custom font successfully created and differs from default")
                    }
                    
                    return styledTypeface
                } else {
                    Log.e(TAG, "❌ Typeface.createFromFile returned null for: $fontPath")
                    return createTypefaceFromFamily(family, style)
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to load font from path '$fontPath'", e)
                Log.e(TAG, "❌ Exception: ${e.javaClass.simpleName}: ${e.message}")
                e.printStackTrace()
                
                // フォールバックとしてfontFamilyを使用
                return createTypefaceFromFamily(family, style)
            }
        }
        
        // フォントパスがない場合、通常のフォミリー名から作成
        Log.d(TAG, "🔤 Using font family fallback: $family with style: $style")
        return createTypefaceFromFamily(family, style)
    }
    
    /**
     * テキスト背景を描画
     */
    private fun drawTextBackground(canvas: Canvas, layout: TextLayoutInfo, textTrack: TextTrack) {
        val backgroundPaint = Paint().apply {
            color = textTrack.backgroundColor
            style = Paint.Style.FILL
        }
        
        // Left-aligned lines start at textX and right-aligned lines end there; others are centred on it.
        val lineLeft = when (textTrack.textAlign) {
            TextTrack.TextAlign.LEFT -> layout.textX
            TextTrack.TextAlign.RIGHT -> layout.textX - layout.maxLineWidth
            else -> layout.textX - layout.maxLineWidth / 2f
        }
        // The background extends 20 px past the widest line on each side, and 10 px above the
        // first line's top and below the last baseline. Example: centre alignment, textX 500,
        // maxLineWidth 300, startY 92, lineHeight 48 and two lines give left 330, right 670, top
        // 34 and bottom 150.
        val bgLeft = lineLeft - 20f
        val bgRight = lineLeft + layout.maxLineWidth + 20f
        val bgTop = layout.startY - layout.lineHeight - 10f
        val bgBottom = layout.startY + (layout.lines.size - 1) * layout.lineHeight + 10f
        
        canvas.drawRect(bgLeft, bgTop, bgRight, bgBottom, backgroundPaint)
    }
    
    private fun drawTextLines(canvas: Canvas, layout: TextLayoutInfo, paint: Paint) {
        // Every line uses the same x, so left, centre or right placement comes entirely from
        // paint.textAlign; y steps down one lineHeight per line from startY.
        layout.lines.forEachIndexed { index, line ->
            val y = layout.startY + index * layout.lineHeight
            canvas.drawText(line, layout.textX, y, paint)
        }
    }
    
    /**
     * 既存のPaintを再利用できるかチェック（フォントパス指定時は再作成）
     */
    private fun isPaintFontMatching(paint: Paint, textTrack: TextTrack): Boolean {
        // The Paint argument is not inspected. The result depends only on whether the track has a
        // font path: with a path it is false, so updateCanvasContent builds a new Paint; without
        // one it is true, so the stored Paint is reused and updateTextPaint resets its typeface.
        return try {
            // フォントパスが指定されている場合は、常に新しいPaintを作成
            if (!textTrack.fontPath.isNullOrEmpty()) {
                Log.d(TAG, "🔍 Font path specified: ${textTrack.fontPath}, will recreate Paint to ensure update")
                return false
            }
            
            true
        } catch (e: Exception) {
            Log.d(TAG, "🔍 Font matching check failed, will recreate Paint: ${e.message}")
            false
        }
    }
    
    /**
     * テキストをCanvasに描画 - Canvas描画の中核
     */
    private fun renderTextToCanvas(textTrack: TextTrack) {
        // The method returns without drawing unless both the bitmap and the Paint are already
        // stored, so callers must fill trackCanvasMap and trackPaintMap first.
        val canvasBitmap = trackCanvasMap[textTrack.trackId] ?: return
        val paint = trackPaintMap[textTrack.trackId] ?: return
        
        val canvasDraw = Canvas(canvasBitmap)
        // CLEAR mode wipes the previous frame's pixels to full transparency, so old text does not
        // remain under the new text.
        canvasDraw.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        
        // 描画処理
        val layout = calculateTextLayout(textTrack, paint, canvasBitmap.width, canvasBitmap.height)
        
        // 背景描画（指定されている場合）
        if (textTrack.backgroundColor != 0) {
            // A backgroundColor of 0 is fully transparent and is treated as no background. When
            // one is drawn, it comes before the text so the text sits on top.
            drawTextBackground(canvasDraw, layout, textTrack)
        }
        
        // テキスト描画
        drawTextLines(canvasDraw, layout, paint)
        
        Log.d(TAG, "Text rendered to Canvas: '${textTrack.text}' (${layout.lines.size} lines)")
    }
    
    private fun scheduleTextureUpload(trackId: String) {
        // Uploads are debounced: each call cancels the posted Runnable and posts a fresh one 33 ms
        // later, so the copy runs only after 33 ms with no further call. Example: calls at 0, 20
        // and 40 ms give one batch at about 73 ms that covers every track id added.
        pendingUploads.add(trackId)
        
        // 描画処理の頻度制限（33ms = 30FPS）
        val currentRunnable = uploadRunnable
        if (currentRunnable != null) {
            uploadHandler.removeCallbacks(currentRunnable)
        }
        val newRunnable = Runnable {
            // The snapshot is taken before clearing, so ids added while this batch runs wait for
            // the next one. The per-track try keeps one failed upload from stopping the others.
            val tracks = pendingUploads.toSet()
            pendingUploads.clear()
            tracks.forEach { trackId ->
                try {
                    updateExistingTexture(trackId)
                    Log.v(TAG, "Batch uploaded texture for track: $trackId")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to batch upload texture for track: $trackId", e)
                }
            }
        }
        uploadRunnable = newRunnable
        uploadHandler.postDelayed(newRunnable, 33)
    }
    
    /**
     * 既存のSurfaceTextureを更新
     */
    private fun updateExistingTexture(trackId: String): Boolean {
        // Returns true once the upload has been handed to uploadCanvasToTexture. That call catches
        // its own exceptions and may post the work for later, so true means the upload was
        // attempted, not finished.
        return try {
            val canvasBitmap = trackCanvasMap[trackId]
            val surfaceTexture = trackSurfaceTextureMap[trackId]
            
            if (canvasBitmap != null && surfaceTexture != null) {
                uploadCanvasToTexture(trackId, surfaceTexture)
                Log.d(TAG, "Updated existing texture for track: $trackId")
                true
            } else {
                Log.w(TAG, "Canvas bitmap or SurfaceTexture not found for track: $trackId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update existing texture: $trackId", e)
            false
        }
    }
    
    /**
     * Paintオブジェクトのプロパティを更新（フォント以外を先に更新）
     */
    private fun updateTextPaint(paint: Paint, textTrack: TextTrack) {
        // フォント以外のプロパティを更新
        paint.color = textTrack.fontColor
        // Setting the colour resets the alpha, so the text alpha is applied again as in createTextPaint
        paint.alpha = (255 * textTrack.textAlpha).toInt().coerceIn(0, 255)
        // Every property is assigned unconditionally, including skew 0 and clearing the shadow,
        // because the Paint may be a reused one that still carries settings from an earlier state
        // of the track.
        paint.textSize = textTrack.fontSize
        paint.isFakeBoldText = textTrack.bold
        paint.textSkewX = if (textTrack.italic) -0.25f else 0f
        paint.textAlign = when (textTrack.textAlign) {
            TextTrack.TextAlign.LEFT -> Paint.Align.LEFT
            TextTrack.TextAlign.CENTER -> Paint.Align.CENTER
            TextTrack.TextAlign.RIGHT -> Paint.Align.RIGHT
            else -> Paint.Align.CENTER
        }
        
        Log.d(TAG, "🎨 Updating font for track ${textTrack.trackId}: family='${textTrack.fontFamily}', path='${textTrack.fontPath}'")
        
        // Paintの現在のtypefaceをリセットしてから新しいものを適用
        paint.typeface = null
        
        // 新しいtypefaceを作成して設定
        val newTypeface = createTypefaceWithPath(
            textTrack.fontFamily, 
            textTrack.fontPath, 
            textTrack.bold, 
            textTrack.italic
        )
        // The typeface is rebuilt on every update, so a changed family, path, bold or italic takes
        // effect even on a reused Paint.
        paint.typeface = newTypeface
        
        Log.d(TAG, "🎨 Font applied to Paint: $newTypeface")
        
        // 影効果
        if (textTrack.shadowEnabled) {
            paint.setShadowLayer(
                textTrack.shadowBlurRadius,
                textTrack.shadowOffsetX,
                textTrack.shadowOffsetY,
                textTrack.shadowColor
            )
        } else {
            // Needed for a reused Paint whose earlier state had a shadow; without it the shadow
            // would remain after being disabled.
            paint.clearShadowLayer()
        }
    }
    
    /**
     * CanvasコンテンツをSurfaceTextureにアップロード
     */
    private fun uploadCanvasToTexture(trackId: String, surfaceTexture: SurfaceTexture) {
        try {
            // The bitmap is read from the map at call time, so a posted upload copies that same
            // Bitmap object even if the map entry changes before the upload runs.
            val canvasBitmap = trackCanvasMap[trackId] ?: return
            
            // メインスレッド以外から呼ばれた場合はメインスレッドで実行
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // When called off the main thread, the copy is posted and runs later, so this
                // method returns before the copy has happened.
                Handler(Looper.getMainLooper()).post {
                    uploadCanvasToTextureInternal(trackId, surfaceTexture, canvasBitmap)
                }
            } else {
                // 既にUIスレッドの場合は直接実行
                uploadCanvasToTextureInternal(trackId, surfaceTexture, canvasBitmap)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to upload Canvas to texture: $trackId", e)
        }
    }
    
    /**
     * UIスレッド内でのCanvas転送処理
     */
    private fun uploadCanvasToTextureInternal(trackId: String, surfaceTexture: SurfaceTexture, canvasBitmap: android.graphics.Bitmap) {
        // Each upload wraps the SurfaceTexture in a new Surface, locks a canvas, draws and posts
        // one frame, and the finally block releases the Surface. The SurfaceTexture itself stays
        // open for later uploads.
        var surface: Surface? = null
        var canvasDraw: Canvas? = null
        
        try {
            // SurfaceTextureが有効かチェック
            if (surfaceTexture.isReleased) {
                Log.w(TAG, "SurfaceTexture is released, skipping upload for track: $trackId")
                return
            }
            
            // SurfaceTextureからSurfaceを取得
            surface = Surface(surfaceTexture)
            
            // Surfaceが有効かチェック
            if (!surface.isValid) {
                Log.w(TAG, "Surface is invalid, skipping upload for track: $trackId")
                return
            }
            
            // Each lock failure returns before drawing; the finally block still releases the
            // Surface.
            canvasDraw = try {
                surface.lockCanvas(null)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Surface lockCanvas failed with IllegalArgumentException for track: $trackId", e)
                return
            } catch (e: IllegalStateException) {
                Log.w(TAG, "Surface lockCanvas failed with IllegalStateException for track: $trackId", e)
                return
            } catch (e: Exception) {
                Log.w(TAG, "Surface lockCanvas failed for track: $trackId", e)
                return
            }
            
            // Canvasのnullチェック
            if (canvasDraw == null) {
                Log.w(TAG, "Canvas is null after lockCanvas for track: $trackId")
                return
            }
            
            try {
                // 背景をクリア
                canvasDraw.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                
                // Bitmapを転送
                canvasDraw.drawBitmap(canvasBitmap, 0f, 0f, null)
                
                // Canvasをアンロック
                surface.unlockCanvasAndPost(canvasDraw)
                
                Log.v(TAG, "Canvas content uploaded to texture for track: $trackId")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to draw on canvas for track: $trackId", e)
                // エラー発生時はアンロックを試行
                try {
                    // A locked canvas must be unlocked before the Surface can be locked again, so
                    // the frame is posted even when drawing failed.
                    surface.unlockCanvasAndPost(canvasDraw)
                } catch (unlockException: Exception) {
                    Log.w(TAG, "Failed to unlock canvas after error for track: $trackId", unlockException)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to upload Canvas content internally: $trackId", e)
        } finally {
            // Surfaceをリリース
            surface?.let {
                try {
                    it.release()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to release surface for track: $trackId", e)
                }
            }
        }
    }
    
    /**
     * Canvas描画リソースのクリーンアップ
     */
    fun cleanUpTrack(trackId: String) {
        try {
            // The bitmap is recycled before its entry is removed. The SurfaceTexture is only taken
            // out of the map; this method does not release it. Ids still in pendingUploads later
            // find no entry, and updateExistingTexture returns false for them.
            trackCanvasMap[trackId]?.recycle()
            trackCanvasMap.remove(trackId)
            trackPaintMap.remove(trackId)
            trackSurfaceTextureMap.remove(trackId)
            
            Log.d(TAG, "Cleaned up Canvas resources for track: $trackId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clean up Canvas resources: $trackId", e)
        }
    }
    
    /**
     * Canvas描画用の永続Canvasテクスチャを作成
     * 
     * @param overlayLayer 作成先のOverlayLayerData
     * @param textTrack 描画するテキストトラック
     * @param textureRegistry Flutterテクスチャレジストリ
     * @param onTextUpdated テクスチャ更新完了コールバック
     * @return 作成成功の場合true、失敗の場合false
     */
    fun createPersistentCanvasTexture(
        overlayLayer: OverlayLayerData,
        textTrack: TextTrack,
        textureRegistry: TextureRegistry,
        onTextUpdated: (() -> Unit)?
    ): Boolean {
        return try {
            Log.d(TAG, "Creating persistent Canvas texture for track: ${textTrack.trackId}")
            
            // SurfaceTextureEntryを作成
            val textureEntry = textureRegistry.createSurfaceTexture()
            // The SurfaceTexture comes from Flutter's registry entry, and both are handed to the
            // overlay layer below.
            val surfaceTexture = textureEntry.surfaceTexture()
            
            // 実際に必要なサイズを正確に計算
            val requiredSize = calculateRequiredTextSize(textTrack)
            
            // TextTrackの指定サイズも考慮（1.0以下は基準解像度に対する比率）
            val specifiedWidth = if (textTrack.width <= 1.0f) (DEFAULT_CANVAS_WIDTH * textTrack.width).toInt() else textTrack.width.toInt()
            val specifiedHeight = if (textTrack.height <= 1.0f) (DEFAULT_CANVAS_HEIGHT * textTrack.height).toInt() else textTrack.height.toInt()
            
            // 必要サイズと指定サイズの大きい方を使用
            val canvasWidth = max(requiredSize[0], specifiedWidth)
            // The canvas takes the larger of the measured size and the specified size, then is
            // clamped to 256–2048 wide and 128–1024 high. Example: one 300 px line at fontSize 40
            // measures 340×80; width 0.5 and height 0.1 specify 960×108; the larger values 960×108
            // then clamp to 960×128.
            val canvasHeight = max(requiredSize[1], specifiedHeight)
            
            // 最終的なサイズ制限
            val finalWidth = canvasWidth.coerceAtLeast(256).coerceAtMost(2048)
            val finalHeight = canvasHeight.coerceAtLeast(128).coerceAtMost(1024)
            
            Log.d(TAG, "Text '${"$"}${textTrack.text}' - required: ${requiredSize[0]}${requiredSize[1]}, specified: ${specifiedWidth}${specifiedHeight}, final: ${finalWidth}${finalHeight}")
            
            // The buffer size matches the bitmap, so each upload copies it pixel for pixel at (0,
            // 0).
            surfaceTexture.setDefaultBufferSize(finalWidth, finalHeight)
            
            // Canvas用Bitmapを作成
            val canvasBitmap = android.graphics.Bitmap.createBitmap(
                finalWidth, 
                finalHeight, 
                android.graphics.Bitmap.Config.ARGB_8888
            )
            
            // Canvas Mapに保存
            trackCanvasMap[textTrack.trackId] = canvasBitmap
            
            // Paintオブジェクトを作成・保存
            val paint = createTextPaint(textTrack, finalWidth, finalHeight)
            trackPaintMap[textTrack.trackId] = paint
            
            trackSurfaceTextureMap[textTrack.trackId] = surfaceTexture
            
            // OverlayLayerDataにCanvasテクスチャ情報を設定
            overlayLayer.surfaceTexture = surfaceTexture
            overlayLayer.textureEntry = textureEntry
            overlayLayer.textureId = 0
            
            // Canvas描画実行
            renderTextToCanvas(textTrack)
            
            // SurfaceTextureにアップロード
            uploadCanvasToTexture(textTrack.trackId, surfaceTexture)
            
            // コンテンツ更新完了コールバックを実行
            overlayLayer.contentNeedsUpdate = true
            onTextUpdated?.invoke()
            
            Log.d(TAG, "Canvas texture created and uploaded for: ${textTrack.trackId}")
            true
        } catch (e: Exception) {
            // Any exception returns false. Map entries stored before the failure stay in place
            // until cleanUpTrack is called.
            Log.e(TAG, "Failed to create Canvas texture for: ${textTrack.trackId}", e)
            false
        }
    }
    
    /**
     * Canvasコンテンツを更新してテクスチャを再生成
     * 
     * @param textTrack 更新するテキストトラック
     * @param onTextUpdated テクスチャ更新完了コールバック
     * @return 更新成功の場合true、失敗の場合false
     */
    fun updateCanvasContent(
        textTrack: TextTrack,
        onTextUpdated: (() -> Unit)? = null
    ): Boolean {
        return try {
            // Recovery runs only when the bitmap is gone but the SurfaceTexture is still stored.
            // Here width and height go through toInt without the fraction scaling or clamping used
            // at creation; for example width 0.5 becomes 0, so the measured width wins.
            var canvasBitmap = trackCanvasMap[textTrack.trackId]
            
            // Bitmapが存在しない場合の復旧処理
            if (canvasBitmap == null) {
                Log.w(TAG, "Canvas bitmap not found for track: ${textTrack.trackId}, attempting to recreate")
                
                // SurfaceTextureから再構築を試行
                val surfaceTexture = trackSurfaceTextureMap[textTrack.trackId]
                if (surfaceTexture != null) {
                    // 適切なサイズを計算して再作成
                    val (canvasWidth, canvasHeight) = calculateTextDimensions(textTrack)
                    val finalWidth = max(canvasWidth, textTrack.width.toInt())
                    val finalHeight = max(canvasHeight, textTrack.height.toInt())
                    
                    canvasBitmap = android.graphics.Bitmap.createBitmap(
                        finalWidth, 
                        finalHeight, 
                        android.graphics.Bitmap.Config.ARGB_8888
                    )
                    
                    trackCanvasMap[textTrack.trackId] = canvasBitmap
                    surfaceTexture.setDefaultBufferSize(finalWidth, finalHeight)
                    
                    Log.d(TAG, "✅ Recreated Canvas bitmap for track: ${textTrack.trackId}, size: ${finalWidth}${finalHeight}")
                } else {
                    Log.e(TAG, "SurfaceTexture not found for track: ${textTrack.trackId}, cannot recreate Canvas")
                    return false
                }
            }
            
            Log.d(TAG, "Updating Canvas content for track: ${textTrack.trackId}")
            
            // Paintオブジェクトの更新
            synchronized(trackPaintMap) {
                val existingPaint = trackPaintMap[textTrack.trackId]
                // Both branches go through updateTextPaint, so the stored Paint always reflects
                // the current track. A new Paint is already configured by createTextPaint and
                // simply receives the same values again.
                val paint = if (existingPaint != null && isPaintFontMatching(existingPaint, textTrack)) {
                    // フォントが一致する場合は既存のPaintを再利用
                    Log.d(TAG, "🎨 Reusing existing Paint for track ${textTrack.trackId}")
                    existingPaint
                } else {
                    // フォントが変更された場合は新しいPaintを作成
                    Log.d(TAG, "🎨 Creating new Paint for track ${textTrack.trackId} due to font change")
                    trackPaintMap.remove(textTrack.trackId)
                    createTextPaint(textTrack, canvasBitmap.width, canvasBitmap.height)
                }
                updateTextPaint(paint, textTrack)
                trackPaintMap[textTrack.trackId] = paint
            }
            
            // Canvas描画更新
            renderTextToCanvas(textTrack)
            
            // コンテンツ更新完了コールバックを実行
            onTextUpdated?.invoke()
            
            Log.d(TAG, "Canvas content updated with immediate refresh for: ${textTrack.trackId}")
            
            // 既存のSurfaceTextureに反映
            scheduleTextureUpload(textTrack.trackId)
            
            true

        } catch (e: Exception) {
            Log.e(TAG, "Failed to update Canvas content for: ${textTrack.trackId}", e)
            false
        }
    }
    
}
