/*
 * Replacement for Processing's PGraphics, which no registry serves in the form this app uses.
 * Written for this app: only what its sketches call. Drawing is done with android.graphics on a
 * Bitmap; the 3D calls are accepted and only their 2D part is drawn.
 */
package processing.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A drawing surface: a Bitmap with its Canvas, and Processing's drawing state (colour mode, fill,
 * stroke, tint, modes, font, transform). Each one is drawn on by one thread at a time (its methods
 * lock it), so the sketch's animation thread, the UI thread and worker threads can share it.
 * Style survives beginDraw(), which only resets the transform; drawing also works outside
 * beginDraw()/endDraw().
 */
public class PGraphics extends PImage {

    private static final int LEFT = 21, TOP = 101, BASELINE = 0;
    private static final int CORNERS = 1;
    private static final int TRIANGLES = 9, LINES = 4;
    private static final int ROUND = 2, BEVEL = 32;

    private Canvas canvas;
    /** Set on the sketch's own surface: its endDraw() shows the picture at once. */
    PApplet parent;

    private int colorMode = RGB;
    private float colorModeX = 255, colorModeY = 255, colorModeZ = 255, colorModeA = 255;

    private boolean fill = true, stroke = true, tint = false;
    private int imageMode = CORNER, ellipseMode = CENTER;
    private int textAlign = LEFT, textAlignY = BASELINE;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint copyPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int shapeKind;
    private final ArrayList<float[]> vertices = new ArrayList<float[]>();
    private PImage texture;
    private Bitmap textureBitmap;

    /** Pixels written by set(), put on the bitmap before anything else touches it. */
    private int[] setCache;

    PGraphics(int width, int height) {
        this.width = width;
        this.height = height;
        format = ARGB;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xffffffff);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xff000000);
        strokePaint.setStrokeWidth(1);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        textPaint.setTextSize(12);
    }

    /** The canvas, once the pixels set() wrote are on the bitmap. */
    private Canvas canvas() {
        if (setCache != null) {
            bitmap.setPixels(setCache, 0, width, 0, 0, width, height);
            setCache = null;
        }
        return canvas;
    }

    @Override
    synchronized Bitmap bitmapForDrawing() {
        canvas();
        return bitmap;
    }

    @Override
    synchronized int[] currentPixels() {
        int[] px = new int[width * height];
        bitmapForDrawing().getPixels(px, 0, width, 0, 0, width, height);
        return px;
    }

    @Override
    synchronized void setSize(int w, int h) {
        super.setSize(w, h);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public synchronized void beginDraw() {
        resetMatrix();
    }

    public synchronized void endDraw() {
        canvas();
        if (parent != null)
            parent.present();
    }

    synchronized void resetMatrix() {
        canvas().restoreToCount(1);
        canvas.setMatrix(null);
    }

    // ------------------------------------------------------------------------------------------
    // colour

    public synchronized void colorMode(int mode) {
        colorMode = mode;
    }

    public synchronized void colorMode(int mode, float max) {
        colorMode(mode, max, max, max);
        colorModeA = max;
    }

    /** Keeps the alpha range. */
    public synchronized void colorMode(int mode, float maxX, float maxY, float maxZ) {
        colorMode = mode;
        colorModeX = maxX;
        colorModeY = maxY;
        colorModeZ = maxZ;
    }

    /** A gray level when the top byte is 0 and it is within the first range, else ARGB as is. */
    private boolean isGray(int c) {
        return (c & 0xff000000) == 0 && c <= colorModeX;
    }

    private int calcGray(float gray, float alpha) {
        gray = Math.max(0, Math.min(gray, colorModeX));
        alpha = Math.max(0, Math.min(alpha, colorModeA));
        int v = (int) (255 * gray / colorModeX);
        return (int) (255 * alpha / colorModeA) << 24 | v << 16 | v << 8 | v;
    }

    /** The ARGB colour with its alpha scaled by alpha / the alpha range. */
    private int calcARGB(int argb, float alpha) {
        if (alpha == colorModeA)
            return argb;
        int a = (int) ((argb >>> 24) * Math.max(0, Math.min(alpha / colorModeA, 1)));
        return a << 24 | (argb & 0xffffff);
    }

    private int calcColor(float x, float y, float z, float a) {
        float cx = Math.max(0, Math.min(x, colorModeX)) / colorModeX;
        float cy = Math.max(0, Math.min(y, colorModeY)) / colorModeY;
        float cz = Math.max(0, Math.min(z, colorModeZ)) / colorModeZ;
        float ca = Math.max(0, Math.min(a, colorModeA)) / colorModeA;
        float r = cx, g = cy, b = cz;
        if (colorMode == HSB) {
            if (cy == 0) {
                r = g = b = cz;
            } else {
                float which = (cx - (int) cx) * 6;
                float f = which - (int) which;
                float p = cz * (1 - cy);
                float q = cz * (1 - cy * f);
                float t = cz * (1 - cy * (1 - f));
                switch ((int) which) {
                    case 0: r = cz; g = t; b = p; break;
                    case 1: r = q; g = cz; b = p; break;
                    case 2: r = p; g = cz; b = t; break;
                    case 3: r = p; g = q; b = cz; break;
                    case 4: r = t; g = p; b = cz; break;
                    default: r = cz; g = p; b = q; break;
                }
            }
        }
        return (int) (255 * ca) << 24 | (int) (255 * r) << 16 | (int) (255 * g) << 8 | (int) (255 * b);
    }

    private int colorOf(int c) {
        return isGray(c) ? calcGray(c, colorModeA) : c;
    }

    private int colorOf(int c, float alpha) {
        return isGray(c) ? calcGray(c, alpha) : calcARGB(c, alpha);
    }

    public int color(int c) {
        return colorOf(c);
    }

    public int color(int c, int alpha) {
        return colorOf(c, alpha);
    }

    public int color(int x, int y, int z) {
        return calcColor(x, y, z, colorModeA);
    }

    public int color(float x, float y, float z) {
        return calcColor(x, y, z, colorModeA);
    }

    public int color(float x, float y, float z, float a) {
        return calcColor(x, y, z, a);
    }

    private boolean colorModeDefault() {
        return colorMode == RGB && colorModeX == 255 && colorModeY == 255 && colorModeZ == 255 && colorModeA == 255;
    }

    public float red(int c) {
        float v = c >> 16 & 0xff;
        return colorModeDefault() ? v : v / 255 * colorModeX;
    }

    public float green(int c) {
        float v = c >> 8 & 0xff;
        return colorModeDefault() ? v : v / 255 * colorModeY;
    }

    public float blue(int c) {
        float v = c & 0xff;
        return colorModeDefault() ? v : v / 255 * colorModeZ;
    }

    public float alpha(int c) {
        float v = c >>> 24;
        return colorModeDefault() ? v : v / 255 * colorModeA;
    }

    public float hue(int c) {
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        return hsv[0] / 360 * colorModeX;
    }

    public float saturation(int c) {
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        return hsv[1] * colorModeY;
    }

    /** max(r, g, b) in the third range. */
    public float brightness(int c) {
        return Math.max(c >> 16 & 0xff, Math.max(c >> 8 & 0xff, c & 0xff)) / 255f * colorModeZ;
    }

    /** Per ARGB channel. */
    public int lerpColor(int c1, int c2, float amt) {
        // Channels are mixed as ARGB whatever the colour mode is. In HSB mode, Processing's
        // lerpColor mixes hue, saturation and brightness instead.
        amt = Math.max(0, Math.min(amt, 1));
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = c1 >>> shift & 0xff, b = c2 >>> shift & 0xff;
            result |= ((int) (a + (b - a) * amt) & 0xff) << shift;
        }
        return result;
    }

    /** dst + (op(dst, src) − dst)·srcA/255 per channel; alpha min(dstA + srcA, 255). */
    static int blendColor(int dst, int src, int mode) {
        int sa = src >>> 24;
        int a = Math.min((dst >>> 24) + sa, 255);
        return a << 24 | blendChannel(dst >> 16 & 0xff, src >> 16 & 0xff, sa, mode) << 16
                | blendChannel(dst >> 8 & 0xff, src >> 8 & 0xff, sa, mode) << 8
                | blendChannel(dst & 0xff, src & 0xff, sa, mode);
    }

    private static int blendChannel(int d, int s, int sa, int mode) {
        int o;
        switch (mode) {
            case 2: o = Math.min(d + s, 255); break;                                  // ADD
            case 4: o = Math.max(d - s, 0); break;                                    // SUBTRACT
            case 8: o = Math.max(d, s); break;                                        // LIGHTEST
            case 16: o = Math.min(d, s); break;                                       // DARKEST
            case 32: o = Math.abs(d - s); break;                                      // DIFFERENCE
            case 64: o = d + s - 2 * d * s / 255; break;                              // EXCLUSION
            case 128: o = d * s / 255; break;                                         // MULTIPLY
            case 256: o = 255 - (255 - d) * (255 - s) / 255; break;                   // SCREEN
            case 512: o = d < 128 ? 2 * d * s / 255 : 255 - 2 * (255 - d) * (255 - s) / 255; break; // OVERLAY
            case 1024: o = s < 128 ? 2 * d * s / 255 : 255 - 2 * (255 - d) * (255 - s) / 255; break; // HARD_LIGHT
            case 2048: o = Math.max(0, Math.min(255, (d * s >> 7) + (d * d >> 8) - (d * d * s >> 15))); break; // SOFT_LIGHT
            case 4096: o = s == 255 ? 255 : Math.min((d << 8) / (256 - s), 255); break; // DODGE
            case 8192: o = s == 0 ? 0 : Math.max(255 - ((255 - d) << 8) / (s + 1), 0); break; // BURN
            default: o = s; break;
        }
        return d + (o - d) * sa / 255;
    }

    // ------------------------------------------------------------------------------------------
    // style

    public synchronized void fill(int c) {
        setFill(colorOf(c));
    }

    public synchronized void fill(int c, float alpha) {
        setFill(colorOf(c, alpha));
    }

    public synchronized void fill(float x, float y, float z) {
        setFill(calcColor(x, y, z, colorModeA));
    }

    public synchronized void fill(float x, float y, float z, float a) {
        setFill(calcColor(x, y, z, a));
    }

    private void setFill(int argb) {
        fill = true;
        fillPaint.setColor(argb);
    }

    public synchronized void noFill() {
        fill = false;
    }

    public synchronized void stroke(int c) {
        setStroke(colorOf(c));
    }

    public synchronized void stroke(int c, float alpha) {
        setStroke(colorOf(c, alpha));
    }

    private void setStroke(int argb) {
        stroke = true;
        strokePaint.setColor(argb);
    }

    public synchronized void noStroke() {
        stroke = false;
    }

    public synchronized void strokeWeight(float weight) {
        strokePaint.setStrokeWidth(weight);
    }

    /** 2 ROUND, 32 BEVEL, anything else MITER. */
    public synchronized void strokeJoin(int join) {
        strokePaint.setStrokeJoin(join == ROUND ? Paint.Join.ROUND : join == BEVEL ? Paint.Join.BEVEL : Paint.Join.MITER);
    }

    /** Drawing is always anti-aliased. */
    public void smooth() {
    }

    /** Tints images only; tint(255) draws them unchanged. */
    public synchronized void tint(int c) {
        setTint(colorOf(c));
    }

    public synchronized void tint(int c, float alpha) {
        setTint(colorOf(c, alpha));
    }

    private void setTint(int argb) {
        tint = argb != 0xffffffff;
        imagePaint.setColorFilter(!tint ? null : new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                (argb >> 16 & 0xff) / 255f, 0, 0, 0, 0,
                0, (argb >> 8 & 0xff) / 255f, 0, 0, 0,
                0, 0, (argb & 0xff) / 255f, 0, 0,
                0, 0, 0, (argb >>> 24) / 255f, 0})));
    }

    public synchronized void imageMode(int mode) {
        imageMode = mode;
    }

    public synchronized void ellipseMode(int mode) {
        ellipseMode = mode;
    }

    // ------------------------------------------------------------------------------------------
    // drawing

    public synchronized void background(int c) {
        canvas().drawColor(colorOf(c), PorterDuff.Mode.SRC);
    }

    /** Replaces the picture with the image at (0, 0), ignoring imageMode, tint and transform. */
    public synchronized void background(PImage img) {
        Canvas c = canvas();
        c.save();
        c.setMatrix(null);
        // With SRC, only the area the image covers is replaced, so a smaller image leaves the rest
        // of the picture as it was. Processing requires a background image to be exactly the
        // surface's size and throws otherwise.
        c.drawBitmap(img.bitmapForDrawing(), 0, 0, copyPaint);
        c.restore();
    }

    /** Native size, at the corner or centre as imageMode says, tinted, composited. */
    public synchronized void image(PImage img, float x, float y) {
        if (imageMode == CENTER) {
            x -= img.width / 2f;
            y -= img.height / 2f;
        }
        canvas().drawBitmap(img.bitmapForDrawing(), x, y, imagePaint);
    }

    private void drawShape(Path path, boolean close) {
        Canvas c = canvas();
        if (fill)
            c.drawPath(path, fillPaint);
        if (stroke) {
            if (close)
                path.close();
            c.drawPath(path, strokePaint);
        }
    }

    public synchronized void rect(float x, float y, float w, float h) {
        RectF r = new RectF(Math.min(x, x + w), Math.min(y, y + h), Math.max(x, x + w), Math.max(y, y + h));
        Canvas c = canvas();
        if (fill)
            c.drawRect(r, fillPaint);
        if (stroke)
            c.drawRect(r, strokePaint);
    }

    /** Rounded corners of radius r. */
    public synchronized void rect(float x, float y, float w, float h, float r) {
        RectF box = new RectF(Math.min(x, x + w), Math.min(y, y + h), Math.max(x, x + w), Math.max(y, y + h));
        r = Math.min(r, Math.min(box.width(), box.height()) / 2);
        Canvas c = canvas();
        if (fill)
            c.drawRoundRect(box, r, r, fillPaint);
        if (stroke)
            c.drawRoundRect(box, r, r, strokePaint);
    }

    public synchronized void ellipse(float x, float y, float w, float h) {
        RectF box;
        if (ellipseMode == CENTER)
            box = new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
        else if (ellipseMode == RADIUS)
            box = new RectF(x - w, y - h, x + w, y + h);
        else if (ellipseMode == CORNERS)
            box = new RectF(x, y, w, h);
        else
            box = new RectF(x, y, x + w, y + h);
        box.sort();
        Canvas c = canvas();
        if (fill)
            c.drawOval(box, fillPaint);
        if (stroke)
            c.drawOval(box, strokePaint);
    }

    public synchronized void line(float x1, float y1, float x2, float y2) {
        if (stroke)
            canvas().drawLine(x1, y1, x2, y2, strokePaint);
    }

    /** A dot of the stroke weight, in the stroke colour. */
    public synchronized void point(float x, float y) {
        if (stroke)
            canvas().drawPoint(x, y, strokePaint);
    }

    public synchronized void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        Path p = new Path();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        p.lineTo(x3, y3);
        p.lineTo(x4, y4);
        drawShape(p, true);
    }

    // ------------------------------------------------------------------------------------------
    // shapes: a polygon by default; kind 4 draws a line per two vertices, 9 (TRIANGLES) a
    // triangle per three and QUADS a quad per four, each with the style in force when it
    // completes; QUADS with a texture map it from the vertices' u, v (image pixels)

    public synchronized void beginShape() {
        beginShape(0);
    }

    public synchronized void beginShape(int kind) {
        shapeKind = kind;
        vertices.clear();
        texture = null;
        textureBitmap = null;
    }

    public synchronized void texture(PImage img) {
        texture = img;
        textureBitmap = null;
    }

    /**
     * This has an empty body, so u and v are always read as image pixels. In Processing,
     * textureMode(NORMAL) makes them run from 0 to 1 across the texture; NORMAL values given here
     * map only about one pixel of it.
     */
    public void textureMode(int mode) {
    }

    public synchronized void vertex(float x, float y) {
        vertex(new float[]{x, y, 0, 0});
    }

    /** z is not drawn. */
    public synchronized void vertex(float x, float y, float z, float u, float v) {
        vertex(new float[]{x, y, u, v});
    }

    private void vertex(float[] v) {
        vertices.add(v);
        int n = vertices.size();
        if (shapeKind == LINES && n == 2) {
            float[] a = vertices.get(0);
            line(a[0], a[1], v[0], v[1]);
            vertices.clear();
        } else if (shapeKind == TRIANGLES && n == 3 || shapeKind == QUADS && n == 4) {
            if (shapeKind == QUADS && texture != null)
                texturedQuad();
            else
                drawShape(path(), true);
            vertices.clear();
        }
    }

    private Path path() {
        Path p = new Path();
        for (int i = 0; i < vertices.size(); i++) {
            float[] v = vertices.get(i);
            if (i == 0)
                p.moveTo(v[0], v[1]);
            else
                p.lineTo(v[0], v[1]);
        }
        return p;
    }

    private void texturedQuad() {
        if (textureBitmap == null)
            textureBitmap = texture.bitmapForDrawing();
        float[] src = new float[8], dst = new float[8];
        for (int i = 0; i < 4; i++) {
            float[] v = vertices.get(i);
            dst[2 * i] = v[0];
            dst[2 * i + 1] = v[1];
            src[2 * i] = Math.max(0, Math.min(v[2], texture.width));
            src[2 * i + 1] = Math.max(0, Math.min(v[3], texture.height));
        }
        Matrix m = new Matrix();
        if (!m.setPolyToPoly(src, 0, dst, 0, 4))
            return;
        Canvas c = canvas();
        c.save();
        c.clipPath(path());
        c.concat(m);
        c.drawBitmap(textureBitmap, 0, 0, imagePaint);
        c.restore();
    }

    public synchronized void endShape() {
        endShape(0);
    }

    /** CLOSE closes the outline. */
    public synchronized void endShape(int mode) {
        // Any kind besides the three handled as vertices arrive (for example triangle strips, fans
        // or points) is drawn here as one polygon through all its vertices. Processing draws those
        // kinds as strips, fans or separate points.
        if (shapeKind != LINES && shapeKind != TRIANGLES && shapeKind != QUADS && vertices.size() > 1)
            drawShape(path(), mode == CLOSE);
        vertices.clear();
        texture = null;
        textureBitmap = null;
    }

    // ------------------------------------------------------------------------------------------
    // transform

    public synchronized void pushMatrix() {
        canvas().save();
    }

    public synchronized void popMatrix() {
        // A pop with no matching push is silently ignored here. Processing throws a
        // RuntimeException for too many calls to popMatrix().
        if (canvas().getSaveCount() > 1)
            canvas.restore();
    }

    public synchronized void translate(float x, float y) {
        canvas().translate(x, y);
    }

    /** z is not drawn. */
    public synchronized void translate(float x, float y, float z) {
        translate(x, y);
    }

    public synchronized void rotate(float angle) {
        canvas().rotate((float) Math.toDegrees(angle));
    }

    public synchronized void scale(float s) {
        canvas().scale(s, s);
    }

    // ------------------------------------------------------------------------------------------
    // text

    public synchronized void textFont(PFont font, float size) {
        textPaint.setTypeface(font.typeface);
        textPaint.setTextSize(size);
    }

    /** 21 LEFT, 3 CENTER, 22 RIGHT; BASELINE (0), TOP (101), CENTER, BOTTOM (102). */
    public synchronized void textAlign(int alignX, int alignY) {
        textAlign = alignX;
        textAlignY = alignY;
    }

    /** In the fill colour, under the transform. */
    public synchronized void text(String s, float x, float y) {
        textPaint.setColor(fillPaint.getColor());
        textPaint.setTextAlign(textAlign == RIGHT ? Paint.Align.RIGHT : textAlign == CENTER ? Paint.Align.CENTER : Paint.Align.LEFT);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        if (textAlignY == BOTTOM)
            y -= fm.descent;
        else if (textAlignY == TOP)
            y -= fm.ascent;
        else if (textAlignY == CENTER)
            y += (-fm.ascent - fm.descent) / 2;
        canvas().drawText(s, x, y, textPaint);
    }

    // ------------------------------------------------------------------------------------------
    // pixels: read from and written to the bitmap

    @Override
    public synchronized void loadPixels() {
        if (pixels == null || pixels.length != width * height)
            pixels = new int[width * height];
        bitmapForDrawing().getPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Override
    public synchronized void updatePixels() {
        if (pixels != null)
            bitmapForDrawing().setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Override
    public synchronized int get(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return 0;
        return setCache != null ? setCache[y * width + x] : bitmap.getPixel(x, y);
    }

    /** Cheap enough to write every pixel each frame; the pixels reach the bitmap before any other use. */
    @Override
    public synchronized void set(int x, int y, int c) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return;
        if (setCache == null) {
            setCache = new int[width * height];
            bitmap.getPixels(setCache, 0, width, 0, 0, width, height);
        }
        setCache[y * width + x] = c;
    }

    @Override
    public synchronized void filter(int kind, float param) {
        int[] px = currentPixels();
        filterPixels(px, width, height, kind, param);
        bitmap.setPixels(px, 0, width, 0, 0, width, height);
    }

    /** Scales a region of src into a region here, replacing what is there; no tint or transform. */
    public synchronized void copy(PImage src, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0)
            return;
        Bitmap from = src == this ? Bitmap.createBitmap(bitmapForDrawing()) : src.bitmapForDrawing();
        Canvas c = canvas();
        c.save();
        c.setMatrix(null);
        c.drawBitmap(from, new Rect(sx, sy, sx + sw, sy + sh), new Rect(dx, dy, dx + dw, dy + dh), copyPaint);
        c.restore();
    }

    /** Scales a region of src onto a region here, each pixel combined by the blend mode. */
    public synchronized void blend(PImage src, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh, int mode) {
        if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0)
            return;
        int[] s = src.currentPixels();
        int x0 = Math.max(dx, 0), y0 = Math.max(dy, 0);
        int x1 = Math.min(dx + dw, width), y1 = Math.min(dy + dh, height);
        if (x1 <= x0 || y1 <= y0)
            return;
        int rw = x1 - x0, rh = y1 - y0;
        int[] d = new int[rw * rh];
        bitmapForDrawing().getPixels(d, 0, rw, x0, y0, rw, rh);
        for (int j = 0; j < rh; j++) {
            int fy = sy + (y0 + j - dy) * sh / dh;
            if (fy < 0 || fy >= src.height)
                continue;
            for (int i = 0; i < rw; i++) {
                int fx = sx + (x0 + i - dx) * sw / dw;
                if (fx < 0 || fx >= src.width)
                    continue;
                int c = s[fy * src.width + fx];
                d[j * rw + i] = blendColor(d[j * rw + i], src.format == RGB ? c | 0xff000000 : c, mode);
            }
        }
        bitmap.setPixels(d, 0, rw, x0, y0, rw, rh);
    }
}
