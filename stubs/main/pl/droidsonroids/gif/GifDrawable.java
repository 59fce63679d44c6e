// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose decoder is an
// Android-only native library. This one decodes every frame up front with the JVM's javax.imageio
// GIF reader (composing frames on the logical screen by their offsets and disposal methods), keeps
// each frame's delay, and draws the current frame; the current frame moves only through seekTo and
// seekToFrame.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Frames are built by drawing each raw image onto one ARGB canvas the size of the logical screen
 * (the first frame's size when the descriptor gives none). The canvas is snapshotted as a Bitmap,
 * then the frame's disposal is applied before the next frame is drawn. The GIF delay is in
 * hundredths of a second, so it is multiplied by ten. seekTo walks the running total of delays:
 * with delays 100, 200 and 100, position 250 falls before the end of the second frame (300), so it
 * shows frame 1. Positions at or past 400 show the last frame.
 */
public class GifDrawable extends Drawable {
    // A delay of 0 in the file is shown for 100 ms, as browsers do.
    private static final int DEFAULT_DELAY_MS = 100;

    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delaysMs = new ArrayList<>();
    private final int width;
    private final int height;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int currentFrame;

    public GifDrawable(File file) throws IOException {
        ImageInputStream input = ImageIO.createImageInputStream(file);
        if (input == null) throw new IOException("Cannot read " + file);
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) throw new IOException("No GIF reader");
        ImageReader reader = readers.next();
        try {
            reader.setInput(input);
            int count = reader.getNumImages(true);
            if (count <= 0) throw new IOException("No frames in " + file);
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            int w = intAttr(screen, "logicalScreenWidth", 0);
            int h = intAttr(screen, "logicalScreenHeight", 0);
            if (w <= 0 || h <= 0) {
                w = reader.getWidth(0);
                h = reader.getHeight(0);
            }
            width = w;
            height = h;

            BufferedImage screenImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < count; i++) {
                BufferedImage raw = reader.read(i);
                Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node descriptor = child(tree, "ImageDescriptor");
                Node control = child(tree, "GraphicControlExtension");
                int left = intAttr(descriptor, "imageLeftPosition", 0);
                int top = intAttr(descriptor, "imageTopPosition", 0);
                String disposal = control == null ? "none" : attr(control, "disposalMethod");
                int delay = intAttr(control, "delayTime", 0) * 10;
                delaysMs.add(delay > 0 ? delay : DEFAULT_DELAY_MS);

                BufferedImage previous = null;
                if ("restoreToPrevious".equals(disposal)) {
                    previous = copy(screenImage);
                }
                Graphics2D g = screenImage.createGraphics();
                g.drawImage(raw, left, top, null);
                g.dispose();

                int[] pixels = screenImage.getRGB(0, 0, w, h, null, 0, w);
                frames.add(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));

                // Disposal applies after the frame was shown, before the next is drawn.
                if ("restoreToBackgroundColor".equals(disposal)) {
                    Graphics2D clear = screenImage.createGraphics();
                    clear.setComposite(AlphaComposite.Clear);
                    clear.fillRect(left, top, raw.getWidth(), raw.getHeight());
                    clear.dispose();
                } else if (previous != null) {
                    screenImage = previous;
                }
            }
        } finally {
            reader.dispose();
            input.close();
        }
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    private static Node child(Node node, String name) {
        if (node == null) return null;
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (name.equals(c.getNodeName())) return c;
        }
        return null;
    }

    private static String attr(Node node, String name) {
        NamedNodeMap attributes = node == null ? null : node.getAttributes();
        Node a = attributes == null ? null : attributes.getNamedItem(name);
        return a == null ? null : a.getNodeValue();
    }

    private static int intAttr(Node node, String name, int fallback) {
        String value = attr(node, name);
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Total of all frame delays in milliseconds. */
    public int getDuration() {
        int total = 0;
        for (int delay : delaysMs) total += delay;
        return total;
    }

    public int getNumberOfFrames() {
        return frames.size();
    }

    /** Shows the frame on screen at the given time in milliseconds (clamped to the animation). */
    public void seekTo(int position) {
        if (frames.isEmpty()) return;
        int start = 0;
        for (int i = 0; i < delaysMs.size(); i++) {
            start += delaysMs.get(i);
            if (position < start) {
                currentFrame = i;
                invalidateSelf();
                return;
            }
        }
        currentFrame = frames.size() - 1;
        invalidateSelf();
    }

    public void seekToFrame(int frameIndex) {
        if (frameIndex < 0 || frameIndex >= frames.size()) {
            throw new IndexOutOfBoundsException("Frame index is not in range <0;" + frames.size() + ")");
        }
        currentFrame = frameIndex;
        invalidateSelf();
    }

    /** Nothing plays on its own here (frames change only by seeking), so there is nothing to stop. */
    public void stop() {
    }

    public void recycle() {
        for (Bitmap frame : frames) frame.recycle();
        frames.clear();
        delaysMs.clear();
        currentFrame = 0;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        if (frames.isEmpty()) return;
        canvas.drawBitmap(frames.get(currentFrame), null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
