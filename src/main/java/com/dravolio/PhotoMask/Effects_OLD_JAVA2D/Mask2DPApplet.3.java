package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Angelina;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Fibonacci;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Marilyn;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.PogressivePixelation;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.TriangularPixels;

import java.io.File;

import oldprocessing.core.PApplet;
import oldprocessing.core.PGraphics;
import oldprocessing.core.PImage;
import oldprocessing.core.PVector;

public class Mask2DPApplet extends PApplet {

    private int xMinPic, yMinPic;

    private BaseEffect effect;

    private PImage previewImg;

    private PGraphics loadingScreen = null;

    private boolean killCrtEffect = false;

    private float r;

    private void setTriangularPx(String effectFile) {

        effect = new TriangularPixels(createConvenientSizePGraphics(previewImg.width, previewImg.height), previewImg) {

            @Override
            public void setupEffectEnv() throws Exception {
                colorMode(PApplet.RGB, 255);
            }

            @Override
            public void effectNarrative() throws Exception {
                try {
                    // Checked again after initSetup, so a kill raised during setup skips drawing
                    // and display.
                    if (!killCrtEffect) {

                        offscreen.beginDraw();
                        offscreen.background(0);

                        initSetup(killCrtEffect);

                        if (!killCrtEffect) {
                            drawTriangles(killCrtEffect);
                            offscreen.endDraw();
                            displayImage(offscreen);
                            // One frame per change; swipeUp and swipeDown call loop() to render
                            // the new triangle size once.
                            noLoop();
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void swipeUp() {
                incrementTriangleSize();
                loop();
            }

            @Override
            public void swipeDown() {
                decreaseTriangleSize();
                loop();
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                offscreen.save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }
        };
    }

    private void setFibonacci(String effectFile) {

        effect = new Fibonacci() {

            float px, py, r, degree;
            int iter;
            float goldenRatio;
            float minWeight, maxWeight, spacing;
            float currWeight;
            boolean smallChaos;
            private int squareDim;
            private PGraphics offscreen = null;
            private PImage newPreview = null;
            private PGraphics newPreviewSquare = null;
            boolean draw;

            {
                px = py = r = degree = 0.0f;

                // Start index is 0, 1 or 2, so each run begins at a slightly different angle.
                iter = (int) random(3);

                goldenRatio = (sqrt(5) + 1) / 2;

                smallChaos = false;
                minWeight = 1.2f;
                maxWeight = 3.7f;
                // setupEffectEnv raises both weights and the spacing for sketches wider than 1280
                // px.
                spacing = maxWeight + 0.4f;

                draw = true;

            }

            @Override
            public void setupEffectEnv() throws Exception {

                if (width > 1280) {
                    minWeight = 4f;
                    maxWeight = 7f;
                    spacing = maxWeight + 1.5f;
                }

                squareDim = Math.min(width, height);
                newPreview = previewImg.get();

                // A square preview takes neither branch and keeps its size.
                if (previewImg.width > previewImg.height) {
                    newPreview.scale(squareDim, 0);
                }

                if (previewImg.width < previewImg.height) {
                    newPreview.scale(0, squareDim);
                }

                try {
                    offscreen = createConvenientSizePGraphics(squareDim, squareDim);
                    newPreviewSquare = createConvenientSizePGraphics(squareDim, squareDim);
                } catch (OutOfMemoryError ex) {
                    offscreen = null;
                    ex.printStackTrace();
                }

                newPreviewSquare.beginDraw();
                newPreviewSquare.imageMode(CENTER);
                newPreviewSquare.image(newPreview, newPreviewSquare.width / 2, newPreviewSquare.height / 2);

                newPreviewSquare.endDraw();

                offscreen.background(color(242, 247, 244));
                colorMode(RGB, 255);

                draw = true;

                displayImage(offscreen);
            }

            @Override
            public void effectNarrative() throws Exception {

                if (!killCrtEffect) {

                    if (offscreen != null && draw) {
                        drawFiboInOffscreen();
                    }

                    displayImage(offscreen);

                    if (!draw) {
                        noLoop();
                    }
                }
            }

            private void drawFiboInOffscreen() {

                offscreen.beginDraw();

                for (int i = 34; i > 0; i--) {
                    // Each index turns by the golden angle: iter 1 gives 582.5°, which is 222.5°
                    // after the modulo at the call; iter 2 gives about 85°.
                    degree = iter * goldenRatio * 360;
                    // Radius grows with the square root of the index; with spacing 4.1, iter 100
                    // gives r = 41, and calcPointPos places the dot at r / 2 = 20.5 from the
                    // centre.
                    r = sqrt(iter++) * spacing;

                    calcPointPos(squareDim / 2, squareDim / 2, r, degree % 360);

                    int pix = newPreviewSquare.get((int) px, (int) py);

                    // Reversed range: brightness 255 maps to minWeight and 0 to maxWeight, so
                    // darker pixels give thicker dots.
                    currWeight = map(brightness(pix), 255, 0, minWeight, maxWeight);
                    offscreen.strokeWeight(currWeight);
                    offscreen.stroke(pix);
                    offscreen.point(px, py);

                    // Tested against the sketch width and height, not squareDim; once a dot lands
                    // within 10 px of those edges, this batch still finishes its 34 dots and
                    // effectNarrative then stops the loop.
                    if (px - 10 <= 0 || px + 10 >= width || py - 10 <= 0 || py + 10 >= height) {
                        draw = false;
                    }
                }

                offscreen.endDraw();
            }

            void calcPointPos(float x, float y, float r, float graden) {

                px = cos(radians(graden)) * (r / 2) + x;
                py = sin(radians(graden)) * (r / 2) + y;

                if (smallChaos) {
                    // Jitter runs from 0 to maxWeight and is only positive, so points shift toward
                    // larger x and y.
                    px = random(maxWeight) + x + cos(radians(graden)) * (r / 2);
                    py = random(maxWeight) + y + sin(radians(graden)) * (r / 2);
                }
            }

            private void reset() {
                boolean no = false;
                boolean yes = true;

                if (!draw) {

                    //reset params
                    px = py = r = degree = 0.0f;
                    iter = (int) random(3);

                    offscreen.beginDraw();
                    offscreen.background(color(242, 247, 244));
                    offscreen.endDraw();

                    // Flips smallChaos; the restart also picks a fresh starting index from 0 to 2.
                    smallChaos = (smallChaos == true) ? smallChaos = no : yes;
                    draw = true;
                } else {
                    // While still drawing, only smallChaos is flipped and the spiral continues
                    // from the current index.
                    smallChaos = (smallChaos == true) ? smallChaos = false : yes;
                }

                loop();
            }

            @Override
            public void mouseReleased() {
                reset();
                loop();
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                offscreen.save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void clear() {
                try {
                    newPreview.delete();
                    newPreviewSquare.delete();
                    offscreen.delete();
                    offscreen.getBitmap().recycle();
                    newPreview.getBitmap().recycle();
                    newPreviewSquare.getBitmap().recycle();
                } catch (Exception e) {
                }
            }
        };
    }

    private void setMarylin(String effectFile) {

        effect = new Marilyn() {

            float angle;
            float co, si;
            int gaps = 15;

            @Override
            public void setupEffectEnv() throws Exception {
                colorMode(PApplet.RGB, 255, 255, 255);
                smooth();

                if (max(previewImg.width, previewImg.height) > 1280) {
                    gaps = 15;
                } else {
                    gaps = 10;
                }
            }

            @Override
            public void effectNarrative() throws Exception {

                background(0);

                angle += 0.01;
                co = PApplet.cos(angle);
                si = PApplet.sin(angle);

                // A trace starts every gaps px: 10 px for images up to 1280 px on the longer side,
                // 15 px above.
                for (int i = 0; i < previewImg.width - 1; i += gaps) {
                    for (int j = 0; j < previewImg.height - 1; j += gaps) {
                        if (!killCrtEffect) {
                            try {
                                hachure(new PVector(i, j));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // The whole hatching is drawn in one frame; angle moves on only if drawing is
                // resumed.
                noLoop();
            }

            void hachure(PVector depart) throws Exception {
                PVector arrivee;
                int compteur = 0;
                float ncol;

                // Each trace makes at most 100 attempts; steps that would leave the image still
                // count, so a stuck trace ends at 100.
                while (cadree(depart) && compteur < 100) {
                    ncol = couleur(depart);
                    arrivee = PVector.add(dir(ncol, compteur), depart);
                    compteur++;
                    if (cadree(arrivee)) {
                        ligne(depart, arrivee, ncol);
                        depart = arrivee;
                    }
                }
            }

            boolean cadree(PVector v) throws Exception {
                return v.x >= 0 && v.x < previewImg.width
                        && v.y < previewImg.height && v.y >= 0;
            }

            float couleur(PVector v) throws Exception {
                // Row-major index; x 3.4, y 2.7 in a 100 px wide image gives 2 * 100 + 3.4 =
                // 203.4, rounded to 203.
                int c, u = round(floor(v.y) * previewImg.width + v.x);
                if (u >= 0 && u <= previewImg.width * previewImg.height - 1) {
                    c = previewImg.pixels[u];
                } else {
                    // The fallback's blue channel is 153; cadree keeps callers inside the image.
                    c = 0x999999;
                }
                return blue(c);
            }

            PVector dir(float cc, int n) throws Exception {

                float r = range(cc, 0, 255, 0, 1);

                PVector res = new PVector(co * 2 - si * r, si * r + co * 2);// conversion de la couleur en vecteur cartesien
                res = rotation(res, n);
                res.normalize();
                // Normalised, then scaled, so every step is 4 px whatever the colour.
                return PVector.mult(res, 4);                
            }

            PVector rotation(PVector v, int na) throws Exception {
                // Both are fixed at zero, so c is cos(0) = 1, s is sin(0) = 0, and the rotation
                // returns v unchanged for every n.
                float mx = 0f, my = 0f;// mouseX, mouseY
                float c = cos(0.0004f * mx * na);
                float s = sin(0.002f * my * na);

                return new PVector(v.x * c - v.y * s, v.x * s + v.y * c);
            }

            void ligne(PVector u, PVector v, float cc) throws Exception {
                stroke(round(cc));
                // Image coordinates are shifted by the picture origin on the sketch;
                // saveAfterEffect copies back from the same origin.
                line(u.x + xMinPic, u.y + yMinPic, v.x + xMinPic, v.y + yMinPic);
            }

            float range(float x, float a, float b, float aa, float bb) throws Exception {
                // Linear remap; a equal to b would divide by zero.
                return (x - a) * (bb - aa) / (b - a) + aa;
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

        };
    }

    public void setProgressivePixelation(String effectFile) {
        effect = new PogressivePixelation() {

            // Built when the effect object is created, so previewImg must already be set.
            PGraphics offscreen = createConvenientSizePGraphics(previewImg.width, previewImg.height);

            @Override
            public void setupEffectEnv() throws Exception {
                colorMode(PApplet.HSB, 360, 100, 100);
                noStroke();
                offscreen.beginDraw();
                offscreen.colorMode(PApplet.HSB, 360, 100, 100);
                offscreen.noStroke();
                offscreen.endDraw();

                displayImage(previewImg);
                drawMosaicCat();
            }

            @Override
            public void effectNarrative() throws Exception {
                // Each frame widens the revealed strip by trasSpeed, copying the mosaic over the
                // plain preview from the left until the strip reaches the image width.
                if (transWidth >= previewImg.width) {
                    noLoop();
                } else {
                    transWidth += trasSpeed;
                }

                displayImage(previewImg);
                copy(offscreen, 0, 0, transWidth, previewImg.height, xMinPic, yMinPic, transWidth, previewImg.height);
            }

            public void drawMosaicCat() {
                offscreen.beginDraw();
                offscreen.smooth();
                offscreen.image(previewImg, 0, 0);
                offscreen.loadPixels();

                int j, i, c;

                for (j = 0; j < offscreen.height; j += mosaicSize) {

                    for (i = 0; i < offscreen.width; i += mosaicSize) {

                        // Abandons the mosaic part way and shows the loading screen; endDraw is
                        // not reached on this path.
                        if (killCrtEffect) {
                            displayImage(loadingScreen);
                            return;
                        }

                        // Each tile takes the colour of its top-left pixel.
                        c = offscreen.pixels[offscreen.width * j + i];

                        offscreen.fill(0, 0, 0);
                        offscreen.rect(i, j, mosaicSize, mosaicSize);
                        offscreen.fill(190, 100, 75);
                        // Diameter follows HSB brightness (0–100): with mosaicSize 10 a
                        // full-brightness pixel gives a 10 px circle filling its tile, and black
                        // gives none.
                        offscreen.ellipse(mosaicSize / 2 + i, mosaicSize / 2 + j, 
                                brightness(c) / (100 / mosaicSize), brightness(c) / (100 / mosaicSize));
                    }
                }

                offscreen.endDraw();
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void clear() {
                super.clear();
                try {
                    offscreen.delete();
                    offscreen.getBitmap().recycle();
                } catch (Exception e) {
                }
            }
        };
    }

    private void setAngelina(String effectFile) {
        effect = new Angelina() {

            PImage bwImage = null;

            // Captured once; alterBwImg and drawAngelina assume bwImage and previewImg share these
            // dimensions.
            int W = previewImg.width;
            int H = previewImg.height;

            public float lastTempo = -1;

            @Override
            public void setupEffectEnv() throws Exception {
                colorMode(RGB, 255);
                noStroke();

                bwImage = previewImg.get();
                bwImage.filter(PImage.GRAY);
                bwImage.loadPixels();

                displayImage(bwImage);
                alterBwImg();
            }

            private void alterBwImg() {
                int x, y;

                float rouge, vert, bleu;

                int col = 0;

                for (x = 0; x < W; x++) {
                    for (y = 0; y < H; y++) {

                        if (killCrtEffect) {
                            return;
                        }

                        col = bwImage.pixels[W * y + x];
                        rouge = red(col);
                        vert = green(col);
                        bleu = blue(col);

                        // On a gray image red, green and blue are equal. Alpha becomes the gray
                        // value times the alpha, so any pixel with gray and alpha of at least 1
                        // gets 255 and only pure black gets 0. Row 0 and column 0 make x*y zero,
                        // so their colour channels become 0.
                        bwImage.pixels[W * y + x] = color(constrain(sq(rouge * vert * y * x), 0, 255),
                                constrain(sqrt(rouge * vert * x * y), 0, 255),
                                constrain(sqrt(bleu * vert * x * y), 0, 255),
                                constrain(sqrt(bleu * rouge) * alpha(col), 0, 255)
                        );
                    }
                }

                bwImage.updatePixels();
            }

            @Override
            public void effectNarrative() throws Exception {

                if (mouseX == 0 && mouseY == 0) {
                    // Integer arithmetic, evaluated as ((width / 2) * height) / 10; for 1080×1920
                    // that is 103680, sqrt ≈ 322, tempo ≈ 0.032.
                    tempo = sqrt(width / 2 * height / 10) / 10000f;
                } else {
                    // If only one of mouseX and mouseY is 0, tempo is 0.
                    tempo = sqrt(mouseX * mouseY) / 10000f;
                }

                // The image is recomputed only when tempo changes, so a still pointer leaves the
                // last result on screen.
                if (tempo != lastTempo) {
                    drawAngelina();
                    lastTempo = tempo;
                }
            }

            public void drawAngelina() {

                int x, y;

                int src, but;

                bwImage.loadPixels();

                // Starts and stops one pixel inside the edges because each pixel reads its four
                // direct neighbours.
                for (x = 1; x < W - 1; x++) {

                    for (y = 1; y < H - 1; y++) {

                        if (killCrtEffect) {
                            return;
                        }

                        src = bwImage.pixels[W * y + x];

                        // Works on the packed ARGB ints as plain numbers, not per channel. tempo
                        // is in every term and in the divisor, so it cancels: but is (20.07 ×
                        // centre + the four neighbours) / 21.399991. Left and upper neighbours
                        // were already rewritten earlier in this pass. When tempo is 0 the
                        // quotient is NaN and the int cast gives 0.
                        but = (int) (
                                (bwImage.pixels[W * y + x] * (20.07 * tempo)
                                + bwImage.pixels[W * y + x - 1] * tempo
                                + bwImage.pixels[W * y + x + 1] * tempo
                                + bwImage.pixels[(y - 1) * W + x] * tempo
                                + bwImage.pixels[(y + 1) * W + x] * tempo)
                                / (21.399991 * tempo)
                                );

                        // Blends channel by channel, 40% the current pixel and 60% the
                        // neighbourhood value.
                        bwImage.pixels[W * y + x] = couleur(src, but);

                        // Then mixes with the untouched preview, tempo weighting the effect and 1
                        // − tempo the original, again on packed ints.
                        bwImage.pixels[W * y + x] = (int) (bwImage.pixels[W * y + x] 
                                * tempo + previewImg.pixels[W * y + x] * (1 - tempo));
                    }
                }

                bwImage.updatePixels();

                displayImage(bwImage);
            }

            int couleur(int s, int b) {
                return (color(red(s) * 0.4f + red(b) * 0.6f,
                        green(s) * 0.4f + green(b) * 0.6f,
                        blue(s) * 0.4f + blue(b) * 0.6f,
                        alpha(s) * 0.4f + alpha(b) * 0.6f));
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                System.out.println("***** " + path);
                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void clear() {
                super.clear();
                try {
                    bwImage.delete();
                    bwImage.getBitmap().recycle();
                } catch (Exception e) {
                }
            }
        };
    }

}
