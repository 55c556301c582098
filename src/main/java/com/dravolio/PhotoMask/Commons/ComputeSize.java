/*
 * Converts dp to pixels, finds the largest texture side the GPU takes, picks BitmapFactory sample
 * sizes and maps numbers from one range onto another. getMaxTextureSize keeps its answer in a
 * static field behind the class lock, and the answer is always positive, so the EGL query runs at
 * most once per process. The two sample-size helpers read only outWidth and outHeight, so callers
 * first decode with inJustDecodeBounds set to fill them in.
 */
package com.dravolio.PhotoMask.Commons;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Display;

/**
 * Sizes: dp to pixels without a Context, texture limits and bitmap sampling.
 */
public final class ComputeSize {

    /** Used when no GL context can tell the real limit. */
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;
    /**
     * Zero means not asked yet; after the first getMaxTextureSize call it is always positive,
     * either the GPU's answer or the fallback.
     */
    private static int maxTextureSize = 0;

    private ComputeSize() {
    }

    /**
     * Rounds to the nearest pixel using the system density; for example, 100 dp at density 3.0
     * gives 300 px.
     */
    public static int pxFromDp(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The largest texture side the GPU takes, asked once from a throw-away EGL context;
     * a positive fallback where there is none.
     */
    public static synchronized int getMaxTextureSize() {
        if (maxTextureSize <= 0) {
            try {
                maxTextureSize = queryMaxTextureSize();
            } catch (Throwable e) {
                // Any error, an EGL or GL failure included, counts as no answer and leads to the
                // fallback below.
                maxTextureSize = 0;
            }
            if (maxTextureSize <= 0)
                maxTextureSize = DEFAULT_MAX_TEXTURE_SIZE;
        }
        return maxTextureSize;
    }

    /**
     * Makes a display, a 1x1 pbuffer surface and an ES 2 context only long enough to read
     * GL_MAX_TEXTURE_SIZE; returns 0 when a step fails, so the caller falls back.
     */
    private static int queryMaxTextureSize() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY)
            return 0;
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1))
            return 0;
        int[] size = new int[1];
        try {
            // Asks for an ES 2 config that can render into a pbuffer, because no window is
            // available here.
            int[] configAttributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
                return 0;
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            // glGetIntegerv reads from the current context, so the pbuffer and context have to be
            // made current first.
            EGL14.eglMakeCurrent(display, surface, surface, context);
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
        } finally {
            // Runs on the early return after a failed config choice too, so the display is always
            // terminated.
            EGL14.eglTerminate(display);
        }
        // Stays 0 when glGetIntegerv wrote nothing, which sends the caller to the fallback.
        return size[0];
    }

    /**
     * The largest power of two that keeps the decoded picture at least as big as asked.
     */
    public static int calculateInSampleSizeForBitmapHighQuality(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;
        // A missing or invalid size means no subsampling: decode at full size.
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;
        // Example: a 4000x3000 picture asked for 1000x700 gives 2, then 4 (1000x750 still fits),
        // and stops before 8 (500 < 1000), so the result is 4.
        while ((width / (inSampleSize * 2)) >= reqWidth && (height / (inSampleSize * 2)) >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }

    /**
     * The smallest power of two that makes the decoded picture no bigger than asked.
     */
    public static int calculateInSampleSizeForBitmapLowQuality(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;
        // Example: the same 4000x3000 picture asked for 1000x700 gives 2, 4 (height 750 still >
        // 700), then 8 (500x375), so the result is 8.
        while ((width / inSampleSize) > reqWidth || (height / inSampleSize) > reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }

    /**
     * Linear and unclamped: map(25, 0, 100, -1, 1) gives -0.5, and a value outside start1..stop1
     * lands outside start2..stop2.
     */
    public static float map(float value, float start1, float stop1, float start2, float stop2) {
        return start2 + (stop2 - start2) * ((value - start1) / (stop1 - start1));
    }

    /** The size the window can use; the callers run full screen. */
    public static Dimensions calculateActiveWindowDimensions(Display display) {
        Point size = new Point();
        display.getSize(size);
        return new Dimensions(size.x, size.y);
    }
}
