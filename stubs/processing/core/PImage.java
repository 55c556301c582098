/*
 * Replacement for Processing's PImage, which no registry serves in the form this app uses.
 * Written for this app: only what its sketches call.
 */
package processing.core;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

/**
 * A picture held as non-premultiplied ARGB ints. pixels is the authority: whatever is written in
 * it shows when the image is drawn, with or without updatePixels(). A Bitmap is made from it only
 * to draw or save it.
 */
public class PImage implements PConstants {

    public int width;
    public int height;
    public int[] pixels;

    /** RGB (drawn opaque whatever the alpha in pixels) or ARGB. */
    int format = ARGB;

    /** Made from pixels when the image is drawn; getBitmap() hands it out. */
    Bitmap bitmap;

    protected PImage() {
    }

    PImage(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
        pixels = new int[width * height];
    }

    /** Copies the bitmap's pixels, so the bitmap may be recycled right after. */
    public PImage(Bitmap bitmap) {
        this(bitmap.getWidth(), bitmap.getHeight(), bitmap.hasAlpha() ? ARGB : RGB);
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void loadPixels() {
    }

    public void updatePixels() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The bitmap is freed by the caller, through getBitmap().recycle(). */
    public void delete() {
    }

    /** The current content, as ARGB ints of width × height. */
    int[] currentPixels() {
        return pixels;
    }

    /** The current content as a Bitmap to draw from. */
    synchronized Bitmap bitmapForDrawing() {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] px = pixels;
        if (format == RGB) {
            px = new int[pixels.length];
            for (int i = 0; i < px.length; i++)
                px[i] = pixels[i] | 0xff000000;
        }
        bitmap.setPixels(px, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public PImage get() {
        PImage copy = new PImage(width, height, format);
        System.arraycopy(currentPixels(), 0, copy.pixels, 0, width * height);
        return copy;
    }

    /** 0 outside the image. */
    public int get(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return 0;
        int c = currentPixels()[y * width + x];
        return format == RGB ? c | 0xff000000 : c;
    }

    /** A copy of a region; the parts outside the image are 0. */
    public PImage get(int x, int y, int w, int h) {
        return region(currentPixels(), width, height, format, x, y, w, h);
    }

    static PImage region(int[] src, int sw, int sh, int format, int x, int y, int w, int h) {
        w = Math.max(w, 0);
        h = Math.max(h, 0);
        boolean inside = x >= 0 && y >= 0 && x + w <= sw && y + h <= sh;
        PImage target = new PImage(w, h, inside ? format : ARGB);
        for (int j = Math.max(0, -y); j < h && y + j < sh; j++) {
            int from = Math.max(0, -x);
            int to = Math.min(w, sw - x);
            if (to > from)
                System.arraycopy(src, (y + j) * sw + x + from, target.pixels, j * w + from, to - from);
        }
        return target;
    }

    /** Ignores coordinates outside the image. */
    public void set(int x, int y, int c) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return;
        pixels[y * width + x] = c;
    }

    public void filter(int kind) {
        filter(kind, kind == BLUR ? 1 : kind == THRESHOLD ? 0.5f : 0);
    }

    public void filter(int kind, float param) {
        filterPixels(pixels, width, height, kind, param);
    }

    /** The mask's blue channel becomes this image's alpha. */
    public void mask(PImage mask) {
        int[] m = mask.currentPixels();
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = ((m[i] & 0xff) << 24) | (pixels[i] & 0xffffff);
        format = ARGB;
    }

    /** Resizes; a 0 side keeps the aspect ratio. */
    public void scale(int w, int h) {
        resize(w, h);
    }

    public void resize(int w, int h) {
        if (w <= 0 && h <= 0)
            return;
        if (w <= 0)
            w = Math.max(1, Math.round(width * (float) h / height));
        if (h <= 0)
            h = Math.max(1, Math.round(height * (float) w / width));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmapForDrawing(), w, h, true);
        setSize(w, h);
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        scaled.recycle();
        updatePixels();
    }

    void setSize(int w, int h) {
        width = w;
        height = h;
        pixels = new int[w * h];
    }

    /** Writes a JPEG, or a PNG when the path ends with .png. */
    public boolean save(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            boolean png = path.toLowerCase().endsWith(".png");
            return bitmapForDrawing().compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // filters, on ARGB ints in place

    static void filterPixels(int[] px, int w, int h, int kind, float param) {
        switch (kind) {
            case GRAY:
                for (int i = 0; i < px.length; i++) {
                    int c = px[i];
                    int lum = (77 * (c >> 16 & 0xff) + 151 * (c >> 8 & 0xff) + 28 * (c & 0xff)) >> 8;
                    px[i] = (c & 0xff000000) | lum << 16 | lum << 8 | lum;
                }
                break;
            case INVERT:
                for (int i = 0; i < px.length; i++)
                    px[i] ^= 0xffffff;
                break;
            case THRESHOLD:
                int level = (int) (param * 255);
                for (int i = 0; i < px.length; i++) {
                    int c = px[i];
                    int max = Math.max(c >> 16 & 0xff, Math.max(c >> 8 & 0xff, c & 0xff));
                    px[i] = (c & 0xff000000) | (max >= level ? 0xffffff : 0);
                }
                break;
            case POSTERIZE:
                int levels = (int) param;
                if (levels < 2 || levels > 255)
                    return;
                for (int i = 0; i < px.length; i++) {
                    int c = px[i];
                    int r = ((c >> 16 & 0xff) * levels >> 8) * 255 / (levels - 1);
                    int g = ((c >> 8 & 0xff) * levels >> 8) * 255 / (levels - 1);
                    int b = ((c & 0xff) * levels >> 8) * 255 / (levels - 1);
                    px[i] = (c & 0xff000000) | r << 16 | g << 8 | b;
                }
                break;
            case BLUR:
                int radius = Math.max(1, (int) param);
                // three box blurs make a near-Gaussian blur
                int[] tmp = new int[px.length];
                for (int pass = 0; pass < 3; pass++) {
                    boxBlur(px, tmp, w, h, radius, true);
                    boxBlur(tmp, px, w, h, radius, false);
                }
                break;
        }
    }

    /** One box blur along rows (or columns), per ARGB channel, edges clamped. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean rows) {
        int lines = rows ? h : w, len = rows ? w : h, step = rows ? 1 : w;
        int size = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int start = rows ? l * w : l;
            int a = 0, red = 0, g = 0, b = 0;
            for (int k = -r; k <= r; k++) {
                int c = src[start + Math.min(Math.max(k, 0), len - 1) * step];
                a += c >>> 24; red += c >> 16 & 0xff; g += c >> 8 & 0xff; b += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                dst[start + i * step] = (a / size) << 24 | (red / size) << 16 | (g / size) << 8 | (b / size);
                int out = src[start + Math.max(i - r, 0) * step];
                int in = src[start + Math.min(i + r + 1, len - 1) * step];
                a += (in >>> 24) - (out >>> 24);
                red += (in >> 16 & 0xff) - (out >> 16 & 0xff);
                g += (in >> 8 & 0xff) - (out >> 8 & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
