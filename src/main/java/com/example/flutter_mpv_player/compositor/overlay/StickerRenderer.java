/*
 * Draws sticker content into Flutter-registered SurfaceTextures so overlay layers can show it.
 * createStickerTexture creates the texture entry, sizes its buffer, stores both on the
 * OverlayLayerData and calls renderStickerContent. renderStickerContent locks a Canvas, clears it
 * and dispatches on the sticker type to a loader, drawing a gradient placeholder when a loader
 * returns false. Network images leave that path early: a background thread downloads the bitmap,
 * and a main-thread handler redraws the surface and fires onFrameReady. GIF drawables are cached
 * per resource path, and updateGifFrame redraws a GIF layer only when the frame index computed
 * from the playback time differs from the last index stored for that track id.
 */
package com.example.flutter_mpv_player.compositor.overlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.example.flutter_mpv_player.compositor.layer.OverlayLayerData;
import com.example.flutter_mpv_player.track.StickerTrack;

import io.flutter.view.TextureRegistry;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;

/**
 * 贴纸渲染器
 * 专门处理贴纸类型的叠加层渲染，支持图片、GIF和表情符号贴纸，SVG 使用占位内容
 */
public final class StickerRenderer {
    
    private static final String TAG = "StickerRenderer";

    public static final Companion Companion = new Companion(null);

    public StickerRenderer() {
    }
    
    /**
     * 创建贴纸纹理
     * 
     * @param overlayLayer 叠加层数据
     * @param stickerTrack 贴纸轨道
     * @param textureRegistry Flutter纹理注册器
     * @param onFrameReady 首帧就绪回调（可空）
     */
    public boolean createStickerTexture(OverlayLayerData overlayLayer, StickerTrack stickerTrack, TextureRegistry textureRegistry, Function0<Unit> onFrameReady) {
        // These null checks run before the try block, so a null argument propagates as an
        // exception instead of yielding false. onFrameReady is not checked and may be null.
        Intrinsics.checkNotNullParameter(overlayLayer, "overlayLayer");
        Intrinsics.checkNotNullParameter(stickerTrack, "stickerTrack");
        Intrinsics.checkNotNullParameter(textureRegistry, "textureRegistry");
        try {
            Log.d(TAG, "Creating sticker texture for: " + stickerTrack.getTrackId() + " - " + stickerTrack.getResourcePath());
            
            // 创建SurfaceTexture entry
            TextureRegistry.SurfaceTextureEntry textureEntry = textureRegistry.createSurfaceTexture();
            Intrinsics.checkNotNullExpressionValue(textureEntry, "createSurfaceTexture(...)");
            
            // 获取SurfaceTexture
            final SurfaceTexture surfaceTexture = textureEntry.surfaceTexture();
            Intrinsics.checkNotNullExpressionValue(surfaceTexture, "surfaceTexture(...)");
            
            // 设置SurfaceTexture尺寸 - 确保尺寸有效
            int width = RangesKt.coerceAtLeast((int) stickerTrack.getWidth(), 256);
            // Each side is truncated to int, raised to at least 256 and then capped (width at
            // 1920, height at 1080). For example, a 100x4000 track becomes a 256x1080 buffer.
            int height = RangesKt.coerceAtLeast((int) stickerTrack.getHeight(), 256);
            
            // 钳制尺寸到合理范围
            width = RangesKt.coerceAtMost(width, 1920);
            height = RangesKt.coerceAtMost(height, 1080);
            
            // The default buffer size fixes the canvas size that lockCanvas later reports, so
            // every loader scales to these clamped dimensions rather than to the track's own width
            // and height.
            surfaceTexture.setDefaultBufferSize(width, height);
            
            // 保存纹理ID和纹理条目
            overlayLayer.setSurfaceTexture(surfaceTexture);
            overlayLayer.setTextureId(0); // SurfaceTexture没有传统的纹理ID
            overlayLayer.setTextureEntry(textureEntry);
            
            Log.d(TAG, "Created sticker SurfaceTexture: " + stickerTrack.getTrackId() + ", bufferSize: " + width + "x" + height);
            
            // 加载贴纸内容
            renderStickerContent(surfaceTexture, stickerTrack, onFrameReady);
            
            // 标记内容需要更新
            overlayLayer.setContentNeedsUpdate(true);
            
            // renderStickerContent catches and logs its own exceptions, so a failed load still
            // returns true here. False comes only from a failure while creating or sizing the
            // texture or in the layer setters.
            return true;
        } catch (Exception error) {
            Log.e(TAG, "Failed to create sticker texture for: " + stickerTrack.getTrackId(), error);
            return false;
        }
    }
    
    /**
     * 根据贴纸类型渲染不同的内容
     */
    public void renderStickerContent(SurfaceTexture surfaceTexture, StickerTrack stickerTrack, Function0<Unit> onFrameReady) {
        // Draws once into the texture's buffer and posts it. The Canvas is locked with a null
        // dirty rect, which covers the whole buffer, and a fresh Surface wrapper is released after
        // each post. Any exception is logged and swallowed, so callers never see a failure.
        Intrinsics.checkNotNullParameter(surfaceTexture, "surfaceTexture");
        Intrinsics.checkNotNullParameter(stickerTrack, "stickerTrack");
        try {
            Surface surface = new Surface(surfaceTexture);
            Canvas canvas = surface.lockCanvas(null);
            
            // 清除背景为透明
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // These are the buffer dimensions set by setDefaultBufferSize, and every loader below
            // receives them.
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            
            Log.d(TAG, "Loading real sticker content: " + stickerTrack.getResourcePath() + " -> canvas=" + width + "x" + height);

            StickerTrack.StickerType stickerType = stickerTrack.getStickerType();
            
            // Each case draws into the same canvas and calls createFallbackStickerContent when its
            // loader returns false. Only the network IMAGE branch returns before the shared post
            // at the end.
            switch (stickerType) {
                case IMAGE:
                    Log.d(TAG, "🌐 Processing IMAGE sticker: " + stickerTrack.getResourcePath());
                    // 支持GIF图片的特殊处理（通过扩展名判断）
                    boolean isWeb = StringsKt.startsWith(stickerTrack.getResourcePath(), "http://", false) ||
                            StringsKt.startsWith(stickerTrack.getResourcePath(), "https://", false);
                    boolean isGif = false;
                    try {
                        // The extension check uses the ROOT locale, so case folding does not
                        // depend on the device language. Any failure leaves isGif false, and web
                        // addresses go to the network branch below.
                        String p = stickerTrack.getResourcePath().toLowerCase(java.util.Locale.ROOT);
                        isGif = StringsKt.endsWith(p, ".gif", false) && !isWeb;
                    } catch (Exception ignore) {}
                    
                    // An IMAGE path ending in .gif in any case, such as "A.GIF", takes the same
                    // first-or-manual-frame route as the GIF type.
                    if (isGif) {
                        // 仅绘制首帧或指定帧，避免播放行为
                        Intrinsics.checkNotNull(canvas);
                        if (!loadGifFirstOrSpecificFrame(canvas, stickerTrack, width, height)) {
                            createFallbackStickerContent(canvas, stickerTrack, width, height);
                        }
                    } else if (isWeb) {
                        // 网络图片：在后台线程加载，避免阻塞渲染
                        Log.d(TAG, "🌐 Detected network image, starting async load: " + stickerTrack.getResourcePath());
                        
                        // 先释放canvas
                        surface.unlockCanvasAndPost(canvas);
                        // The canvas is posted still cleared, so the texture stays transparent
                        // until the download finishes. The Surface is released here because the
                        // async loader builds its own Surface from the SurfaceTexture.
                        surface.release();
                        
                        // 异步加载网络图片并更新纹理，通过回调通知刷新首帧
                        loadNetworkImageAsync(surfaceTexture, stickerTrack, onFrameReady);
                        
                        // 直接返回，等待异步加载完成
                        return;
                    } else {
                        // 本地图片
                        Log.d(TAG, "📁 Loading local image: " + stickerTrack.getResourcePath());
                        Intrinsics.checkNotNull(canvas);
                        if (!loadImageSticker(canvas, stickerTrack.getResourcePath(), width, height)) {
                            createFallbackStickerContent(canvas, stickerTrack, width, height);
                        }
                    }
                    break;
                    
                case GIF:
                    // GIF 仅绘制首帧或指定帧
                    Intrinsics.checkNotNull(canvas);
                    if (!loadGifFirstOrSpecificFrame(canvas, stickerTrack, width, height)) {
                        createFallbackStickerContent(canvas, stickerTrack, width, height);
                    }
                    break;
                    
                case SVG:
                    // SVG贴纸
                    Intrinsics.checkNotNull(canvas);
                    if (!loadSvgSticker(canvas, stickerTrack.getResourcePath(), width, height)) {
                        createFallbackStickerContent(canvas, stickerTrack, width, height);
                    }
                    break;
                    
                case EMOJI:
                    // 表情符号贴纸
                    Intrinsics.checkNotNull(canvas);
                    // For EMOJI, the resource path itself is the text that is drawn, not a file
                    // path.
                    if (!loadEmojiSticker(canvas, stickerTrack.getResourcePath(), width, height)) {
                        createFallbackStickerContent(canvas, stickerTrack, width, height);
                    }
                    break;
                    
                default:
                    Log.w(TAG, "Unsupported sticker type: " + stickerTrack.getStickerType() + ", using fallback");
                    Intrinsics.checkNotNull(canvas);
                    createFallbackStickerContent(canvas, stickerTrack, width, height);
                    break;
            }
            
            // Every path except the network branch reaches this post, which hands the drawn frame
            // to the SurfaceTexture's consumer.
            surface.unlockCanvasAndPost(canvas);
            surface.release();
            
            Log.d(TAG, "Created sticker content for: " + stickerTrack.getTrackId() + " (" + stickerTrack.getStickerType() + ")");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to create sticker content for: " + stickerTrack.getTrackId(), e);
        }
    }

    /**
     * Cached GIF drawables are keyed by resource path and shared by every track that uses the same
     * file. A seek made for one track therefore changes the frame position that another track
     * sees.
     */
    private final ConcurrentHashMap<String, GifDrawable> gifCache = new ConcurrentHashMap<>();
    /**
     * Holds the last frame index drawn for each track id. updateGifFrame reads it to skip redraws
     * and writes it only after a completed draw.
     */
    private final ConcurrentHashMap<String, Integer> lastGifFrameIndexMap = new ConcurrentHashMap<>();

    /**
     * 确保为指定路径构建并缓存 GIF 绘制对象
     */
    private GifDrawable ensureGifDrawable(String resourcePath) {
        // Returns the cached drawable when there is one; otherwise it builds one from the local
        // file and caches it. A missing file or a build failure returns null without caching, so
        // the next call tries again.
        try {
            GifDrawable drawable = gifCache.get(resourcePath);
            if (drawable != null) return drawable;
            File file = new File(resourcePath);
            // Only local files pass this check; a URL string yields null.
            if (!file.exists()) return null;

            GifDrawableBuilder builder = new GifDrawableBuilder().from(file);
            drawable = builder.build();
            // 阻止其后台线程播放，由我们手动 seek
            try { drawable.stop(); } catch (Exception ignore) {}
            gifCache.put(resourcePath, drawable);
            return drawable;
        } catch (Exception e) {
            Log.e(TAG, "ensureGifDrawable error: " + resourcePath, e);
            return null;
        }
    }

    /**
     * 手动按帧/进度渲染 GIF
     */
    private void drawGifFrameToCanvas(Canvas canvas, GifDrawable drawable, int width, int height, StickerTrack track) {
        // Bounds are set to the requested size, so draw stretches the frame to fill it. A manual
        // frame index is applied first and a manual progress second, so when both are set the
        // progress seek decides the frame. With neither set, the drawable's current frame is
        // drawn, and seek failures are ignored.
        try {
            drawable.setBounds(0, 0, width, height);

            // 支持手动指定帧索引和进度
            Number manualIndex = track.getGifManualFrameIndex();
            if (manualIndex != null) {
                int index = manualIndex.intValue();
                try { drawable.seekToFrame(index); } catch (Exception ignore) {}
            }
            Number progress = track.getGifManualProgress();
            if (progress != null) {
                float p = RangesKt.coerceIn(progress.floatValue(), 0f, 1f);
                int duration = drawable.getDuration(); // ms
                // For example, progress 0.5 on a 2000 ms GIF seeks to 1000 ms. Progress outside
                // 0..1 is clamped first, so 1.7 seeks to the end.
                int targetMs = (int) (p * duration);
                try { drawable.seekTo(targetMs); } catch (Exception ignore) {}
            }

            drawable.draw(canvas);
        } catch (Exception ex) {
            Log.w(TAG, "drawGifFrameToCanvas failed: " + ex.getMessage());
        }
    }

    /**
     * 按轨道当前时间渲染 GIF 对应帧，帧未变化时跳过
     */
    public void updateGifFrame(OverlayLayerData overlayLayer, StickerTrack stickerTrack, double currentTime) {
        // Meant to be called repeatedly with the playback time in seconds. It returns without
        // drawing when the layer has no texture, the type is not GIF, the drawable cannot be built
        // or the time falls outside the track. An IMAGE with a .gif path is not animated here.
        Intrinsics.checkNotNullParameter(overlayLayer, "overlayLayer");
        Intrinsics.checkNotNullParameter(stickerTrack, "stickerTrack");
        final SurfaceTexture surfaceTexture = overlayLayer.getSurfaceTexture();
        if (surfaceTexture == null) return;
        if (stickerTrack.getStickerType() != StickerTrack.StickerType.GIF) return;

        try {
            GifDrawable drawable = ensureGifDrawable(stickerTrack.getResourcePath());
            if (drawable == null) return;

            // 轨道内经过的时间（秒）
            float elapsed = (float) (currentTime - stickerTrack.getStartTime());
            // The window allows a 0.016 s grace past the track's end. Before the start or beyond
            // that grace, nothing is drawn and the texture keeps its last frame.
            if (elapsed < 0 || elapsed > stickerTrack.getDuration() + 0.016) return;
            float inMs = elapsed * 1000.0f;

            int baseDurationMs = drawable.getDuration();
            // A zero or negative duration or frame count is raised to 1, which keeps the divisions
            // and the frameCount - 1 upper bounds below valid. With a single frame, every branch
            // yields index 0.
            if (baseDurationMs <= 0) baseDurationMs = 1; // 防止除零
            int frameCount = drawable.getNumberOfFrames();
            if (frameCount <= 0) {
                frameCount = 1;
            }

            // 计算帧索引或进度
            int frameIndex;
            Integer manualIndex = stickerTrack.getGifManualFrameIndex();
            Float manualProgress = stickerTrack.getGifManualProgress();
            // The precedence is manual index, then manual progress, then time. Unlike
            // drawGifFrameToCanvas, an index that is set alongside a progress wins here.
            if (manualIndex != null) {
                frameIndex = RangesKt.coerceIn(manualIndex.intValue(), 0, frameCount - 1);
            } else if (manualProgress != null) {
                float p = RangesKt.coerceIn(manualProgress.floatValue(), 0f, 1f);
                // Progress maps linearly onto indexes 0..frameCount-1 and is truncated. With 11
                // frames, 0.5 gives index 5 and 1.0 gives the last index, 10.
                frameIndex = (int) (p * (frameCount - 1));
            } else {
                // 使用速度/循环控制计算实际播放时间（毫秒）
                float speed = RangesKt.coerceIn(stickerTrack.getAnimationSpeed(), 0.1f, 10f);
                // Speed is clamped to 0.1..10 before scaling. For example, 1.5 s elapsed at speed
                // 2 gives 3000 ms of GIF time.
                float scaledMs = inMs * speed;
                // Looping wraps with a modulo, so 3000 ms on a 1000 ms GIF lands at 0 ms. Without
                // looping, the time is held at the duration, so playback rests on the end
                // position.
                int loopedMs = stickerTrack.getLoopAnimation()
                        ? (int) (scaledMs % baseDurationMs)
                        : RangesKt.coerceIn((int) scaledMs, 0, baseDurationMs);

                // 基于时间映射到帧索引
                frameIndex = (int) (((float) loopedMs / baseDurationMs) * (frameCount - 1));
                // Time maps proportionally onto 0..frameCount-1 and is truncated. For example, 500
                // ms of a 1000 ms, 10-frame GIF gives 0.5 * 9 = 4.5, which becomes index 4.
                frameIndex = RangesKt.coerceIn(frameIndex, 0, frameCount - 1);
            }

            Integer lastIndex = lastGifFrameIndexMap.get(stickerTrack.getTrackId());
            // Skips the redraw when this track already shows this frame. In that case the layer is
            // not flagged for an update either.
            if (lastIndex != null && lastIndex == frameIndex) return;

            Surface surface = new Surface(surfaceTexture);
            Canvas canvas = surface.lockCanvas(null);
            try {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // 优先使用 frameIndex；若不可用，则基于 duration 反推时间戳做 seek
                try {
                    drawable.seekToFrame(frameIndex);
                } catch (Exception e) {
                    // Seeking by index is tried first; if it throws, the index is converted back
                    // into a time. Index 4 of 10 frames on a 1000 ms GIF gives 4 / 9 * 1000, which
                    // is 444 ms. The divisor is at least 1, so a single-frame GIF seeks to 0 ms.
                    int targetMs = (int) (((float) frameIndex / RangesKt.coerceAtLeast(frameCount - 1, 1)) * baseDurationMs);
                    try {
                        drawable.seekTo(targetMs);
                    } catch (Exception ignore) {}
                }

                // 使用画布尺寸作为绘制区域
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } finally {
                // The finally block posts the canvas even when seeking or drawing throws, so the
                // locked buffer is returned to the Surface either way.
                surface.unlockCanvasAndPost(canvas);
                surface.release();
            }

            // Both updates happen only after a completed post. If anything above throws, the index
            // is not recorded, and the next call tries this frame again.
            overlayLayer.setContentNeedsUpdate(true);
            lastGifFrameIndexMap.put(stickerTrack.getTrackId(), frameIndex);
        } catch (Exception e) {
            Log.w(TAG, "updateGifFrame failed for " + stickerTrack.getTrackId() + ": " + e.getMessage());
        }
    }

    /**
     * GIF 首帧或指定帧渲染
     */
    private boolean loadGifFirstOrSpecificFrame(Canvas canvas, StickerTrack stickerTrack, int width, int height) {
        // When no drawable can be built, for example because the file is missing, the path is
        // tried as a still image. That also returns false for a missing file, which sends the
        // caller to its fallback. Once a drawable exists, this returns true, because
        // drawGifFrameToCanvas logs its own failures instead of throwing.
        try {
            String path = stickerTrack.getResourcePath();
            GifDrawable drawable = ensureGifDrawable(path);
            if (drawable == null) {
                // 回退为图片加载
                return loadImageSticker(canvas, path, width, height);
            }
            // 使用手动帧/进度逻辑；若都没有，则绘制当前帧
            drawGifFrameToCanvas(canvas, drawable, width, height, stickerTrack);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to draw GIF (first/specific) frame: " + stickerTrack.getResourcePath(), e);
            return false;
        }
    }
    
    /**
     * 加载图片贴纸
     */
    private boolean loadImageSticker(Canvas canvas, String imagePath, int canvasWidth, int canvasHeight) {
        // Scales the decoded bitmap separately on each axis to fill the whole canvas, so the
        // aspect ratio is not kept. For example, a 100x50 image on a 256x256 canvas scales by 2.56
        // and 5.12. A missing or undecodable file returns false so that the caller draws the
        // fallback.
        try {
            // 检查本地文件是否存在
            File imageFile = new File(imagePath);
            if (!imageFile.exists()) {
                Log.w(TAG, "Image file not found: " + imagePath);
                return false;
            }
            
            // 加载图片
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) {
                Log.w(TAG, "Failed to decode image: " + imagePath);
                return false;
            }
            
            // 创建变换矩阵以适应画布
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            float scaleX = (float) canvasWidth / bitmap.getWidth();
            float scaleY = (float) canvasHeight / bitmap.getHeight();
            matrix.setScale(scaleX, scaleY);
            
            // 绘制图片
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            
            canvas.drawBitmap(bitmap, matrix, paint);
            // The bitmap exists only within this call, so it is recycled as soon as it has been
            // drawn.
            bitmap.recycle();
            
            Log.d(TAG, "Successfully loaded local image sticker: " + imagePath);
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to load local image sticker: " + imagePath, e);
            return false;
        }
    }
    
    /**
     * 加载SVG贴纸
     */
    private boolean loadSvgSticker(Canvas canvas, String svgPath, int canvasWidth, int canvasHeight) {
        // SVG 渲染尚未实现，返回 false 以使用回退内容
        return false;
    }

    /**
     * 创建回退贴纸内容
     * 当真正的贴纸加载失败时显示彩色背景和文本
     */
    private void createFallbackStickerContent(Canvas canvas, StickerTrack stickerTrack, int width, int height) {
        // 创建一个漂亮的渐变背景作为贴纸占位符
        android.graphics.LinearGradient gradient = new android.graphics.LinearGradient(
            0, 0, width, height,
            new int[]{Color.argb(200, 100, 150, 255), Color.argb(200, 255, 100, 150)},
            null,
            android.graphics.Shader.TileMode.CLAMP
        );
        
        // 绘制渐变背景
        Paint paint = new Paint();
        // A diagonal gradient runs from the top-left to the bottom-right corner, with both colours
        // at alpha 200 of 255. It fills a rounded rectangle the size of the canvas.
        paint.setShader(gradient);
        paint.setAntiAlias(true);
        
        // 绘制圆角矩形背景
        float radius = Math.min(width, height) * 0.1f;
        // The corner radius is 10% of the shorter side, which is 25.6 px on a 256x256 canvas.
        canvas.drawRoundRect(new android.graphics.RectF(0, 0, width, height), radius, radius, paint);
        
        // 绘制贴纸类型文本
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        // The label's text size is 20% of the shorter side, so it scales with the buffer. The
        // shadow is offset 2 px right and down with a 4 px blur.
        textPaint.setTextSize(Math.min(width, height) * 0.2f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setShadowLayer(4, 2, 2, Color.BLACK);
        
        // 绘制类型图标文本
        final StickerTrack.StickerType typeEnum = stickerTrack.getStickerType();
        String stickerTypeText;
        // The label names the sticker type, and any type other than the four listed gets the
        // generic label.
        switch (typeEnum) {
            case IMAGE:
                stickerTypeText = "图片";
                break;
            case GIF:
                stickerTypeText = "GIF";
                break;
            case SVG:
                stickerTypeText = "SVG";
                break;
            case EMOJI:
                stickerTypeText = "😊";
                break;
            default:
                stickerTypeText = "贴纸";
                break;
        }
        
        float centerX = width / 2f;
        // Adding a third of the text size to the vertical centre lowers the baseline so that the
        // glyphs sit near the middle. On a 256 px canvas, the text size is 51.2 px and the
        // baseline falls at 128 + 17.07 = 145.07.
        float centerY = height / 2f + textPaint.getTextSize() / 3f;
        canvas.drawText(stickerTypeText, centerX, centerY, textPaint);
        
        Log.d(TAG, "Created fallback content for " + stickerTrack.getStickerType() + " sticker: " + stickerTrack.getTrackId());
    }
    
    /**
     * 加载emoji贴纸
     */
    private boolean loadEmojiSticker(Canvas canvas, String emoji, int canvasWidth, int canvasHeight) {
        // Draws the given string as text at 80% of the shorter canvas side. It is centred with the
        // same third-of-size baseline shift as the fallback. It returns true for any string that
        // draws without an exception, emoji or not.
        try {
            // 创建大字体的画笔来渲染emoji
            Paint emojiPaint = new Paint();
            emojiPaint.setTextSize(Math.min(canvasWidth, canvasHeight) * 0.8f);
            emojiPaint.setTextAlign(Paint.Align.CENTER);
            emojiPaint.setAntiAlias(true);
            
            // 居中绘制emoji
            float centerX = canvasWidth / 2f;
            float centerY = canvasHeight / 2f + emojiPaint.getTextSize() / 3f;
            canvas.drawText(emoji, centerX, centerY, emojiPaint);
            
            Log.d(TAG, "Successfully loaded emoji sticker: " + emoji);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to load emoji sticker: " + emoji, e);
            return false;
        }
    }
    
    /**
     * 加载网络图片（在后台线程执行）
     */
    private Bitmap loadNetworkImage(String urlString) {
        // Runs on the calling thread and blocks while it connects and reads, with a 5 s connect
        // timeout and a 10 s read timeout. loadNetworkImageAsync calls it off the main thread. Any
        // connection, read or decode failure returns null.
        try {
            Log.d(TAG, "Loading network image: " + urlString);
            
            java.net.URL url = new java.net.URL(urlString);
            java.net.URLConnection connection = url.openConnection();
            
            // 设置超时
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            
            // 设置防缓存头部
            connection.setDoInput(true);
            // Caching is turned off both on the URLConnection and through request headers, so each
            // load fetches the resource again.
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Expires", "0");
            
            connection.connect();
            
            java.io.InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            
            if (bitmap != null) {
                Log.d(TAG, "Successfully loaded network image: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            } else {
                Log.w(TAG, "Failed to decode network image: " + urlString);
            }
            
            // A null result means the stream did not decode to an image. The async caller treats
            // it the same as a network failure.
            return bitmap;
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to load network image: " + urlString, e);
            return null;
        }
    }
    
    /**
     * 异步加载网络图片并更新纹理
     */
    private void loadNetworkImageAsync(SurfaceTexture surfaceTexture, StickerTrack stickerTrack, Function0<Unit> onFrameReady) {
        // 在后台线程加载图片
        new Thread(() -> {
            // Each call starts a new thread for the download and then hands drawing and the
            // callback to the main looper. Exceptions thrown on the background thread are logged
            // here.
            try {
                Log.d(TAG, "Async loading network image: " + stickerTrack.getResourcePath());
                
                // 加载网络图片
                Bitmap bitmap = loadNetworkImage(stickerTrack.getResourcePath());
                
                if (bitmap != null) {
                    // 在主线程中更新纹理
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        try {
                            // 获取Surface
                            android.view.Surface surface = new android.view.Surface(surfaceTexture);
                            // The canvas size comes from the buffer set in createStickerTexture.
                            // The bitmap is stretched to it on both axes, as local images are.
                            Canvas canvas = surface.lockCanvas(null);
                            
                            // 清除背景
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            
                            // 获取画布尺寸
                            int canvasWidth = canvas.getWidth();
                            int canvasHeight = canvas.getHeight();
                            
                            // 创建变换矩阵以适应画布
                            Matrix matrix = new Matrix();
                            float scaleX = (float) canvasWidth / bitmap.getWidth();
                            float scaleY = (float) canvasHeight / bitmap.getHeight();
                            matrix.setScale(scaleX, scaleY);
                            
                            // 绘制图片
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setFilterBitmap(true);
                            
                            canvas.drawBitmap(bitmap, matrix, paint);
                            
                            // 释放Surface
                            surface.unlockCanvasAndPost(canvas);
                            surface.release();
                            // The bitmap is recycled only after drawBitmap, which needs its pixels
                            // until then.
                            bitmap.recycle();
                            
                            Log.d(TAG, "✅ Successfully loaded network sticker: " + stickerTrack.getResourcePath());

                            // 回调通知：网络图首帧已绘制完成
                            if (onFrameReady != null) {
                                // onFrameReady runs on the main thread after the frame has been
                                // posted. An exception it throws is caught and logged by the
                                // surrounding catch.
                                onFrameReady.invoke();
                            }
                            
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to draw network image to surface", e);
                        }
                    });
                } else {
                    // After a failed download, the surface keeps the transparent frame posted by
                    // renderStickerContent. The callback still fires once so that the consumer
                    // refreshes.
                    Log.w(TAG, "Failed to load network image, showing fallback");
                    // 网络图加载失败，不创建fallback内容
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        // 仅触发一次帧刷新
                        if (onFrameReady != null) {
                            try {
                                onFrameReady.invoke();
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to trigger frame refresh", e);
                            }
                        }
                    });
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Failed to load network image async", e);
            }
        }).start();
    }

    /**
     * Companion has no members. Its public constructor ignores the marker argument and delegates
     * to the private no-argument constructor.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
