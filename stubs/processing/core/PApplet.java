/*
 * Replacement for Processing's PApplet, which no registry serves in the form this app uses (a
 * sketch that is an android.app.Fragment). Written for this app: only what its sketches call.
 * Drawing is done with android.graphics (see PGraphics); the 3D and GL calls are accepted and
 * only their 2D part is drawn.
 */
package processing.core;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import processing.opengl.PShader;

/**
 * A sketch, shown by its fragment's view. Once the view has its size, width and height are set,
 * and setup() then draw() run on the sketch's own animation thread: draw() repeats at frameRate
 * while looping, and the picture drawn on g is shown after setup() and after each frame (and at
 * each g.endDraw()). Nothing clears g between frames.
 * <p>
 * Touches reach surfaceTouchEvent() on the UI thread. While looping they are queued and handed to
 * mousePressed(), mouseDragged(), mouseMoved() and mouseReleased() before the next frame; while
 * paused they are handed over at once.
 */
public class PApplet extends Fragment implements PConstants {

    /** How long stop() waits for the frame in progress to end. */
    private static final long STOP_WAIT = 2000;

    public int width;
    public int height;
    public PGraphics g;
    public int[] pixels;

    public int mouseX;
    public int mouseY;
    public boolean mousePressed;
    public int frameCount;

    public int screenWidth;
    public int screenHeight;

    private SketchView surface;
    private Thread thread;

    private final Object lock = new Object();
    private boolean looping = true;
    private boolean redraw;
    private boolean stopped;
    private boolean finished;
    private boolean parked;
    private long framePeriod = 1000 / 60;
    private long startTime = System.currentTimeMillis();

    private final ArrayList<float[]> events = new ArrayList<float[]>();

    /** What the view shows: a copy of g made at the end of each frame. */
    private Bitmap shown;
    private Canvas shownCanvas;
    private final Paint copyPaint = new Paint();

    private final Random internalRandom = new Random();
    private float[] perlin;

    private static final Map<String, PFont> fonts = new HashMap<String, PFont>();

    public PApplet() {
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    // ------------------------------------------------------------------------------------------
    // the fragment and its view

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        surface = new SketchView(getActivity());
        return surface;
    }

    @Override
    public void onDestroy() {
        destroy();
        super.onDestroy();
    }

    private class SketchView extends View {

        SketchView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (w > 0 && h > 0)
                start(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            synchronized (copyPaint) {
                if (shown != null)
                    canvas.drawBitmap(shown, 0, 0, null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return surfaceTouchEvent(event);
        }
    }

    /** Shows the picture drawn on g. */
    void present() {
        PGraphics pg = g;
        if (pg == null)
            return;
        synchronized (pg) {
            Bitmap back = pg.bitmapForDrawing();
            if (back.isRecycled())
                return;
            synchronized (copyPaint) {
                if (shown == null) {
                    shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    shownCanvas = new Canvas(shown);
                }
                shownCanvas.drawBitmap(back, 0, 0, copyPaint);
            }
        }
        View view = surface;
        if (view != null)
            view.postInvalidate();
    }

    // ------------------------------------------------------------------------------------------
    // the animation thread

    private void start(int w, int h) {
        synchronized (lock) {
            if (thread != null || stopped || finished)
                return;
            width = w;
            height = h;
            g = new PGraphics(w, h);
            g.parent = this;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    animate();
                }
            }, "Animation Thread");
            thread.start();
        }
    }

    private void animate() {
        startTime = System.currentTimeMillis();
        try {
            setup();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        present();
        while (true) {
            synchronized (lock) {
                if (stopped || finished)
                    events.clear();
            }
            dequeueEvents();
            long frameStart;
            synchronized (lock) {
                while (!finished && (stopped || (!looping && !redraw))) {
                    parked = true;
                    lock.notifyAll();
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                parked = false;
                if (finished)
                    break;
                redraw = false;
                frameStart = System.currentTimeMillis();
            }
            g.resetMatrix();
            try {
                // A draw() that throws only has its stack trace printed, and the loop goes on to
                // the next frame. In Processing, an exception out of draw() ends the sketch's
                // animation.
                draw();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            frameCount++;
            present();
            synchronized (lock) {
                long wait = framePeriod - (System.currentTimeMillis() - frameStart);
                if (wait > 0 && looping && !stopped && !finished && !redraw) {
                    try {
                        lock.wait(wait);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        synchronized (lock) {
            parked = true;
            lock.notifyAll();
        }
    }

    public void setup() {
    }

    public void draw() {
    }

    /** A renderer name, taken as a plain token: every sketch draws through PGraphics. */
    public String sketchRenderer() {
        return "processing.core.PGraphicsAndroid2D";
    }

    public void loop() {
        synchronized (lock) {
            looping = true;
            lock.notifyAll();
        }
    }

    public void noLoop() {
        synchronized (lock) {
            looping = false;
        }
    }

    /** Runs the next frame now, even while paused; nothing after destroy(). */
    public void wake() {
        synchronized (lock) {
            if (!finished) {
                redraw = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Parks the animation thread at the end of the frame in progress, waiting for that (a while at
     * most) unless called from the animation thread itself.
     */
    public void stop() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
            if (thread == null || Thread.currentThread() == thread)
                return;
            long end = System.currentTimeMillis() + STOP_WAIT;
            while (!parked) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    break;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /** Ends the animation thread at its next frame boundary. */
    public void destroy() {
        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
    }

    public void frameRate(float fps) {
        if (fps > 0)
            framePeriod = (long) (1000 / fps);
    }

    /** Milliseconds since the sketch started. */
    public int millis() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    // ------------------------------------------------------------------------------------------
    // touch

    /** Sets mouseX, mouseY and mousePressed and calls the mouse callbacks, for view coordinates. */
    public boolean surfaceTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
            return true;
        boolean now;
        synchronized (lock) {
            events.add(new float[]{action, event.getX(), event.getY()});
            now = !looping || stopped;
        }
        if (now)
            dequeueEvents();
        return true;
    }

    private void dequeueEvents() {
        synchronized (events) {
            while (true) {
                float[] e;
                synchronized (lock) {
                    if (events.isEmpty())
                        return;
                    e = events.remove(0);
                }
                mouseX = (int) e[1];
                mouseY = (int) e[2];
                try {
                    switch ((int) e[0]) {
                        case MotionEvent.ACTION_DOWN:
                            mousePressed = true;
                            mousePressed();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (mousePressed)
                                mouseDragged();
                            else
                                mouseMoved();
                            break;
                        default:
                            mousePressed = false;
                            mouseReleased();
                            break;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    public void mousePressed() {
    }

    public void mouseReleased() {
    }

    public void mouseDragged() {
    }

    public void mouseMoved() {
    }

    // ------------------------------------------------------------------------------------------
    // images and graphics

    /** Zeroed pixels, RGB or ARGB. */
    public PImage createImage(int w, int h, int format) {
        return new PImage(w, h, format);
    }

    /** The renderer name is a plain token. */
    public PGraphics createGraphics(int w, int h, String renderer) {
        // The renderer argument is ignored, so a P2D or P3D name gives the same 2D Bitmap surface.
        // Processing would make an OpenGL surface for those names.
        return new PGraphics(w, h);
    }

    public PFont createFont(String name, float size) {
        String key = name + "/" + size;
        synchronized (fonts) {
            PFont font = fonts.get(key);
            if (font == null) {
                // The name is only tried as a typeface family name. A .ttf or .otf file name,
                // which Processing's createFont loads from the sketch's data, is not read as a
                // file here.
                Typeface typeface = Typeface.create(name, Typeface.NORMAL);
                font = new PFont(typeface != null ? typeface : Typeface.DEFAULT, size);
                fonts.put(key, font);
            }
            return font;
        }
    }

    /** Writes the whole picture to exactly that path, as a JPEG unless it ends with .png. */
    public void saveFrame(String path) {
        g.save(path);
    }

    public void loadPixels() {
        g.loadPixels();
        pixels = g.pixels;
    }

    public void updatePixels() {
        if (pixels != null) {
            g.pixels = pixels;
            g.updatePixels();
        }
    }

    public PImage get(int x, int y, int w, int h) {
        return g.get(x, y, w, h);
    }

    public void set(int x, int y, int c) {
        g.set(x, y, c);
    }

    public void copy(PImage src, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        g.copy(src, sx, sy, sw, sh, dx, dy, dw, dh);
    }

    public void blend(PImage src, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh, int mode) {
        g.blend(src, sx, sy, sw, sh, dx, dy, dw, dh, mode);
    }

    /** dst + (op(dst, src) − dst)·srcA/255 per channel, for the blend modes 2 … 8192. */
    public static int blendColor(int dst, int src, int mode) {
        return PGraphics.blendColor(dst, src, mode);
    }

    public void image(PImage img, float x, float y) {
        g.image(img, x, y);
    }

    public void imageMode(int mode) {
        g.imageMode(mode);
    }

    public void background(int c) {
        g.background(c);
    }

    public void background(PImage img) {
        g.background(img);
    }

    // ------------------------------------------------------------------------------------------
    // colour and style, on g

    public void colorMode(int mode) {
        g.colorMode(mode);
    }

    public void colorMode(int mode, float max) {
        g.colorMode(mode, max);
    }

    public void colorMode(int mode, float maxX, float maxY, float maxZ) {
        g.colorMode(mode, maxX, maxY, maxZ);
    }

    public int color(int c) {
        return g.color(c);
    }

    public int color(int c, int alpha) {
        return g.color(c, alpha);
    }

    public int color(int x, int y, int z) {
        return g.color(x, y, z);
    }

    public int color(float x, float y, float z) {
        return g.color(x, y, z);
    }

    public int color(float x, float y, float z, float a) {
        return g.color(x, y, z, a);
    }

    public float red(int c) {
        return g.red(c);
    }

    public float green(int c) {
        return g.green(c);
    }

    public float blue(int c) {
        return g.blue(c);
    }

    public float alpha(int c) {
        return g.alpha(c);
    }

    public float brightness(int c) {
        return g.brightness(c);
    }

    public int lerpColor(int c1, int c2, float amt) {
        return g.lerpColor(c1, c2, amt);
    }

    public void fill(int c) {
        g.fill(c);
    }

    public void fill(int c, float alpha) {
        g.fill(c, alpha);
    }

    public void fill(float x, float y, float z) {
        g.fill(x, y, z);
    }

    public void fill(float x, float y, float z, float a) {
        g.fill(x, y, z, a);
    }

    public void noFill() {
        g.noFill();
    }

    public void stroke(int c) {
        g.stroke(c);
    }

    public void stroke(int c, float alpha) {
        g.stroke(c, alpha);
    }

    public void noStroke() {
        g.noStroke();
    }

    public void strokeWeight(float weight) {
        g.strokeWeight(weight);
    }

    public void strokeJoin(int join) {
        g.strokeJoin(join);
    }

    public void smooth() {
        g.smooth();
    }

    public void tint(int c) {
        g.tint(c);
    }

    public void tint(int c, float alpha) {
        g.tint(c, alpha);
    }

    // ------------------------------------------------------------------------------------------
    // shapes, transform and text, on g

    public void rect(float x, float y, float w, float h) {
        g.rect(x, y, w, h);
    }

    public void ellipse(float x, float y, float w, float h) {
        g.ellipse(x, y, w, h);
    }

    public void ellipseMode(int mode) {
        g.ellipseMode(mode);
    }

    public void line(float x1, float y1, float x2, float y2) {
        g.line(x1, y1, x2, y2);
    }

    public void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        g.quad(x1, y1, x2, y2, x3, y3, x4, y4);
    }

    public void beginShape() {
        g.beginShape();
    }

    public void beginShape(int kind) {
        g.beginShape(kind);
    }

    public void vertex(float x, float y) {
        g.vertex(x, y);
    }

    public void vertex(float x, float y, float z, float u, float v) {
        g.vertex(x, y, z, u, v);
    }

    public void texture(PImage img) {
        g.texture(img);
    }

    public void textureMode(int mode) {
        g.textureMode(mode);
    }

    public void endShape() {
        g.endShape();
    }

    public void endShape(int mode) {
        g.endShape(mode);
    }

    public void pushMatrix() {
        g.pushMatrix();
    }

    public void popMatrix() {
        g.popMatrix();
    }

    public void translate(float x, float y) {
        g.translate(x, y);
    }

    public void translate(float x, float y, float z) {
        g.translate(x, y, z);
    }

    public void rotate(float angle) {
        g.rotate(angle);
    }

    public void scale(float s) {
        g.scale(s);
    }

    public void textFont(PFont font, float size) {
        g.textFont(font, size);
    }

    public void textAlign(int alignX, int alignY) {
        g.textAlign(alignX, alignY);
    }

    public void text(String s, float x, float y) {
        g.text(s, x, y);
    }

    // ------------------------------------------------------------------------------------------
    // 3D and GL: accepted, nothing drawn for them

    public void rotateX(float angle) {
    }

    /**
     * Like rotateX above, this has an empty body. In Processing's 3D renderers it turns the
     * transform about the y axis, so shapes drawn after it here keep their unrotated 2D placement.
     */
    public void rotateY(float angle) {
    }

    /**
     * This has an empty body, so no lighting is applied. In Processing's 3D renderers lights()
     * sets the default ambient and directional lights that shade later 3D shapes.
     */
    public void lights() {
    }

    /**
     * Every hint is ignored, including ENABLE_DEPTH_TEST. In Processing that turns the depth test
     * back on for later 3D drawing; here shapes are always painted in call order.
     */
    public void hint(int which) {
    }

    /** A shader by its path under the assets; it does not change the drawing. */
    public PShader loadShader(String path) {
        return new PShader(path);
    }

    /**
     * The shader is ignored and drawing is unchanged. In Processing, shader() makes the loaded
     * GLSL program draw everything that follows on an OpenGL renderer.
     */
    public void shader(PShader shader) {
    }

    // ------------------------------------------------------------------------------------------
    // numbers

    /** In [0, high), or (high, 0] for a negative high; 0 for 0. */
    public float random(float high) {
        if (high == 0 || high != high)
            return 0;
        float value;
        do {
            value = internalRandom.nextFloat() * high;
        } while (value == high);
        return value;
    }

    /** low when low ≥ high. */
    public float random(float low, float high) {
        if (low >= high)
            return low;
        return random(high - low) + low;
    }

    /** Perlin noise of four octaves, in [0, 1). */
    public float noise(float x, float y) {
        synchronized (internalRandom) {
            if (perlin == null) {
                perlin = new float[4096];
                for (int i = 0; i < perlin.length; i++)
                    perlin[i] = internalRandom.nextFloat();
            }
        }
        x = Math.abs(x);
        y = Math.abs(y);
        int xi = (int) x, yi = (int) y;
        float xf = x - xi, yf = y - yi;
        float r = 0, ampl = 0.5f;
        for (int i = 0; i < 4; i++) {
            int of = xi + (yi << 4);
            float rxf = fade(xf), ryf = fade(yf);
            float n1 = perlin[of & 4095];
            n1 += rxf * (perlin[(of + 1) & 4095] - n1);
            float n2 = perlin[(of + 16) & 4095];
            n2 += rxf * (perlin[(of + 17) & 4095] - n2);
            n1 += ryf * (n2 - n1);
            r += n1 * ampl;
            ampl *= 0.5f;
            xi <<= 1;
            xf *= 2;
            yi <<= 1;
            yf *= 2;
            if (xf >= 1) {
                xi++;
                xf--;
            }
            if (yf >= 1) {
                yi++;
                yf--;
            }
        }
        return r;
    }

    private static float fade(float t) {
        return 0.5f * (1 - (float) Math.cos(t * Math.PI));
    }

    public static float abs(float n) {
        return Math.abs(n);
    }

    public static int abs(int n) {
        return Math.abs(n);
    }

    public static float sq(float n) {
        return n * n;
    }

    public static float sqrt(float n) {
        return (float) Math.sqrt(n);
    }

    public static float log(float n) {
        return (float) Math.log(n);
    }

    public static float sin(float angle) {
        return (float) Math.sin(angle);
    }

    public static float cos(float angle) {
        return (float) Math.cos(angle);
    }

    public static float atan2(float y, float x) {
        return (float) Math.atan2(y, x);
    }

    public static float degrees(float radians) {
        return radians * 180 / PI;
    }

    public static float radians(float degrees) {
        return degrees * PI / 180;
    }

    public static int floor(float n) {
        return (int) Math.floor(n);
    }

    public static int round(float n) {
        return Math.round(n);
    }

    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    public static float max(float a, float b) {
        return Math.max(a, b);
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    public static int constrain(int n, int low, int high) {
        return n < low ? low : n > high ? high : n;
    }

    public static float constrain(float n, float low, float high) {
        return n < low ? low : n > high ? high : n;
    }

    public static float dist(float x1, float y1, float x2, float y2) {
        return sqrt(sq(x2 - x1) + sq(y2 - y1));
    }

    public static float dist(float x1, float y1, float z1, float x2, float y2, float z2) {
        return sqrt(sq(x2 - x1) + sq(y2 - y1) + sq(z2 - z1));
    }

    /** Linear, not clamped. */
    public static float map(float value, float start1, float stop1, float start2, float stop2) {
        return start2 + (stop2 - start2) * ((value - start1) / (stop1 - start1));
    }

    /** Copies the whole of src. */
    public static void arrayCopy(Object src, Object dst) {
        System.arraycopy(src, 0, dst, 0, java.lang.reflect.Array.getLength(src));
    }
}
