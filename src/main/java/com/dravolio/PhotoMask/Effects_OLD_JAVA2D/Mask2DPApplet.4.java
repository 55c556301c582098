package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Deformation;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Dots;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Outline;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Tint;

import java.io.File;

import oldprocessing.core.PApplet;
import oldprocessing.core.PGraphics;
import oldprocessing.core.PImage;

public class Mask2DPApplet extends PApplet {
    private BaseEffect effect;
    private PImage previewImg;

    // borders of picture
    private int xMaxPic, xMinPic, yMaxPic, yMinPic;

    /**
     * Shown by the outline effect until its worker is ready.
     */
    private PGraphics loadingScreen = null;

    enum EFFECT_STATE {
        LOADING, EXECUTE, SAVE, DEFAULT
    }

    private EFFECT_STATE effectStatus = EFFECT_STATE.DEFAULT;
    // set to interrupt the current effect
    private boolean killCrtEffect = false;

    // =============================================================================================================
    // background worker threads
    //

    BackgroundWorkerThread deformationWork = null;

    BackgroundWorkerThread outlineWork = null;

    // =============================================================================================================
    // effect: deformation
    //
    private void setDeformation(String path) {
        effect = new Deformation() {

            // The grey weights sum to 1.0, so greyscale stays within 0..255 for colorMode(RGB,
            // 255).
            float mouseYFactor = 0.195f, gCt1 = 0.222f, gCt2 = 0.707f, gCt3 = 0.071f;

            @Override
            public void setupEffectEnv() throws Exception {
                smooth();
                colorMode(RGB, 255);
            }

            @Override
            public void effectNarrative() throws Exception {

                // Drawing waits for the worker's canvas. Until it is ready, the previous frame
                // stays on screen.
                if (!killCrtEffect && deformationWork.ready) {
                    displayImage(deformationWork.getCanvas());
                }
            }

            public void computeDeformation() {
                background(255);

                for (int gridX = 0; gridX < previewImg.width; gridX++) {
                    for (int gridY = 0; gridY < previewImg.height; gridY++) {
                        if (killCrtEffect) {
                            return;
                        }
                        int c1 = previewImg.pixels[gridY * previewImg.width + gridX];
                        int greyscale1 = round(red(c1) * gCt1 + green(c1) * gCt2 + blue(c1) * gCt3);

                        // Darker pixels get thicker strokes: black gives 0.195*5+0.1 = 1.075 px
                        // and white gives 0.195*0.2+0.1 = 0.139 px.
                        float w5 = map(greyscale1, 0, 255, 5, 0.2f);
                        strokeWeight((mouseYFactor * w5) + 0.1f);

                        // The neighbour column is clamped to width-3, so the rightmost columns all
                        // sample that column rather than reading past the row.
                        int c2 = previewImg.get(min(gridX + 1, previewImg.width - 3), gridY);
                        stroke(c2);

                        int greyscale2 = (int) (red(c2) * gCt1 + green(c2) * gCt2 + blue(c2) * gCt3);

                        // Darkness becomes a diagonal offset of up to 50 px. A black pixel's
                        // segment starts 50 px left of and below its grid position, and a white
                        // pixel's starts on it.
                        float d1 = map(greyscale1, 0, 255, 50, 0);
                        float d2 = map(greyscale2, 0, 255, 50, 0);
                        float x1 = xMinPic + gridX - d1;
                        float y1 = yMinPic + gridY + d1;
                        float x2 = xMinPic + gridX + 1 - d2;
                        float y2 = yMinPic + gridY + d2;
                        line(x1, y1, x2, y2);
                    }
                }

            }


            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                // Without the worker canvas, the screen is grabbed instead, widened 80 px left and
                // up when there is room, keeping the right and bottom edges. With xMinPic=100 and
                // width 500, the grab covers x=20, w=580 and still ends at 600.
                if (deformationWork.ready) {
                    deformationWork.getCanvas().save(path);
                } else {
                    // check if there is a frame
                    int x = xMinPic;
                    int w = previewImg.width;
                    int y = yMinPic;
                    int h = previewImg.height;
                    int step = 80;
                    if (x - step >= 0) {
                        x -= step;
                        w += step;
                    }
                    if (y - step >= 0) {
                        y -= step;
                        h += step;
                    }

                    PImage result = get(x, y, w, h);
                    result.save(path);
                }


                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));


            }
        };

    }


    // =============================================================================================================
    // effect: tint
    //
    private void setTint(String path) {
        effect = new Tint() {

            float mouseXFactor = 1, mouseYFactor = 1;

            @Override
            public void setupEffectEnv() throws Exception {
                smooth();
                noStroke();
                // Colour channels run 0..360, so red(), green() and blue() below also return
                // 0..360 and greyscale fits the fill range unchanged.
                colorMode(RGB, 360);
                displayImage(previewImg);
            }

            @Override
            public void effectNarrative() throws Exception {
                try {
                    if (!killCrtEffect)
                        computeTint();

                } catch (Exception e) {

                }
            }

            private void computeTint() throws Exception {

                // Fresh random factors are drawn on every pass, so each redraw gives a different
                // blue and green balance.
                recompose();

                for (int gridY = 0; gridY < previewImg.height; gridY++) {
                    // beginDraw and endDraw are paired only on every fifteenth row. The abort path
                    // ends drawing only when it began on the same row.
                    if (gridY % 15 == 0)
                        g.beginDraw();
                    for (int gridX = 0; gridX < previewImg.width; gridX++) {
                        if (killCrtEffect) {
                            if (gridY % 15 == 0)
                                g.endDraw();
                            return;
                        }
                        int c1 = previewImg.pixels[gridY * previewImg.width + gridX];
                        int greyscale = round(red(c1) * 0.222f + green(c1) * 0.707f + blue(c1) * 0.071f);

                        g.fill(greyscale, greyscale * mouseXFactor, 360 * mouseYFactor);
                        // Rounded 3.5 px squares on a 1 px grid overlap their neighbours, so no
                        // background shows between pixels.
                        g.rect(xMinPic + gridX, yMinPic + gridY, 3.5f, 3.5f, 7);

                    }
                    if (gridY % 15 == 0) {
                        g.endDraw();
                        // Saving happens mid-pass after a batch of rows. saveAfterEffect resets
                        // the state to EXECUTE, so one request saves once.
                        if (effectStatus == EFFECT_STATE.SAVE)
                            saveAfterEffect();
                    }
                }
                if (!killCrtEffect)
                    noLoop(); //once is enough
            }


            private void recompose() {
                // The lower bound 0.005 keeps both factors above zero.
                mouseXFactor = random(0.005f, 1);
                mouseYFactor = random(0.005f, 1);
            }

            @Override
            public void swipeUp() {
                noLoop();
                recompose();
                loop();
            }

            @Override
            public void swipeDown() {
                noLoop();
                recompose();
                loop();
            }

            @Override
            public void swipeLeft() {
                noLoop();
                recompose();
                loop();
            }

            @Override
            public void swipeRight() {
                noLoop();
                recompose();
                loop();
            }


            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                get(xMinPic, yMinPic, previewImg.width, previewImg.height)
                        .save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));


                // Returning to EXECUTE stops computeTint from saving again on the next batch.
                effectStatus = EFFECT_STATE.EXECUTE;
            }
        };

    }

    // =============================================================================================================
    // effect: outline
    //
    private void setOutline(String path) {
        effect = new Outline() {
            public int[] NmP = new int[6]; //max 6
            public float[] NdmP = new float[6];
            public int[] usatCopy = new int[NP];
            public int inici = 0, fase = 0;

            @Override
            public void setupEffectEnv() throws Exception {
                smooth();
                colorMode(RGB, 255);
                displayImage(loadingScreen);
            }


            public void cloneUsat() {
                System.arraycopy(usat, 0, this.usatCopy, 0, usat.length);
            }

            @Override
            public void effectNarrative() throws Exception {

                if (!killCrtEffect) {
                    if (outlineWork.isReady())
                        computeOutline();
                }
            }

            private void computeOutline() {
                // The first frame draws the picture under a translucent random tint (alpha 153 of
                // 255) and copies usat, so the walk marks only usatCopy and leaves usat untouched.
                if (fase == 0) {
                    displayImage(previewImg);
                    fill(random(50, 255), random(50, 255), random(50, 255), 153);
                    rect(xMinPic, yMinPic, previewImg.width, previewImg.height);
                    cloneUsat();
                    fase = 1;

                } else {
                    // Each frame adds one segment from the current point to the sixth-nearest
                    // unused one. The walk starts at point 0 and stops with noLoop when no
                    // successor is found.
                    if (inici != -1) {
                        stroke(255);
                        usatCopy[inici] = 1;
                        int seguent = NessimMesProper(inici);
                        if (seguent != -1) {
                            stroke(1);
                            strokeWeight(strokeWeight);
                            line(xMinPic + punts[inici][0], yMinPic + punts[inici][1], xMinPic + punts[seguent][0], yMinPic + punts[seguent][1]);
                        }
                        inici = seguent;
                    } else {
                        noLoop();
                    }
                }
            }

            // keeps the six nearest unused points sorted by distance and returns the last slot
            int NessimMesProper(int i) {
                int j;

                for (j = 0; j < 6; j++) {
                    NmP[j] = -1;
                    // Starting every slot at the image diagonal lets any point inside the picture
                    // displace it. A point at exactly that distance or farther is never inserted.
                    NdmP[j] = dist(0, 0, previewImg.width, previewImg.height);
                }

                for (j = 0; j < NP; j++) {
                    if (usatCopy[j] == 0) {
                        float jmP = dist(punts[i][0], punts[i][1], punts[j][0], punts[j][1]);
                        int k;

                        // Scans from the far end while the slot is strictly farther than jmP, so k
                        // ends at the insertion index and ties keep the earlier point ahead.
                        for (k = 6; k > 0; k--) {
                            if (NdmP[k - 1] > jmP) {
                            } else {
                                break;
                            }
                        }

                        if (k < 6) {
                            // Shifts slots k..4 down to k+1..5, dropping the old sixth entry, so
                            // NmP and NdmP stay sorted nearest first.
                            for (int l = 0; l < 6 - k - 1; l++) {
                                NmP[5 - l] = NmP[5 - (l + 1)];
                                NdmP[5 - l] = NdmP[5 - (l + 1)];
                            }
                            NmP[k] = j;
                            NdmP[k] = jmP;
                        }
                    }
                }

                return (NmP[5]);
            }

            @Override
            public void clear() {
                // After this, computeOutline and NessimMesProper would dereference null, so the
                // effect must not run again.
                NmP = null;
                NdmP = null;
                usatCopy = null;
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                PImage result = get(xMinPic, yMinPic, previewImg.width, previewImg.height);
                result.save(path);

                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }


        };
    }
// =============================================================================================================
// effect: dots
//


    public void setDots(String path) {
        effect = new Dots() {

            private boolean firstFrame = true;

            private int minDot = 2;
            private int maxDot = 20;

            @Override
            public void setupEffectEnv() throws Exception {
                smooth();
                noStroke();
                // Wide images get larger dots so the coarsest grid is not too fine relative to the
                // picture.
                if(previewImg.width> 1280)
                    maxDot = 35;

            }

            @Override
            public void effectNarrative() throws Exception {

                if (!killCrtEffect) {
                    // The first frame uses fixed coarse and fine grids. Later frames follow the
                    // pointer, and each is drawn once until the next mouse release.
                    if (firstFrame) {
                        displayInit();
                        firstFrame = false;
                    } else {
                        display();
                    }
                    noLoop(); //once is enough
                }
            }

            @Override
            public void mouseReleased() {
                loop();
            }


            void display() throws Exception {


                if (isMouseOverPic()) {
                    background(0);
                    smooth();

                    // =======================================================
                    // x-wise
                    //
                    int mx = mouseX;
                    int my = mouseY;

                    // Pointer x inside the picture picks the grid step from minDot to maxDot. With
                    // bounds 0..1000 and the pointer at 500, the step is (int) 11. Outside the
                    // picture nothing is drawn.
                    int stepsX = (int) map(mx, xMinPic, xMaxPic, minDot, maxDot);
                    for (int x = 0; x < previewImg.width; x += stepsX) {
                        if (killCrtEffect)
                            return;

                        for (int y = 0; y < previewImg.height; y += stepsX) {
                            int c = previewImg.get(x, y);
                            float helligkeit = (brightness(c));
                            // Brighter samples draw larger dots, from 1 px up to the full cell
                            // width.
                            float d = map(helligkeit, 0, 255, 1, stepsX);

                            fill(c);
                            noStroke();

                            // Integer half-step centres each dot in its cell. A step of 20 puts
                            // the first dot at 10,10 from the picture corner.
                            ellipse(xMinPic + x + stepsX / 2, yMinPic + y + stepsX / 2, d, d);
                        }
                    }

                    // =======================================================
                    // y-wise
                    //
                    int stepsY = (int) map(my, yMinPic, yMaxPic, minDot, maxDot);
                    for (int x = 0; x < previewImg.width && !killCrtEffect; x += stepsY) {
                        for (int y = 0; y < previewImg.height; y += stepsY) {
                            int c = previewImg.get(x, y);
                            float helligkeit = (brightness(c));
                            float d = map(helligkeit, 0, 255, 1, stepsY);
                            fill(c);
                            noStroke();
                            ellipse(xMinPic + x + stepsY / 2, yMinPic + y + stepsY / 2, d, d);
                        }
                    }

                }
            }


            void displayInit() throws Exception {
                background(0);
                // =======================================================
                // x-wise
                //
                int stepsX = maxDot;
                for (int x = 0; x < previewImg.width; x += stepsX) {
                    if (killCrtEffect)
                        return;
                    for (int y = 0; y < previewImg.height; y += stepsX) {
                        int c = previewImg.get(x, y);
                        float helligkeit = (brightness(c));
                        float d = map(helligkeit, 0, 255, 1, stepsX);

                        fill(c);
                        noStroke();

                        ellipse(xMinPic + x + stepsX / 2, yMinPic + y + stepsX / 2, d, d);
                    }
                }

                // =======================================================
                // y-wise
                //
                int stepsY = minDot;
                for (int x = 0; x < width && !killCrtEffect; x += stepsY) {
                    for (int y = 0; y < previewImg.height; y += stepsY) {
                        int c = previewImg.get(x, y);
                        float helligkeit = (brightness(c));
                        float d = map(helligkeit, 0, 255, 1, stepsY);
                        fill(c);
                        noStroke();
                        ellipse(xMinPic + x + stepsY / 2, yMinPic + y + stepsY / 2, d, d);
                    }
                }
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                get(xMinPic, yMinPic, previewImg.width, previewImg.height)
                        .save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));


            }


        };
    }

}
