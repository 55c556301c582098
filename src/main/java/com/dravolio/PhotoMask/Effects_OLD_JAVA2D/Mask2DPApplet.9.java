package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;
import android.widget.Toast;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Angelina;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.BackgroundGradient;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.ColorRip;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.ColoredPixellation;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.ColourStripes;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Deformation;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Dots;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.DottedMask;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Etching;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Fibonacci;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.GrowCircles;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.ImageTangramDivider;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.ImageTiles;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.MaintainSpot;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Marilyn;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Outline;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Pixelate;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Prism;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.SliceImage;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.StarDust;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.TextPainting;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Tint;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.TriangularPixels;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.WaveGradient;
import java.util.Random;

import oldprocessing.core.PApplet;
import oldprocessing.core.PGraphics;
import oldprocessing.core.PImage;

public class Mask2DPApplet extends PApplet {

    private BaseEffect effect;
    private PImage previewImg;
    private PGraphics loadingScreen = null;
    private GesturesJava2D gestures = new GesturesJava2D(100, 50, this);
    private boolean killCrtEffect = false;
    public boolean closed = false;
    private String effectFile = null;
    BackgroundWorkerThread deformationWork = null;
    BackgroundWorkerThread outlineWork = null;
    BackgroundWorkerThread blurredImage = null;
    int Y_AXIS = 1;
    int X_AXIS = 2;

    private void displayInstructions(String effectType) {
        String instruction = null;
        // effectFile must be non-null, because String.contains(null) throws. Every test runs, so a
        // later match overwrites an earlier one.
        if (ColourStripes.effectIconFileName.contains(effectFile)) {
            instruction = ColourStripes.instruction;
        }
        if (Etching.effectIconFileName.contains(effectFile)) {
            instruction = Etching.instruction;
        }
        if (ImageTiles.effectIconFileName.contains(effectFile)) {
            instruction = ImageTiles.instruction;
        }
        // Here the test is reversed: effectFile has to contain the icon name, not the other way
        // round.
        if (effectFile.contains(MaintainSpot.effectIconFileName)) {
            instruction = MaintainSpot.instruction;
        }
        if (Pixelate.effectIconFileName.contains(effectFile)) {
            instruction = Pixelate.instruction;
        }
        if (SliceImage.effectIconFileName.contains(effectFile)) {
            instruction = SliceImage.instruction;
        }
        if (TextPainting.effectIconFileName.contains(effectFile)) {
            instruction = TextPainting.instruction;
        }
        if (ImageTangramDivider.effectIconFileName.contains(effectFile)) {
            instruction = ImageTangramDivider.instruction;
        }
        if (TriangularPixels.effectIconFileName.contains(effectFile)) {
            instruction = TriangularPixels.instruction;
        }
        if (Fibonacci.effectIconFileName.contains(effectFile)) {
            instruction = Fibonacci.instruction;
        }
        if (Marilyn.effectIconFileName.contains(effectFile)) {
            instruction = Marilyn.instruction;
        }
        if (Angelina.effectIconFileName.contains(effectFile)) {
            instruction = Angelina.instruction;
        }
        // From here on, only an exact name match selects the instruction.
        if (Dots.effectIconFileName.equals(effectFile)) {
            instruction = Dots.instruction;
        }
        if (Tint.effectIconFileName.equals(effectFile)) {
            instruction = Tint.instruction;
        }
        if (GrowCircles.effectIconFileName.equals(effectFile)) {
            instruction = GrowCircles.instruction;
        }
        if (DottedMask.effectIconFileName.equals(effectFile)) {
            instruction = DottedMask.instruction;
        }
        if (WaveGradient.effectIconFileName.equals(effectFile)) {
            instruction = WaveGradient.instruction;
        }
        if (StarDust.effectIconFileName.equals(effectFile)) {
            instruction = StarDust.instruction;
        }
        if (ColoredPixellation.effectIconFileName.equals(effectFile)) {
            instruction = ColoredPixellation.instruction;
        }
        if (ColorRip.effectIconFileName.equals(effectFile)) {
            instruction = ColorRip.instruction;
        }
        if (BackgroundGradient.effectIconFileName.equals(effectFile)) {
            instruction = BackgroundGradient.instruction;
        }
        if (Prism.effectIconFileName.equals(effectFile)) {
            instruction = Prism.instruction;
        }
        // No toast is shown when no effect matched or its instruction is empty.
        if (instruction != null && !instruction.isEmpty()) {
            Toast.makeText(getActivity().getApplicationContext(), instruction, Toast.LENGTH_LONG).show();
        }
    }

    public void close() {
        // The closed flag makes repeated calls do nothing.
        if (!closed) {
            // The draw loop is stopped before any image or worker is freed, so a frame in progress
            // does not use released bitmaps.
            killCrtEffect = true;
            noLoop();
            stop();
            // Each release has its own try block, so one failure does not keep the remaining
            // resources from being freed.
            try {
                if (deformationWork != null) {
                    deformationWork.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (outlineWork != null) {
                    outlineWork.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (blurredImage != null) {
                    blurredImage.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (loadingScreen != null) {
                    // The PGraphics is deleted first and its Android Bitmap recycled after,
                    // freeing native memory without waiting for GC.
                    loadingScreen.delete();
                    loadingScreen.getBitmap().recycle();
                }
            } catch (Exception ex) {
            }
            try {
                if (effect != null)
                    effect.clear();
                if (previewImg != null) {
                    previewImg.delete();
                    previewImg.getBitmap().recycle();
                }
            } catch (Exception e) {
            }
            gestures = null;
            destroy();
            // closed is set only at the end, so it turns true only after destroy() has returned.
            closed = true;
        }
    }



    private void workInBackgroundSlowEffects() {
        blurredImage = new BackgroundWorkerThread(MaintainSpot.effectIconFileName) {
            @Override
            public PGraphics doWork() {
                PGraphics graphics = null;
                try {
                    // Blurs a copy, so previewImg itself stays sharp for the other workers and the
                    // preview.
                    PImage gr = previewImg.get();
                    gr.filter(BLUR, 11);
                    graphics = createConvenientSizePGraphics(previewImg.width, previewImg.height);
                    graphics.beginDraw();
                    graphics.background(gr);
                    graphics.endDraw();
                    gr.delete();
                } catch (Exception ignored) {
                    graphics = null;
                }
                return graphics;
            }
        };
        blurredImage.start();

        deformationWork = new BackgroundWorkerThread(Deformation.effectIconFileName) {
            @Override
            public PGraphics doWork() {
                float mouseYFactor = 0.195f;
                // The greyscale weights sum to 1.0, so greyscale stays in the range 0..255.
                float gCt1 = 0.222f, gCt2 = 0.707f, gCt3 = 0.071f, x1, y1, x2, y2, d1, d2, w;
                int c1, c2, greyscale1, greyscale2;
                boolean black;
                try {
                    black = new Random().nextBoolean();
                } catch (Exception ex) {
                    return null;
                }
                // The background colour is chosen at random, either white (255) or black (0).
                int backgr = black ? 255 : 0;
                PGraphics gr = createConvenientSizePGraphics(previewImg.width, previewImg.height);
                gr.beginDraw();
                gr.smooth();
                gr.colorMode(RGB, 255);
                gr.background(backgr);
                gr.endDraw();

                try {
                    if (isKill()) {
                        return null;
                    }
                    gr.beginDraw();
                    // This reads previewImg.pixels directly, so those pixels must already be
                    // loaded when the worker starts.
                    for (int gridX = 0; gridX < previewImg.width; gridX++) {//loop through grid
                        for (int gridY = 0; gridY < previewImg.height; gridY++) {
                            if (isKill()) {
                                return null;
                            }
                            c1 = previewImg.pixels[gridY * previewImg.width + gridX];
                            greyscale1 = round(red(c1) * gCt1 + green(c1) * gCt2 + blue(c1) * gCt3);
                            w = map(greyscale1, 0, 255, 5, 0.2f);
                            // Dark pixels get thicker strokes. Black gives 5 * 0.195 + 0.1 = 1.075
                            // and white gives 0.2 * 0.195 + 0.1 = 0.139.
                            gr.strokeWeight(w * mouseYFactor + 0.1f);
                            c2 = previewImg.get(min(gridX + 1, previewImg.width - 3), gridY);
                            gr.stroke(c2);
                            greyscale2 = (int) (red(c2) * gCt1 + green(c2) * gCt2 + blue(c2) * gCt3);
                            // Dark pixels shift their line ends by up to 50 px and white pixels by
                            // 0, so darker areas look more deformed.
                            d1 = map(greyscale1, 0, 255, 50, 0);
                            d2 = map(greyscale2, 0, 255, 50, 0);
                            x1 = gridX - d1;
                            y1 = gridY + d1;
                            x2 = gridX + 1 - d2;
                            y2 = gridY + d2;
                            gr.line(x1, y1, x2, y2);
                        }
                    }
                    gr.endDraw();
                    return gr;

                } catch (Exception ex) {
                }
                return null;
            }
        };

        deformationWork.start();

        // This must run before creaPunts(), which sizes its arrays from Outline.NP.
        Outline.computeNofPoints(previewImg.width, previewImg.height);
        outlineWork = new BackgroundWorkerThread(Outline.effectIconFileName) {
            @Override
            public PGraphics doWork() {
                try {
                    creaPunts();
                } catch (Exception e) {

                }
                return null;
            }

            // Fills Outline.punts, cpunts and usat in place. The loop runs until all NP points are
            // accepted, loosening its limits when candidates keep failing.
            void creaPunts() throws Exception {
                // picks random points with enough local brightness variation, keeping them apart
                Outline.punts = new float[Outline.NP][2];
                Outline.cpunts = new int[Outline.NP];
                Outline.usat = new int[Outline.NP];
                Outline.THR = 28.0f;
                Outline.MD = 6.0f;
                int nint1 = 0;
                int nint2 = 0;
                int x, y, B = 3, k, i;//border
                float f;
                boolean ok;
                k = 0;
                while (k < Outline.NP) {
                    // A margin of B = 3 keeps the 7x7 window read by fVar inside the image. For
                    // example, with width 100, x falls in 3..96, so x + 3 <= 99.
                    x = B + (int) random(previewImg.width - 2 * B);
                    y = B + (int) random(previewImg.height - 2 * B);
                    ok = false;
                    if (Outline.MD > 0.0) {//si vale 0 no se comprueba el mindist
                        for (i = 0; !ok && i < k; i++) {
                            if (isKill()) {
                                return;
                            }
                            if (dist(x, y, Outline.punts[i][0], Outline.punts[i][1]) < Outline.MD) {
                                ok = true;
                            }
                        }
                    }
                    if (!ok) {// no point closer than MD
                        nint1 = 0;
                        f = fVar(x, y);
                        if (f >= Outline.THR) {
                            nint2 = 0;
                            Outline.punts[k][0] = x;
                            Outline.punts[k][1] = y;
                            Outline.cpunts[k] = previewImg.pixels[y * previewImg.width + x];
                            Outline.usat[k] = 0;
                            k++;
                        } else {//if f<THR
                            if (++nint2 >= 10) {
                                // After 10 too-flat candidates, THR and MD are relaxed more
                                // strongly as fewer points remain. With NP = 100 and k = 90, both
                                // are divided by 1.1, so THR goes from 28 to about 25.45.
                                Outline.THR = (float) (Outline.THR / (1 + 1.0 / (float) (Outline.NP - k)));
                                Outline.MD = (float) (Outline.MD / (1 + 1.0 / (float) (Outline.NP - k)));
                                nint2 = 0;
                            }
                        }
                    } else {// too close to an existing point
                        // After 10 candidates rejected for closeness, the spacing is halved. The
                        // threshold is raised by the golden ratio so that fewer points qualify as
                        // spacing shrinks.
                        if (++nint1 >= 10) {
                            Outline.MD = (float) (Outline.MD / 2);
                            Outline.THR = (float) (Outline.THR * 1.618);
                            nint1 = 0;
                        }
                    }
                }
            }

            /** Computes the average brightness of the square area centered in (x,y) and returns
             * a measure of the brightness deviation around it.
             * @param x
             * @param y
             * @throws Exception
             */
            float fVar(int x, int y) throws Exception {
                int B = 3;
                float m = 0, v = 0;
                int k1, k2, c;
                for (k1 = -B; k1 <= B; k1++) {
                    for (k2 = -B; k2 <= B; k2++) {
                        if (isKill()) {
                            return 0;
                        }
                        // The window spans y - 3..y + 3 and x - 3..x + 3, so callers must keep (x,
                        // y) at least 3 pixels from every edge.
                        c = previewImg.pixels[(y + k1) * previewImg.width + (x + k2)];
                        m += brightness(c);
                    }
                }
                m /= (2 * B + 1) * (2 * B + 1);//mean
                for (k1 = -B; k1 < B; k1++) {
                    for (k2 = -B; k2 < B; k2++) {
                        if (isKill()) {
                            return 0;
                        }
                        c = previewImg.pixels[(y + k1) * previewImg.width + (x + k2)];
                        v += (brightness(c) - m) * (brightness(c) - m);
                    }
                }
                return sqrt(v) / 7;

            }

            // The point arrays are shared statics, so clearing them here drops the outline data
            // for every user of Outline.
            @Override
            public void close() {
                super.close();
                Outline.punts = null;
                Outline.cpunts = null;
                Outline.usat = null;
            }
        };//outlineWork

        outlineWork.start();

    }


    /**
     * Draws the gradient off screen and copies it as the applet background. An axis other than
     * Y_AXIS or X_AXIS leaves the buffer undrawn.
     */
    void setGradient(int x, int y, float w, float h, int c1, int c2, int axis) {

        PGraphics pg = createConvenientSizePGraphics(width, height);

        pg.noFill();
        pg.smooth();
        pg.beginDraw();

        if (axis == Y_AXIS) {  // Top to bottom gradient
            // The bounds are inclusive: h = 100 draws 101 lines, with inter going from 0 exactly
            // to 1.
            for (int i = y; i <= y + h; i++) {
                float inter = map(i, y, y + h, 0, 1);
                int c = lerpColor(c1, c2, inter);
                pg.stroke(c);
                pg.line(x, i, x + w, i);
            }
        } else if (axis == X_AXIS) {  // Left to right gradient
            for (int i = x; i <= x + w; i++) {
                float inter = map(i, x, x + w, 0, 1);
                int c = lerpColor(c1, c2, inter);
                pg.stroke(c);
                pg.line(i, y, i, y + h);
            }
        }
        pg.endDraw();
        // The buffer has been copied into the background, so it can be released straight after.
        background(pg);
        try {
            pg.delete();
            pg.getBitmap().recycle();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs doWork() once on its own thread. ready turns true even when doWork() returns null, so a
     * caller must still check getCanvas() for null before drawing it.
     */
    private class BackgroundWorkerThread {

        private boolean ready = false;
        private boolean kill = false;
        private PGraphics canvas = null;
        private String threadName = null;
        private Runnable runnable = null;
        private Thread thread = null;

        public BackgroundWorkerThread(String name) {
            threadName = name;
        }

        public void start() {
            runnable = new Runnable() {
                @Override
                public void run() {
                    // A worker killed before its thread got scheduled skips doWork() entirely and
                    // never becomes ready.
                    if (!kill) {
                        canvas = doWork();
                        ready = true;
                    }
                }
            };
            thread = new Thread(runnable, threadName);
            // A daemon thread does not keep the JVM alive if the applet goes away while the work
            // is still running.
            thread.setDaemon(true);
            thread.start();
        }

        public PGraphics doWork() {
            //to override
            return null;
        }

        public PGraphics getCanvas() {
            return canvas;
        }

        /**
         * This only raises a flag. doWork() implementations must poll isKill() inside their loops
         * for it to have any effect.
         */
        public synchronized void kill() {
            if (!kill) {
                kill = true;
                notifyAll();
            }
        }

        public boolean isReady() {
            return ready;
        }

        public boolean isKill() {
            return kill;
        }

        /**
         * This does not wait for the thread. A doWork() still running can finish after this and
         * assign canvas again.
         */
        public void close() {

            try {
                kill();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            runnable = null;
            thread = null;
            if (canvas != null) {
                canvas.delete();
                canvas = null;
            }
        }
    }

    enum EFFECT_STATE {
        LOADING,
        EXECUTE,
        SAVE,
        DEFAULT,
    }


}
