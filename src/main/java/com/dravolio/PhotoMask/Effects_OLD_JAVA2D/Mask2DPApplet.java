/*
 * Shows one photo, scaled to fit and centred on the Processing canvas, and runs one interactive
 * effect at a time over it, saving the picture area next to the source file. The host sets the
 * path with selectedPicture; setup then decodes the preview, computes the picture bounds, draws a
 * loading screen once and starts three background workers for the slow effects. changeEffect
 * raises killCrtEffect and moves effectStatus to LOADING. The next draw frame clears the old
 * effect and builds the new one through applyEffectTransition; later frames call its
 * setupEffectEnv once and then effectNarrative on each frame. saveModifiedPicture moves the status
 * to SAVE so the save runs on the drawing thread, and many effects call noLoop when done while
 * touches, swipes and requests call loop again.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Commons.ComputeSize;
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
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.OldPhoto;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Outline;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Pixelate;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.PogressivePixelation;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Prism;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.SliceImage;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.StarDust;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Synapses;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.TextPainting;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Tint;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.TriTonePattern;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.TriangularPixels;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.WaveGradient;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Worms;
import com.dravolio.PhotoMask.ProcessingBasicFunct.FILL;
import com.dravolio.PhotoMask.ProcessingBasicFunct.RECT;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

/**
 * Applet that previews photo effects and saves the result, one effect at a time. Each setter
 * swaps `effect` for an anonymous effect subclass that draws over the picture area whose
 * top-left corner is (xMinPic, yMinPic). Their field initializers read previewImg and the
 * picture bounds, so previewImg must be set before any setter is called.
 */
public class Mask2DPApplet extends PApplet {

    /**
     * Selects what draw does on a frame: LOADING swaps in the chosen effect, EXECUTE sets it up
     * and then runs it, and SAVE writes it once and falls back to EXECUTE. DEFAULT is the starting
     * value and has no case in the switch, so frames before the first effect draw nothing.
     */
    enum EFFECT_STATE {
        LOADING, EXECUTE, SAVE, DEFAULT
    }
    /**
     * The one running effect; draw, the touch and swipe handlers and close all reach it through
     * this field. It stays null until the first LOADING frame, and also when no setter matches the
     * chosen file name, which is why every forwarder checks for null first.
     */
    private BaseEffect effect;
    /**
     * Directory of the source picture, with its trailing separator, set by extractFilePathAndName;
     * genPathAndNameForImage puts saved pictures in it.
     */
    private String folderPath;
    /**
     * Full path that loadPreviewImage and loadScreenSizePicture decode.
     */
    private String myPicturePath;
    /**
     * Scaled to fit the canvas and with its pixels loaded; every effect reads it, many by indexing
     * pixels directly, and the background workers read it on their own threads.
     */
    private PImage previewImg;           //display area picture.
    /**
     * Rotation of the loading-screen circles. loadingScreenPopulate draws with the current value
     * and only then recomputes it as theta / circles, so the first drawing uses 0.
     */
    private float r;   //for rotation
    /**
     * Phase of the loading-screen animation, advanced by 2π / steps on each loadingScreenPopulate
     * call; createCircle also uses it for its size and alpha wave.
     */
    private float theta;

    /**
     * Picture bounds on the canvas. They turn pointer coordinates into picture coordinates,
     * place drawing, and bound what is saved.
     */
    private int xMaxPic;   //x,y positions on display if the picture.
    /**
     * xMaxPic and yMaxPic are the minimum plus the picture size, so they lie one pixel past the
     * last picture column and row; isMouseOverPic counts them as inside.
     */
    private int xMinPic;
    private int yMaxPic;
    private int yMinPic;
    /**
     * Full-canvas image drawn once in createObjects. The LOADING frame uses it as background,
     * several effects show it while preparing or when stopped, and close deletes it.
     */
    private PGraphics loadingScreen = null;//for loading screen before applying filters
    /**
     * Caps the target size passed to the sampling calculation in both decode methods.
     */
    private final int textureSize = ComputeSize.getMaxTextureSize();
    /**
     * Receives the down and up positions from surfaceTouchEvent and calls back the swipe methods
     * registered in setup; close drops it.
     */
    private GesturesJava2D gestures = new GesturesJava2D(100, 50, this);
    /**
     * Written by changeEffect, saveModifiedPicture and draw itself, and read by draw on every
     * frame.
     */
    private EFFECT_STATE effectStatus = EFFECT_STATE.DEFAULT; //indicate if we need to save modified pictures or reset.
    /**
     * Cleared on each LOADING frame, so the first EXECUTE frame after a change calls
     * setupEffectEnv and effectNarrative starts on the frame after it.
     */
    private boolean setupDone = false;
    /**
     * Set on the UI thread and polled inside the drawing thread's long loops, so a running effect
     * can stop early.
     */
    private volatile boolean killCrtEffect = false;
    /**
     * Set at the end of close; draw checks it first and does nothing afterwards.
     */
    public boolean closed = false;
    /**
     * Read by applyEffectTransition and displayInstructions rather than by their parameters, so it
     * must be set before either runs, as changeEffect does.
     */
    private String effectFile = null;   //contains the name of the effect currently selected to be executed.
    private int num = 4;     // number of circles
    int circles = 20;    // number of rings in each circle
    /**
     * Number of loadingScreenPopulate calls that take theta through one full turn.
     */
    private int steps = 120;
    /**
     * Size multiplier for the loading screen, width / 1280 with integer division and at least 1: a
     * width of 1920 gives 1 and a width of 2560 gives 2.
     */
    int factorLoading = 1;
    // =============================================================================================================
    // background worker threads
    //
    BackgroundWorkerThread deformationWork = null;
    /**
     * Workers started by workInBackgroundSlowEffects from setup. deformationWork renders the
     * Deformation picture, outlineWork picks the Outline points and blurredImage blurs the preview
     * for MaintainSpot; close stops all three.
     */
    BackgroundWorkerThread outlineWork = null;
    BackgroundWorkerThread blurredImage = null;

    /**
     * Axis codes for setGradient; Synapses passes Y_AXIS.
     */
    int Y_AXIS = 1;
    int X_AXIS = 2;

    // ======================================================================================================================
    //Gestures that can be used to control some of the effects.

    public void swipeUp() {
        // setup registers the four swipe methods with gestures by name, so the strings there must
        // match these method names. Each one forwards only when an effect is loaded.
        if (effect != null) {
            effect.swipeUp();
        }
    }

    public void swipeDown() {
        if (effect != null) {
            effect.swipeDown();
        }
    }

    public void swipeLeft() {
        if (effect != null) {
            effect.swipeLeft();
        }
    }

    public void swipeRight() {
        if (effect != null) {
            effect.swipeRight();
        }
    }

    @Override
    public void mousePressed() {
        // Processing calls this on a pointer press; several effects restart their loop from it.
        if (effect != null) {
            effect.mousePressed();
        }
    }

    @Override
    public void mouseReleased() {
        if (effect != null) {
            effect.mouseReleased();
        }
    }

    //captures large swipes to be used as gestures for the effects.
    @Override
    public boolean surfaceTouchEvent(MotionEvent event) {
        // Stores the down and up positions for swipe detection and ignores other actions. Passing
        // the event on to super keeps Processing's own pointer handling, which feeds mouseX,
        // mouseY and the press and release callbacks.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                gestures.setStartPos(new PVector(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_UP:
                gestures.setEndPos(new PVector(event.getX(), event.getY()));
                break;
            default:
                break;
        }
        return super.surfaceTouchEvent(event);
    }
    //=======================================================================================================================

    //JAVA methods for Android platform to pass application parameters to the applet.

    //sets the picture path in the sketch.
    public void selectedPicture(String fileName) {
        // Must run before setup, because createObjects decodes the picture from this path.
        extractFilePathAndName(fileName);
    }

    //  -------------------------------------------------------------------------------------------------------------------------------------------------

    private void extractFilePathAndName(String fileName) {
        // Splits off the last path segment and keeps everything before it as the folder:
        // "/pics/a.jpg" gives the name "a.jpg" at index 6 and the folder "/pics/". A path without
        // a separator leaves the name null and lastIndexOf then throws; a name found at index 0
        // leaves folderPath unchanged.
        myPicturePath = fileName;
        String myPictureName = null;
        String[] splits = fileName.split("/");
        if (splits.length >= 2) {
            myPictureName = splits[splits.length - 1];
        }
        assert myPictureName != null;
        int index = fileName.lastIndexOf(myPictureName);
        if (index > 0) {
            folderPath = fileName.substring(0, index);
        }
    }
    //  ----------------------------------------------------------------------------------------------------------------------------------------

    private void createObjects() throws Exception {
        // The order matters here. The loading screen needs only the canvas size, but
        // calcPicPositionOnCanvas needs previewImg, so loadPreviewImage must come before it.
        effect = null;
        factorLoading = Math.max(width / 1280, 1);   //upgrade loading by a factor depending on screen size.

        // Null if the offscreen buffer cannot be created; createConvenientSizePGraphics has then
        // already closed the applet, loadingScreenPopulate throws, and setup catches the
        // exception.
        loadingScreen = createConvenientSizePGraphics(width, height);

        loadingScreenPopulate(loadingScreen);   //draw background for loading phase.
        loadPreviewImage();
        calcPicPositionOnCanvas();
    }

    /**
     * Centres the preview on the canvas: a 1080×1920 canvas with a 1080×810 preview gives x from 0
     * to 1080 and y from 555 to 1365.
     */
    private void calcPicPositionOnCanvas() {
        xMinPic = (width - previewImg.width) / 2;
        xMaxPic = xMinPic + previewImg.width;
        yMinPic = (height - previewImg.height) / 2;
        yMaxPic = yMinPic + previewImg.height;
    }

    /**
     * setup set imageMode(CENTER), so drawing at the canvas centre lands exactly on the bounds
     * from calcPicPositionOnCanvas. The black background wipes whatever earlier frames left around
     * the picture; a null image leaves the canvas untouched.
     */
    private void displayImage(PImage img) {
        if (img != null) {
            background(0);       //background color for area behind pictures.
            image(img, width / 2, height / 2);
        }
    }

    /**
     * Decodes the picture near screen size. A bounds-only pass reads the dimensions and a sample
     * size is computed for the screen size capped at textureSize. Only a sample size above 1 leads
     * to a subsampled file decode; otherwise the full file is read through the content resolver.
     */
    private PImage loadScreenSizePicture() throws Exception {
        //load the selected picture to the size of the screen.
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(myPicturePath, bfo);
        // Uses the screen size rather than the sketch size, with each side capped at textureSize.
        int W = screenWidth < textureSize ? screenWidth : textureSize;
        int H = screenHeight < textureSize ? screenHeight : textureSize;
        bfo.inSampleSize = ComputeSize.calculateInSampleSizeForBitmapHighQuality(bfo, W, H);
        Bitmap pic;
        if (bfo.inSampleSize > 1) {
            bfo.inJustDecodeBounds = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bfo.inPurgeable = true;      //does not cause a deep copy of the bitmap
            }
            pic = BitmapFactory.decodeFile(myPicturePath, bfo);
        } else {
            Uri uri = Uri.fromFile(new File(myPicturePath));
            InputStream imageStream = getActivity().getContentResolver().openInputStream(uri);
            pic = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
        }
        PImage tmpImg = new PImage(pic);
        pic.recycle();

        return tmpImg;
    }

    /**
     * Uses the same two-pass decode as loadScreenSizePicture but aims at the sketch size, then
     * applies scaleToFitFragment so the preview fits the canvas exactly on one side.
     */
    private void loadPreviewImage() throws Exception {
        //load the selected picture to the size of the screen.
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(myPicturePath, bfo);
        // The target is the sketch size with each side capped at textureSize. The result only
        // decides whether subsampling is used; the exact fit comes from scaleToFitFragment.
        bfo.inSampleSize = ComputeSize.calculateInSampleSizeForBitmapHighQuality(bfo, width < textureSize ? width : textureSize, height < textureSize ? height : textureSize);
        Bitmap pic;
        if (bfo.inSampleSize > 1) {
            bfo.inJustDecodeBounds = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bfo.inPurgeable = true;      //does not cause a deep copy of the bitmap
            }
            pic = BitmapFactory.decodeFile(myPicturePath, bfo);
        } else {
            // No subsampling is needed, so the file is decoded at full size with default options.
            pic = android.graphics.BitmapFactory.decodeFile(myPicturePath, null);
        }
        previewImg = new PImage(scaleToFitFragment(pic));
        // Fills previewImg.pixels. Effects and workers index that array directly, so it must be
        // loaded before any of them run.
        previewImg.loadPixels();
    }

    /**
     * Returns a copy scaled uniformly so the whole bitmap fits the canvas and touches it on at
     * least one side; small bitmaps are scaled up. With a 1080×1920 canvas and a 4000×3000 bitmap,
     * the portrait branch gives scale 1080/4000 = 0.27; the height of 810 fits, so the result is
     * 1080×810.
     */
    private Bitmap scaleToFitFragment(Bitmap bitmap) {
        int nw = bitmap.getWidth();
        int nh = bitmap.getHeight();
        int vw = width;
        int vh = height;
        float scale;
        // On a landscape canvas the height is fitted first, falling back to the width if the
        // scaled width overflows; the portrait branch is the mirror case.
        if (vw >= vh) {
            scale = (float) vh / nh;
            if ((nw * scale) > vw) {
                scale = (float) vw / nw;
            }
        } else {
            scale = (float) vw / nw;
            if ((nh * scale) > vh) {
                scale = (float) vh / nh;
            }
        }
        Matrix matrix = new android.graphics.Matrix();
        matrix.postScale(scale, scale);
        // The final true asks for filtered scaling.
        return android.graphics.Bitmap.createBitmap(bitmap, 0, 0, nw, nh, matrix, true);

    }

    /**
     * The bounds are inclusive on both sides, so the column at xMaxPic, one past the picture, also
     * counts as over the picture.
     */
    private boolean isMouseOverPic() {
        return ((xMinPic <= mouseX && mouseX <= xMaxPic) && (yMinPic <= mouseY && mouseY <= yMaxPic));
    }

    //======================================================================================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String sketchRenderer() {
        // createConvenientSizePGraphics passes the same renderer name for offscreen buffers.
        return "processing.core.PGraphicsAndroid2D";
    }

    /**
     * Only requests the save; draw performs it on the next frame. loop() is needed because most
     * effects stop the loop once they have drawn. Returns false and changes nothing when no effect
     * is loaded.
     */
    public boolean saveModifiedPicture() throws Exception {
        boolean saveRequested = false;
        if (effect != null) {
            effectStatus = EFFECT_STATE.SAVE;
            loop();   //signal the thread that it needs to save the effect generated.
            saveRequested = true;

        }
        return saveRequested;
    }

    /**
     * Creates an offscreen buffer with the canvas renderer. On an Exception it closes the applet,
     * asks the activity to rebuild itself and returns null. An OutOfMemoryError is an Error, not
     * an Exception, so it passes through to the caller; Fibonacci's setup catches that case
     * itself.
     */
    private PGraphics createConvenientSizePGraphics(int width, int height) {
        PGraphics offscreen = null;
        try {
            offscreen = createGraphics(width, height, "processing.core.PGraphicsAndroid2D");
        } catch (Exception ex) {
            ex.printStackTrace();
            close();
            try {
                getActivity().recreate();  //recreate activity
            } catch (Exception exc) {
            }
        }
        return offscreen;
    }

    @Override
    public void setup() {
        // Runs once when the sketch starts. createObjects must precede displayImage and the
        // workers because both read previewImg, and any failure closes the applet. noLoop sits
        // outside the try, so no frames run until changeEffect or a save calls loop.
        try {
            background(0);
            imageMode(CENTER);    //draw effect with the center of the picture as the anchor point.
            noStroke();      //no outlines around objects drawn.
            smooth();

            frameRate(60);  //display 60 frames per second.

            createObjects();

            //register gestures and the respective methods to call.
            //if method takes argument must be a string "[method name]".
            gestures.setSwipeUp("swipeUp");
            gestures.setSwipeDown("swipeDown");
            gestures.setSwipeLeft("swipeLeft");
            gestures.setSwipeRight("swipeRight");

            displayImage(previewImg);
            workInBackgroundSlowEffects();//start threads that work in the background to aid in the execution of slow effects.
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
        noLoop();  //no loop while effect not selected.
    }

    @Override
    public void draw() {
        // Once closed, any frames that still arrive do nothing.
        if (!closed) {
            boolean saving = false;
            try {
                switch (effectStatus) {
                    case LOADING:    //display something while an effect is in the loading phase.

                        //Display an image during the loading phase for many of the slow loading effects.
                        background(loadingScreen);
                        // The old effect is cleared and the new one built on the drawing thread,
                        // after the loading screen has been drawn. That screen stays up while the
                        // next frame runs setupEffectEnv, which is slow for several effects.
                        applyEffectTransition();
                        setupDone = false;
                        // The kill flag is lowered only after the old effect is gone, so its long
                        // loops, which poll the flag, have already returned on this thread. Field
                        // initializers of the new effect run while the flag is still raised.
                        killCrtEffect = false;
                        effectStatus = EFFECT_STATE.EXECUTE;
                        break;
                    case EXECUTE:   //execute the effect that is currently loaded.     
                        if (effect != null) {
                            // On the first EXECUTE frame after a change, stroke, smoothing, colour
                            // mode and tint are reset so that settings left by the previous
                            // effect, such as OldPhoto's tint, do not carry over. setupEffectEnv
                            // then runs alone, and effectNarrative starts on the next frame.
                            if (!setupDone) {
                                noStroke();
                                smooth();
                                colorMode(RGB, 255);
                                tint(255);   //reset tint level.
                                effect.setupEffectEnv();
                                setupDone = true;
                            } else {
                                effect.effectNarrative();
                            }
                        }
                        break;
                    case SAVE:     //save modified photo. 
                        // The status goes back to EXECUTE before saving, so a failed save is not
                        // retried on every frame; the user is told of the failure.
                        effectStatus = EFFECT_STATE.EXECUTE;
                        saving = true;
                        effect.saveAfterEffect();
                        break;
                }
            } catch (Exception e) {
                // The screen showed "Saving the picture..." when the save was asked for, so a save
                // that fails is told too.
                if (saving)
                    CONSTANTS.tellSaveFailed(getActivity());
            }
            // A draw-once effect (Dots, Marilyn, WaveGradient) may call noLoop() after
            // changeEffect's loop(); the switch must still get its frame.
            if (effectStatus == EFFECT_STATE.LOADING)
                loop();
        }
    }

    //================================================================================================
    public void changeEffect(String effectFileCrt) {
        // Raises the kill flag so any loop of the running effect that polls it returns; the swap
        // itself happens in the next draw frame, when LOADING is seen. loop() restarts frames that
        // a finished effect had stopped.
        killCrtEffect = true;    
        effectStatus = EFFECT_STATE.LOADING;
        effectFile = effectFileCrt;

        loop();    //allow for other methods that can be externally called to be executed. 
        // Reads the effectFile field set just above.
        displayInstructions(effectFile);
    }
    
    /**
     * Clears and drops the old effect, ignoring failures, then tests the chosen name against every
     * effect in turn. The tests are independent, so when several match, the last matching setter
     * wins; when none matches, effect stays null and EXECUTE frames draw nothing.
     */
    private void applyEffectTransition() {
        try {
            if (effect != null) {
                effect.clear();     //releases memory.
                effect = null;
            }
        } catch (Exception exc) {
        }

        // In this group the effect's own name must contain the chosen name, so a chosen name that
        // is any part of it matches.
        if (ColourStripes.effectIconFileName.contains(effectFile)) {
            setColourStripes(effectFile);
        }

        if (Etching.effectIconFileName.contains(effectFile)) {
            setEtching(effectFile);
        }

        if (ImageTiles.effectIconFileName.contains(effectFile)) {
            setImageTiles(effectFile);
        }

        // Reversed test: here the chosen name must contain MaintainSpot's name.
        if (effectFile.contains(MaintainSpot.effectIconFileName)) {
            setMaintainSpot(effectFile);
        }

        if (Pixelate.effectIconFileName.contains(effectFile)) {
            setPixelate(effectFile);
        }

        if (SliceImage.effectIconFileName.contains(effectFile)) {
            setSliced(effectFile);
        }

        if (TextPainting.effectIconFileName.contains(effectFile)) {
            setText(effectFile);
        }

        if (ImageTangramDivider.effectIconFileName.contains(effectFile)) {
            setTangram(effectFile);
        }

        if (TriangularPixels.effectIconFileName.contains(effectFile)) {
            setTriangularPx(effectFile);
        }

        if (Fibonacci.effectIconFileName.contains(effectFile)) {
            setFibonacci(effectFile);
        }

        if (Marilyn.effectIconFileName.contains(effectFile)) {
            setMarylin(effectFile);
        }

        if (PogressivePixelation.effectIconFileName.contains(effectFile)) {
            setProgressivePixelation(effectFile);
        }

        if (Angelina.effectIconFileName.contains(effectFile)) {
            setAngelina(effectFile);
        }

        if (Deformation.effectIconFileName.contains(effectFile)) {
            setDeformation(effectFile);
        }

        if (Tint.effectIconFileName.contains(effectFile)) {
            setTint(effectFile);
        }

        if (Outline.effectIconFileName.contains(effectFile)) {
            setOutline(effectFile);
        }

        // From here on the chosen name must equal the effect's name exactly.
        if (Dots.effectIconFileName.equals(effectFile)) {
            setDots(effectFile);
        }

        if (Worms.effectIconFileName.equals(effectFile)) {
            setWorms(effectFile);
        }

        if (GrowCircles.effectIconFileName.equals(effectFile)) {
            setGrowCircles(effectFile);
        }

        if (DottedMask.effectIconFileName.equals(effectFile)) {
            setDottedMask(effectFile);
        }

        if (Synapses.effectIconFileName.equals(effectFile)) {
            setSynapses(effectFile);
        }

        if (WaveGradient.effectIconFileName.equals(effectFile)) {
            setWaveGradient(effectFile);
        }

        if (StarDust.effectIconFileName.equals(effectFile)) {
            setStarDust(effectFile);
        }

        if (ColorRip.effectIconFileName.equals(effectFile)) {
            setColorRip(effectFile);
        }

        if (BackgroundGradient.effectIconFileName.equals(effectFile)) {
            setBackgroundGradient(effectFile);
        }

        if (ColoredPixellation.effectIconFileName.equals(effectFile)) {
            setColoredPixellation(effectFile);
        }

        if (Prism.effectIconFileName.equals(effectFile)) {
            setPrism(effectFile);
        }

        if (OldPhoto.effectIconFileName.equals(effectFile)) {
            setOldPhoto(effectFile);
        }

        if (TriTonePattern.effectIconFileName.equals(effectFile)) {
            setTriTonePattern(effectFile);
        }
    }

    /**
     * Joins the source folder, the effect name, a timestamp and the .jpg suffix; the timestamp
     * keeps repeated saves of one effect apart as long as it changes between them.
     */
    private String genPathAndNameForImage(String name) {
        return folderPath + name + CONSTANTS.timeStamp() + ".jpg";
    }

    //===========================================================================================
    private void setColourStripes(String effectFile) {
        // Splits the picture into vertical bars barWidth wide; touching a bar paints it once in a
        // translucent colour whose hue follows its position. setupEffectEnv sets the hue range to
        // the picture width, so a bar's pixel offset is directly its hue.
        effect = new ColourStripes(previewImg.width) {
            @Override
            public void setupEffectEnv() throws Exception {
                displayImage(previewImg);
                noStroke();
                colorMode(HSB, previewImg.width, 100, previewImg.width);
            }

            @Override
            public void effectNarrative() throws Exception {
                if (isMouseOverPic() && mousePressed) {
                    // Finds the bar under the pointer: with width 1000, barWidth 100 and the
                    // pointer 350 px into the picture, it gives bar 3, offset 300, and a hue
                    // 300/1000 of the way round the circle.
                    int indexBar = (mouseX - xMinPic) / barWidth;
                    // lastBar stops the same bar from being painted again on every frame while the
                    // finger stays on it.
                    if (indexBar != lastBar) {
                        int range = indexBar * barWidth;
                        int barX = xMinPic + range;
                        int addPadding = 0;

                        // The last bar is widened to reach xMaxPic when the width is not a
                        // multiple of barWidth: barX at picture offset 900, barWidth 100 and a
                        // 1050-wide picture add 51 px.
                        if (indexBar == nofBars - 1) {
                            addPadding = (xMaxPic - (barX + barWidth)) + 1;
                        }

                        // A bar index equal to nofBars, which the pointer can produce at the right
                        // edge, draws nothing and leaves lastBar unchanged.
                        if (indexBar != nofBars) {     //available space between two vertical lines   
                            if (!killCrtEffect) {
                                fill(range, 100, previewImg.width, alphaOpacity);
                                rect(barX, yMinPic, (barWidth + addPadding), previewImg.height);
                                // The same fill and bar are also recorded in sequenceToApply,
                                // alongside the on-screen drawing.
                                sequenceToApply.add(new FILL(range, 100, previewImg.width, alphaOpacity));
                                sequenceToApply.add(new RECT(indexBar));
                            }
                            lastBar = indexBar;
                        }
                    }
                }
            }

            @Override
            public void saveAfterEffect() throws Exception {
                // Saves the picture area of the canvas as shown. A false from save becomes an
                // IOException so draw reports the failed save, and a written file is announced
                // through CONSTANTS.broadcastNewPicture; the other effects follow this pattern.
                String path = genPathAndNameForImage(effect.getName());
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }
        };

    }

	/**
	 * Draws a two-tone edge map into a picture-sized offscreen buffer: pixels whose left and right
	 * neighbours differ little in brightness get the chosen colour, the rest black. Each run
	 * redraws it once and stops the loop; swipes change the threshold or the colour and restart
	 * it.
	 */
	private void setEtching(String effectFile) {
		effect = new Etching(){
			private PGraphics canvas = createConvenientSizePGraphics(previewImg.width, previewImg.height);
					
			@Override
			public void setupEffectEnv() throws Exception {
				
				// The effect colours are red, green and blue values.
				colorMode(RGB, 255);
				noStroke();
				
				// The buffer's own colour mode is HSB, but every pixel is written as a packed
				// colour made by the applet's color(), so only the applet's RGB mode affects the
				// result.
				canvas.colorMode(HSB, 255);
				canvas.smooth();
				canvas.noStroke();
				
				// Loads the buffer's pixel array so generateEtchingAlgorithm can write into it
				// directly.
				canvas.loadPixels();
				
			}

			@Override
			public void effectNarrative() throws Exception {
				
				canvas.beginDraw();
				canvas.background(0); //TODO: color bg pic by values in Effect
				canvas.endDraw();
				
				generateEtchingAlgorithm(previewImg, canvas);
				
				// The result is shown only if the pass was not stopped; a stopped pass has already
				// shown the loading screen and returned without updatePixels.
				if (!killCrtEffect){
					displayImage(canvas);
					noLoop();
				}
			}
			
			// Works from previewImg.pixels, which are already loaded. Column 0 uses column 1 as
			// its left neighbour through abs(x-1), and x stops at W-2 so x+1 stays in the row.
			// With threshold 20 and neighbour brightness 100 and 110, the difference is 10, so the
			// pixel gets the colour.
			private void generateEtchingAlgorithm(PImage image, PGraphics graphics) {

				int W = image.width;
			  	int H = image.height;
			  	// color() and brightness() follow the applet's colour mode, RGB 0–255 from
			  	// setupEffectEnv, so brightness here ranges from 0 to 255.
			  	int color = color(getCrtRed(), getCrtGreen(), getCrtBlue());
			  	
				for (int x=0; x < W-1; x++) {
					for (int y=0; y < H; y++) {
			      		int loc = x + y * W;
			      		int leftLoc = abs(x-1) + y *W;
			      		int rightLoc = x+1 + y * W;
			      		
						int leftColor = image.pixels[leftLoc];
						int rightColor = image.pixels[rightLoc];
					
						if (killCrtEffect){
					    	displayImage(loadingScreen);
					    	return;
						}
						
						float diff = abs(brightness(rightColor) - brightness(leftColor));
					  	if (diff < threshold) { // If low contrast, draw the effect color, otherwise black
					    	graphics.pixels[loc] = color;
					  	} else {
					  		graphics.pixels[loc] = color(0);
					  	}
					}
			  	}
			  	graphics.updatePixels();
			}

			@Override
			public void saveAfterEffect() throws Exception {
				
				// Saves the offscreen buffer, not the screen.
				String path = genPathAndNameForImage(effect.getName());
				if (!canvas.save(path)) throw new IOException(path);
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));				
			}

			// Frees the buffer when the effect is replaced or the applet closes; failures are
			// ignored.
			@Override
			public void clear() {
				try	{
					canvas.delete();
					if (canvas.getBitmap() != null)
						canvas.getBitmap().recycle();
						
					canvas = null;
				} catch (Exception e) {}
			}
			
			@Override
			public void swipeUp() {
				// A lower threshold means fewer low-contrast pixels and so less colour. Both
				// vertical swipes clamp to the effect's limits and restart the loop for one
				// redraw.
				threshold = max(threshold -2, thresholdMin);
				loop();
			}

			@Override
			public void swipeDown() {
				threshold = min(threshold +2, thresholdMax);
				loop();
			}
			
			@Override
			public void swipeLeft() {
				// Horizontal swipes step through the effect's colour choices and redraw.
				incrementColId();
				loop();
				
			}

			@Override
			public void swipeRight() {
				decrementColId();
				loop();
			}

		};
	}


	/**
	 * Paints blocks one at a time. While the pointer is over the picture, the grid cell under it
	 * in the offscreen copy is filled with the preview's colour at the pointer, and the copy is
	 * shown. The copy starts as the unaltered preview.
	 */
	private void setPixelate(String effectFile) {
		effect = new Pixelate(previewImg.width, previewImg.height, previewImg.width, previewImg.height){
			
			private PGraphics screenImg = createConvenientSizePGraphics(previewImg.width, previewImg.height);
			
			@Override
			public void setupEffectEnv() throws Exception {	
				
				displayImage(previewImg);
					
				colorMode(HSB, 255);
				noStroke();
				
				screenImg.colorMode(HSB, 255);
				screenImg.noStroke();
				screenImg.smooth();
				
				screenImg.beginDraw();
				// background(PImage) needs an image of the buffer's size, which holds because both
				// are picture-sized.
				screenImg.background(previewImg);
				screenImg.endDraw();

				// Moves the stored pointer to the canvas origin so the first frames do not paint
				// at the last touch of the previous effect; this only keeps them quiet when the
				// picture does not start at the origin.
				mouseX = 0;
				mouseY = 0;
			}

			@Override
			public void effectNarrative() throws Exception {
				
				if (!isMouseOverPic() || killCrtEffect){
					return;
				}
				
				// Picture coordinates of the pointer, snapped down to the block grid: with blocks
				// 20 wide, x 47 starts the block at 40.
				int mouseXPic = mouseX - xMinPic;
				int mouseYPic = mouseY - yMinPic;
				
				int posx = mouseXPic - mouseXPic % pixelScaleXPreview;
				int posy = mouseYPic - mouseYPic % pixelScaleYPreview;
				// The block takes the colour of the exact pixel under the pointer, not an average.
				int pixel = previewImg.get(mouseXPic, mouseYPic);

				screenImg.beginDraw();
				screenImg.noStroke();
				screenImg.fill(pixel);
				screenImg.rect(posx, posy, pixelScaleXPreview, pixelScaleYPreview);
				screenImg.endDraw();
				
				// This runs on every frame while the pointer rests over the picture, even without
				// a press; repainting the same block changes nothing.
				displayImage(screenImg);
			}


			@Override
			public void saveAfterEffect() throws Exception {
				String path = genPathAndNameForImage(effect.getName());
				// Saves the offscreen copy, which holds only the painted blocks over the untouched
				// preview.
				if (!screenImg.save(path)) throw new IOException(path);
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));				
			}
			
			@Override
			public void clear() {
				try	{
					screenImg.delete();
					screenImg.getBitmap().recycle();
					screenImg = null;
				} catch (Exception e) {}
			}
		};	
	}

	
	/**
	 * Draws the ImageTiles arrangement of the preview into a picture-sized offscreen buffer once
	 * per run; each press restarts the arrangement and the loop.
	 */
	private void setImageTiles(String effectFile) {
		effect = new ImageTiles(this, previewImg.width, previewImg.height){
			private PGraphics offscreen = createConvenientSizePGraphics(previewImg.width, previewImg.height);

			@Override
			public void setupEffectEnv() throws Exception {
				
				noStroke();
				// Corner mode lets drawTiles place images by their top-left corner inside the
				// buffer, while the applet keeps CENTER.
				offscreen.imageMode(CORNER);
			}

			@Override
			public void effectNarrative() throws Exception {
				if (!killCrtEffect){
					restart(offscreen);		
					drawTiles(offscreen, previewImg);
					displayImage(offscreen);
					noLoop();
				}
			}
			
			@Override
			public void mousePressed() {
				// The arrangement restarts here and again in the next effectNarrative; the loop
				// call is what triggers the redraw.
				restart(offscreen);
				loop();
			}

			@Override
			public void saveAfterEffect() throws Exception {
				String path = genPathAndNameForImage(effect.getName());
				if (!offscreen.save(path)) throw new IOException(path);
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));
				
			}

			@Override
			public void clear() {
				try	{
					// Drops every tile before the grid itself, then frees the buffer; failures are
					// ignored.
					for (int i=0; i<grid.length; i++){
						grid[i] = null;
					}
					grid = null;
					offscreen.delete();
					offscreen.getBitmap().recycle();
					offscreen = null;
				} catch (Exception e) {}
			}
			
			
		};
		
	}


	/**
	 * Shows a filtered copy of the preview with a round spot of the original around the pointer.
	 * The spot is fully original within about 44 % of spotSize and then fades linearly to the
	 * filtered picture at spotSize.
	 */
	private void setMaintainSpot(String assetFile) {
		effect = new MaintainSpot(assetFile){
		
			private PImage screenImg = createImage(previewImg.width, previewImg.height, RGB);
			// Starts as an unfiltered copy; setupEffectEnv either filters it or replaces it with
			// the worker's blurred picture.
			private PImage filteredPreviewImg = previewImg.get();
			
            private Point lastPox = new Point(0,0);
                        
            private float spotRatio = 1.8f;
            // Radius at which the spot has fully faded: a 1080×810 picture gives 810 / 1.8 = 450
            // px.
            private float spotSize = Math.min(previewImg.width, previewImg.height)/spotRatio;
                       
			
			@Override
			public void setupEffectEnv() throws Exception {
						
				colorMode(RGB, 255);
				noStroke();
									
				// The loading screen is drawn to the main graphics while the filter is prepared.
				g.beginDraw(); //Draw PGraphics context
				displayImage(loadingScreen);
				g.endDraw(); 
				
				// Filter 4 takes the blurredImage worker's result instead of filtering here. The
				// loop polls the worker every 200 ms and returns without preparing pixels if the
				// effect is stopped.
				if (crtFilter == 4){ //background filtering
					
					while((!blurredImage.ready)){
						if (killCrtEffect)
							return;
											
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {}
					}
					
					// get() takes a copy of the worker's buffer.
					filteredPreviewImg = blurredImage.canvas.get();
				}else {
					applyCrtFilter(filteredPreviewImg);
				}
				
				// Both pixel arrays must be loaded before addSpot reads them.
				filteredPreviewImg.loadPixels();
				screenImg.loadPixels();
				
			}

			@Override
			public void effectNarrative() throws Exception {
				
				if (killCrtEffect){
					return;
				}
				// Over the picture, the spot is recomputed only when the pointer has moved;
				// elsewhere it is drawn at the canvas centre on every frame.
				if (isMouseOverPic()){
	                if ((mouseX != lastPox.x) || (mouseY != lastPox.y)) { 
	                    lastPox.set(mouseX, mouseY);
	                    addSpot(mouseX, mouseY);
                }         
				} else {
					lastPox.set(mouseX, mouseY);
                    addSpot(width/2, height/2);
                }
				
			}
			
			private void addSpot(int whereX, int whereY){
				// Each call starts from a fresh copy of the filtered picture and then rewrites
				// every pixel, so each redraw costs width × height steps.
				screenImg = filteredPreviewImg.get();
				
				for (int x = 0; x < previewImg.width; x++) {
                    for (int y = 0; y < previewImg.height; y++) {
						if (killCrtEffect)
							return;
							
                       final int locRel = x + previewImg.width * y ;
                        
                       // Distance from the pixel to the pointer in picture coordinates. With
                       // spotSize 450, distances from 0 to 200 px give frac 1 (original), 325 px
                       // gives 1.8 × 125 / 450 = 0.5, and 450 px or more gives 0 (filtered).
                       float distance = dist(x, y, whereX - xMinPic, whereY - yMinPic);
                       float frac = constrain(1.8f*(spotSize-distance)/spotSize, 0, 1);
                                    
                       final int pxImg = previewImg.pixels[locRel];
                       final int pxFilter = filteredPreviewImg.pixels[locRel];
                                        
                       // Mixes the original and filtered pixel per channel by frac; the local r
                       // and g shadow the applet's rotation field and main graphics inside this
                       // loop.
                       float r = red(pxImg)*frac + (1-frac)*red(pxFilter);
                       float g = green(pxImg)*frac + (1-frac)*green(pxFilter);
                       float b = blue(pxImg)*frac + (1-frac)*blue(pxFilter);
                                        
                       screenImg.pixels[locRel] = color(r, g, b);
					}
				}
				displayImage(screenImg);
			}

			@Override
			public void saveAfterEffect() throws Exception {
				String path = genPathAndNameForImage(effect.getName());
				
				// Copies screenImg into a fresh offscreen buffer, which is saved and then deleted.
				PGraphics canvas = createConvenientSizePGraphics(screenImg.width, screenImg.height);
				canvas.colorMode(RGB, 255);
				canvas.beginDraw();
				canvas.background(screenImg);
				canvas.endDraw();
				
				if (!canvas.save(path)) throw new IOException(path);
				
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));
				
				canvas.delete();
			}		
			
			@Override
			public void clear() {
				try	{
					// Frees both images; failures are ignored.
					screenImg.delete();
					filteredPreviewImg.delete();
					
					screenImg.getBitmap().recycle();
					filteredPreviewImg.getBitmap().recycle();
					
					lastPox = null;
					screenImg = null; //TODO: stop and join threads
					filteredPreviewImg = null;
				} catch (Exception e) {}
			}
		};
	}

	/**
	 * Rebuilds the picture from vertical strips sliceSize wide, each cut at a random x of the
	 * original and drawn from left to right; a release reshuffles them.
	 */
	private void setSliced(String effectFile) {
		effect = new SliceImage(this, previewImg.width){
			
			@Override 
			public void setupEffectEnv() throws Exception{
				colorMode(RGB, 255);
				noStroke();
				fill(0);
			}
			
			@Override
			public void effectNarrative() throws Exception{
				// The black background clears the previous strips and the area around the picture.
				background(0);  //TODO: bg color in effect fields
				if (!killCrtEffect){
					for (int i = 0; i < previewImg.width; i+=sliceSize){
						// The cut start stays below width − sliceSize, so every strip lies inside
						// the original. Because imageMode is CENTER, half the crop size is added
						// to put its left edge at i.
						int x = (int)random(previewImg.width - sliceSize);
						PImage crop = previewImg.get(x, 0, sliceSize, previewImg.height); 
						image(crop, xMinPic + i + crop.width/2,yMinPic + crop.height/2);
					}
					noLoop();
				}
			}
			
			@Override
			public void mouseReleased(){
				loop();
			}
			
			@Override
			public void saveAfterEffect() throws Exception {				 
				
				String path = genPathAndNameForImage(effect.getName());				
				if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
				
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));
			}
		};
	}


	/**
	 * Covers the picture with a grid of rotated text, one string every tileSize pixels, coloured
	 * by the pixel under its origin and turned by that pixel's luminance. Swipes change the tile
	 * and font size and redraw once.
	 */
	private void setText(String effectFile) {
		effect = new TextPainting(previewImg.width, previewImg.height){
			
			@Override
			public void setupEffectEnv() throws Exception {
				colorMode(RGB, 255);
				noStroke();
				
			}

			@Override
			public void effectNarrative() throws Exception {

				drawTextDirect();
			
				if (!killCrtEffect)
					noLoop();
			}
			
			private void drawTextDirect() {
				        
				// The font is recreated on each run so a new fontSize takes effect.
				font = createFont("AdvoCut", fontSize);
				background(0);
	
				float x = 0;
				float y = 0;
	
				// Text on a grid
				while (y < previewImg.height) {
					if (killCrtEffect){
						displayImage(loadingScreen);
						return;
					}
					
					int imgX = (int) x;
					int imgY = (int) y;
					
					// Reads the pixel at the text origin; x and y stay inside the picture because
					// x wraps before the width and y stops at the height.
					int c = previewImg.pixels[previewImg.width * imgY + imgX];
	
					// weighted luminance
					int greyscale = round(0.222f*red(c) + 0.707f*green(c) + 0.071f*blue(c));					
					
					
					pushMatrix();
					translate(xMinPic + x, yMinPic + y);
					textFont(font, fontSize);
					fill(c);
					// The weights sum to 1, so greyscale stays within 0–255 and the angle within
					// 0–π: grey 128 turns the text about 90°.
					rotate(greyscale/255.0f * PI);
					text("words...", 0, 0);
	
					x += tileSize;
					popMatrix();
					
					// The row wraps as soon as the next tile would not fit, so a partial tile at
					// the right edge stays empty.
					if (x + tileSize >= previewImg.width) {
						x = 0;
						y += tileSize;
					}
				}
			}
			
			@Override
			public void swipeUp() {
				incrTileSize();
				loop();
			}

			@Override
			public void swipeDown() {
				decrTileSize();
				loop();
			}
			
			@Override
			public void swipeLeft() {
				decrFontSize();
				loop();
			}

			@Override
			public void swipeRight() {
				incrFontSize();
				loop();
			}

			@Override
			public void saveAfterEffect() throws Exception {
								
				String path = genPathAndNameForImage(effect.getName());
				if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
				
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));
			}
		};
	}

	
	private void setTangram(String effectFile) {
		// Shows the preview and lets ImageTangramDivider break it into polygons, drawing each
		// polygon's outline on top. The outlines build up over frames because nothing clears them;
		// swipes redraw the preview and restart the computation with new settings.
		effect = new ImageTangramDivider(this, previewImg){
			
			// Stroke alpha and weight, set in setupEffectEnv from the picture size.
			int alpha = 30, strokeW = 1;
			
			@Override 
			public void setupEffectEnv() throws Exception{
			
				colorMode(RGB, 255);
				
				// Both branches use stroke weight 1; only the alpha differs, with 35 for pictures
				// whose shorter side exceeds 800 px.
				int min = Math.min(previewImg.width, previewImg.height);
				if (min > 800){
					alpha = 35;
					strokeW = 1;
				} else {
					alpha = 30;
					strokeW = 1;
				}
					
				strokeWeight(strokeW);
				stroke(0x50FFFFFF, alpha); //TODO: make dinamic
				noFill();
				
				startComputeTangram(0, 200, 6, 4);

				displayImage(previewImg);
			}
			
			@Override
			public void effectNarrative() throws Exception{
				// divide refines shapes on every frame, and all current shapes are redrawn, offset
				// by the picture corner.
				divide(shapes);
				for (PVector[] current : shapes){
					if (!killCrtEffect){
						beginShape();
		                    for (int v = 0; v < current.length; v++) {
		                        vertex(current[v].x + xMinPic, current[v].y + yMinPic);
		                    }
		                endShape(CLOSE);
					}
				}	
			}
			
			@Override
			public void swipeUp() {
				displayImage(previewImg);
				// An up swipe raises the threshold by 10 and a down swipe lowers it to no less
				// than 1; left and right swipes change granularity, which is also kept at 1 or
				// more.
				treshold += 10;
				startComputeTangram(operator, treshold, edgeGranularity, granularity);
			}

			@Override
			public void swipeDown() {
				displayImage(previewImg);
				treshold = Math.max(treshold - 10, 1);
				startComputeTangram(operator, treshold, edgeGranularity, granularity);
			}
			
			@Override
			public void swipeLeft() {
				displayImage(previewImg);
				granularity++;
				startComputeTangram(operator, treshold, edgeGranularity, granularity);
			}

			@Override
			public void swipeRight() {
				displayImage(previewImg);
				granularity = Math.max(granularity - 1, 1);
				startComputeTangram(operator, treshold, edgeGranularity, granularity);
			}

			@Override
			public void saveAfterEffect() throws Exception {
				String path = genPathAndNameForImage(effect.getName());
				if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));
				
			}
		};
	}

    private void setTriangularPx(String effectFile) {

        // A picture-sized offscreen buffer is handed to TriangularPixels, which draws into it as
        // offscreen.
        effect = new TriangularPixels(createConvenientSizePGraphics(previewImg.width, previewImg.height), previewImg) {

            @Override
            public void setupEffectEnv() throws Exception {
                colorMode(PApplet.RGB, 255);
            }

            @Override
            public void effectNarrative() throws Exception {
                try {
                    if (!killCrtEffect) {

                        offscreen.beginDraw();
                        offscreen.background(0);

                        // killCrtEffect is passed by value, so initSetup and drawTriangles see the
                        // flag as it was at their call; a stop raised during initSetup is caught
                        // by the check after it.
                        initSetup(killCrtEffect);

                        if (!killCrtEffect) {
                            drawTriangles(killCrtEffect);
                            offscreen.endDraw();
                            displayImage(offscreen);
                            noLoop();
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void swipeUp() {
                // Swipes change the triangle size and redraw once.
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
                if (!offscreen.save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }
        };
    }

    /**
     * Draws a golden-angle spiral of dots over a light square, each dot coloured from a square
     * copy of the preview at that spot and larger where the picture is darker. Each frame adds 34
     * dots; once a dot comes within 10 px of the canvas edge the spiral ends and the loop stops. A
     * release toggles jitter or, after the end, starts a new spiral.
     */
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
            // True while the spiral is still growing; cleared when a dot nears the edge.
            boolean draw;

            {
                px = py = r = degree = 0.0f;

                // The start index is 0, 1 or 2, so each spiral is turned slightly differently.
                iter = (int) random(3);

                // Golden ratio, about 1.618; each index turns by that many full turns, so
                // consecutive dots sit a golden angle apart.
                goldenRatio = (sqrt(5) + 1) / 2;

                smallChaos = false;
                minWeight = 1.2f;
                maxWeight = 3.7f;
                spacing = maxWeight + 0.4f;

                draw = true;

            }

            @Override
            public void setupEffectEnv() throws Exception {

                // Wider canvases get thicker dots and wider spacing.
                if (width > 1280) {
                    minWeight = 4f;
                    maxWeight = 7f;
                    spacing = maxWeight + 1.5f;
                }

                // Side of the square buffers, equal to the shorter canvas side.
                squareDim = Math.min(width, height);
                newPreview = previewImg.get();

                if (previewImg.width > previewImg.height) {
                    newPreview.scale(squareDim, 0);
                }

                if (previewImg.width < previewImg.height) {
                    newPreview.scale(0, squareDim);
                }

                // createConvenientSizePGraphics only catches Exception, so an OutOfMemoryError
                // from either buffer reaches this catch.
                try {
                    offscreen = createConvenientSizePGraphics(squareDim, squareDim);
                    newPreviewSquare = createConvenientSizePGraphics(squareDim, squareDim);
                } catch (OutOfMemoryError ex) {
                    offscreen = null;
                    ex.printStackTrace();
                    // effectNarrative draws nothing without offscreen.
                    return;
                }

                // The scaled preview is centred in the square, so dot positions measured from the
                // square's centre line up with the picture.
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

                    // Draws while the spiral is growing; on the frame after it ends, the result is
                    // only shown and the loop stops.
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
                    // Dot index n sits at an angle of n × φ × 360° and a radius of √n × spacing,
                    // which calcPointPos halves: n 100 with spacing 4.1 gives a radius of 41 and a
                    // dot 20.5 px from the centre.
                    degree = iter * goldenRatio * 360;
                    r = sqrt(iter++) * spacing;

                    calcPointPos(squareDim / 2, squareDim / 2, r, degree % 360);

                    int pix = newPreviewSquare.get((int) px, (int) py);

                    // Brightness 255 maps to minWeight and 0 to maxWeight, so darker pixels give
                    // bigger dots.
                    currWeight = map(brightness(pix), 255, 0, minWeight, maxWeight);
                    offscreen.strokeWeight(currWeight);
                    offscreen.stroke(pix);
                    offscreen.point(px, py);

                    // The end test compares the dot with the canvas width and height, using a 10
                    // px margin.
                    if (px - 10 <= 0 || px + 10 >= width || py - 10 <= 0 || py + 10 >= height) {
                        draw = false;
                    }
                }

                offscreen.endDraw();
            }

            void calcPointPos(float x, float y, float r, float graden) {

                // With smallChaos, each coordinate also gains a random offset from 0 to maxWeight.
                px = cos(radians(graden)) * (r / 2) + x;
                py = sin(radians(graden)) * (r / 2) + y;

                if (smallChaos) {
                    px = random(maxWeight) + x + cos(radians(graden)) * (r / 2);
                    py = random(maxWeight) + y + sin(radians(graden)) * (r / 2);
                }
            }

            // After the spiral has ended, this resets the position, picks a new start index,
            // clears the buffer, flips smallChaos and resumes drawing; while the spiral is still
            // growing, only smallChaos flips. Both conditional expressions reduce to smallChaos =
            // !smallChaos.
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

                    smallChaos = (smallChaos == true) ? smallChaos = no : yes;
                    draw = true;
                } else {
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
                if (!offscreen.save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void clear() {
                try {
                    // Frees the square buffers and the scaled copy; failures are ignored.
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

    /**
     * Hatches the picture. From every grid point, gaps pixels apart, a polyline of up to 100 steps
     * of 4 px is traced, each step's direction set by the blue channel under it and each segment
     * drawn in that grey. There is one run per activation, since the run ends with noLoop.
     */
    private void setMarylin(String effectFile) {

        effect = new Marilyn() {

            float angle;
            float co, si;
            int gaps = 15;

            @Override
            public void setupEffectEnv() throws Exception {
                colorMode(PApplet.RGB, 255, 255, 255);
                smooth();

                // The gap is 15 px when the longer side exceeds 1280, otherwise 10.
                if (max(previewImg.width, previewImg.height) > 1280) {
                    gaps = 15;
                } else {
                    gaps = 10;
                }
            }

            @Override
            public void effectNarrative() throws Exception {

                background(0);

                // The angle grows by 0.01 per run, so a later run turns every hatch slightly.
                angle += 0.01;
                co = PApplet.cos(angle);
                si = PApplet.sin(angle);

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

                noLoop();
            }

            void hachure(PVector depart) throws Exception {
                PVector arrivee;
                int compteur = 0;
                float ncol;

                // Ends when the start point leaves the picture or after 100 tries; a step that
                // would leave the picture is skipped but still counted, so the loop stops by 100.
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
                // Index of the pixel under v; outside the array a fixed fallback colour is used,
                // and only the blue channel is returned.
                int c, u = round(floor(v.y) * previewImg.width + v.x);
                if (u >= 0 && u <= previewImg.width * previewImg.height - 1) {
                    c = previewImg.pixels[u];
                } else {
                    c = 0x999999;
                }
                return blue(c);
            }

            PVector dir(float cc, int n) throws Exception {

                // Blue is scaled to 0–1. The step is (2·cos − r·sin, r·sin + 2·cos) of the run
                // angle, normalised to length 4: angle 0.01 with r 1 gives about (1.99, 2.01), a
                // step down and to the right at about 45°.
                float r = range(cc, 0, 255, 0, 1);

                PVector res = new PVector(co * 2 - si * r, si * r + co * 2);// conversion de la couleur en vecteur cartesien
                res = rotation(res, n);
                res.normalize();
                return PVector.mult(res, 4);                
            }

            PVector rotation(PVector v, int na) throws Exception {
                float mx = 0f, my = 0f;// mouseX, mouseY
                // mx and my are fixed at 0, so c is 1, s is 0 and the rotation returns v
                // unchanged.
                float c = cos(0.0004f * mx * na);
                float s = sin(0.002f * my * na);

                return new PVector(v.x * c - v.y * s, v.x * s + v.y * c);
            }

            void ligne(PVector u, PVector v, float cc) throws Exception {
                stroke(round(cc));
                // Segments are shifted by the picture corner onto the canvas.
                line(u.x + xMinPic, u.y + yMinPic, v.x + xMinPic, v.y + yMinPic);
            }

            float range(float x, float a, float b, float aa, float bb) throws Exception {
                // Maps x linearly from [a, b] to [aa, bb], the same as Processing's map().
                return (x - a) * (bb - aa) / (b - a) + aa;
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

        };
    }

    public void setProgressivePixelation(String effectFile) {
        // Renders the preview once into an offscreen buffer as a grid of circles on black squares,
        // then reveals that image from left to right over the unchanged preview, trasSpeed columns
        // per frame.
        effect = new PogressivePixelation() {

            PGraphics offscreen = createConvenientSizePGraphics(previewImg.width, previewImg.height);

            @Override
            public void setupEffectEnv() throws Exception {
                // HSB with brightness 0–100, which drawMosaicCat relies on when sizing the
                // circles.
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
                // The width is checked before it grows, and the copy is drawn on every frame,
                // including the one that stops the loop.
                if (transWidth >= previewImg.width) {
                    noLoop();
                } else {
                    transWidth += trasSpeed;
                }

                displayImage(previewImg);
                // Copies only the revealed left strip of the mosaic onto the picture area.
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

                        if (killCrtEffect) {
                            displayImage(loadingScreen);
                            return;
                        }

                        // The colour at each cell's top-left pixel decides that cell's circle.
                        c = offscreen.pixels[offscreen.width * j + i];

                        offscreen.fill(0, 0, 0);
                        offscreen.rect(i, j, mosaicSize, mosaicSize);
                        offscreen.fill(190, 100, 75);
                        // The diameter is brightness / (100 / mosaicSize), with 100 / mosaicSize
                        // in integer division: mosaicSize 10 and brightness 80 give 8 px, so full
                        // brightness nearly fills the cell.
                        offscreen.ellipse(mosaicSize / 2 + i, mosaicSize / 2 + j, 
                                brightness(c) / (100 / mosaicSize), brightness(c) / (100 / mosaicSize));
                    }
                }

                offscreen.endDraw();
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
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
        // Works on a grey copy. setupEffectEnv distorts it once with per-pixel products of its
        // channels and position; then each change of tempo smooths it with its neighbours and
        // mixes it back toward the original. The pointer position sets tempo.
        effect = new Angelina() {

            PImage bwImage = null;

            int W = previewImg.width;
            int H = previewImg.height;

            // Starts at −1, which no square-root tempo can equal, so the first frame always draws.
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

                        // Channel values multiplied by x and y soon pass 255 and are capped, so
                        // away from the top-left corner most values sit at the cap.
                        col = bwImage.pixels[W * y + x];
                        rouge = red(col);
                        vert = green(col);
                        bleu = blue(col);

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

                // With the pointer at the origin, as before any touch, a default tempo comes from
                // the canvas size: 1080×1920 gives √(540 × 1920 / 10) / 10000 ≈ 0.032 in integer
                // steps.
                if (mouseX == 0 && mouseY == 0) {
                    tempo = sqrt(width / 2 * height / 10) / 10000f;
                } else {
                    tempo = sqrt(mouseX * mouseY) / 10000f;
                }

                // Redraws only when tempo changes, so a resting pointer costs nothing.
                if (tempo != lastTempo) {
                    drawAngelina();
                    lastTempo = tempo;
                }
            }

            public void drawAngelina() {

                int x, y;

                int src, but;

                bwImage.loadPixels();

                for (x = 1; x < W - 1; x++) {

                    for (y = 1; y < H - 1; y++) {

                        if (killCrtEffect) {
                            return;
                        }

                        src = bwImage.pixels[W * y + x];

                        // Takes a weighted sum of the pixel and its four neighbours on the packed
                        // colour integers, not per channel. The pass works in place, so the left
                        // and upper neighbours are already updated.
                        but = (int) (
                                (bwImage.pixels[W * y + x] * (20.07 * tempo)
                                + bwImage.pixels[W * y + x - 1] * tempo
                                + bwImage.pixels[W * y + x + 1] * tempo
                                + bwImage.pixels[(y - 1) * W + x] * tempo
                                + bwImage.pixels[(y + 1) * W + x] * tempo)
                                / (21.399991 * tempo)
                                );

                        bwImage.pixels[W * y + x] = couleur(src, but);

                        // Mixes the result with the original pixel by tempo, again on the packed
                        // integers.
                        bwImage.pixels[W * y + x] = (int) (bwImage.pixels[W * y + x] 
                                * tempo + previewImg.pixels[W * y + x] * (1 - tempo));
                    }
                }

                bwImage.updatePixels();

                displayImage(bwImage);
            }

            // Mixes s and b 40/60 per channel, alpha included.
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
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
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

    // =============================================================================================================
    // effect: deformation
    //
    private void setDeformation(String effectFile) {
        // Shows the picture redrawn as short lines that drift down and to the left according to
        // darkness. The drawing is done by the deformationWork worker at setup, and each frame
        // shows its buffer once it is ready.
        effect = new Deformation() {

            float mouseYFactor = 0.195f, gCt1 = 0.222f, gCt2 = 0.707f, gCt3 = 0.071f;

            @Override
            public void setupEffectEnv() throws Exception {
                smooth();
                colorMode(RGB, 255);
            }

            @Override
            public void effectNarrative() throws Exception {

                // Until the worker's thread has returned, nothing is drawn, so the loading screen
                // from the LOADING frame stays visible.
                if (!killCrtEffect && deformationWork.ready) {
                    displayImage(deformationWork.getCanvas());
                }
            }

            // Draws the same lines directly to the canvas in canvas coordinates, returning early
            // if the effect is stopped.
            public void computeDeformation() {
                background(255);

                for (int gridX = 0; gridX < previewImg.width; gridX++) {
                    for (int gridY = 0; gridY < previewImg.height; gridY++) {
                        if (killCrtEffect) {
                            return;
                        }
                        int c1 = previewImg.pixels[gridY * previewImg.width + gridX];
                        int greyscale1 = round(red(c1) * gCt1 + green(c1) * gCt2 + blue(c1) * gCt3);

                        // Darkness sets both weight and shift: grey 0 gives a weight of 5 × 0.195
                        // + 0.1 ≈ 1.08 and a 50 px shift, grey 255 gives about 0.14 and no shift,
                        // and grey 128 shifts about 24.9 px.
                        float w5 = map(greyscale1, 0, 255, 5, 0.2f);
                        strokeWeight((mouseYFactor * w5) + 0.1f);

                        // The neighbour column is clamped to the last column, so the rightmost
                        // column samples itself rather than reading past the row.
                        int c2 = previewImg.get(min(gridX + 1, previewImg.width - 1), gridY);
                        stroke(c2);

                        int greyscale2 = (int) (red(c2) * gCt1 + green(c2) * gCt2 + blue(c2) * gCt3);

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
                // Without the worker's result the screen is saved instead, widened by 80 px on the
                // left and top where there is room; the right and bottom edges stay at the picture
                // bounds.
                if (deformationWork.ready) {
                    if (!deformationWork.getCanvas().save(path)) throw new IOException(path);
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
                    if (!result.save(path)) throw new IOException(path);
                }


                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));


            }
        };

    }


    // =============================================================================================================
    // effect: tint
    //
    private void setTint(String effectFile) {
        // Redraws the picture as small rounded squares, one per pixel, coloured from the pixel's
        // luminance mixed with two random factors. Each run picks new factors, and swipes start
        // another run.
        effect = new Tint() {

            float mouseXFactor = 1, mouseYFactor = 1;

            @Override
            public void setupEffectEnv() throws Exception {
                smooth();
                noStroke();
                // RGB with range 0–360, so red() and the other channel functions return 0–360 and
                // greyscale uses that range too.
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

                // Each pass starts by picking fresh factors, so a swipe's own recompose is
                // replaced as soon as the pass begins.
                recompose();

                for (int gridY = 0; gridY < previewImg.height; gridY++) {
                    // beginDraw and endDraw run at the start and end of every row whose index is a
                    // multiple of 15. At those points a pending save request is served
                    // mid-drawing, which can only happen if another thread set SAVE during this
                    // loop.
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

                        // The colour is (grey, grey × xFactor, 360 × yFactor) in the 0–360 range,
                        // with factors between 0.005 and 1.
                        g.fill(greyscale, greyscale * mouseXFactor, 360 * mouseYFactor);
                        g.rect(xMinPic + gridX, yMinPic + gridY, 3.5f, 3.5f, 7);

                    }
                    if (gridY % 15 == 0) {
                        g.endDraw();
                        if (effectStatus == EFFECT_STATE.SAVE)
                            saveAfterEffect();
                    }
                }
                // The loop stops only after a complete pass.
                if (!killCrtEffect)
                    noLoop(); //once is enough
            }


            private void recompose() {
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
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height)
                        .save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));


                // Puts the status back to EXECUTE, which matters when this runs from inside
                // computeTint rather than from draw.
                effectStatus = EFFECT_STATE.EXECUTE;
            }
        };

    }

    // =============================================================================================================
    // effect: outline
    //
    private void setOutline(String effectFile) {
        // Joins the points picked by the outlineWork worker into one path. The first frame tints
        // the picture with a random translucent colour, and each later frame draws one segment
        // from the current point to another unused one, until none is found.
        effect = new Outline() {
            // Indices and distances of the six nearest unused points, filled by NessimMesProper.
            public int[] NmP = new int[6]; //max 6
            public float[] NdmP = new float[6];
            // A private copy of the shared usat array, sized from Outline.NP, so marking points
            // used does not change Outline's static data.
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
                    // Nothing is drawn until the worker has filled Outline's point arrays.
                    if (outlineWork.isReady())
                        computeOutline();
                }
            }

            private void computeOutline() {
                if (fase == 0) {
                    displayImage(previewImg);
                    // Alpha 153 of 255 covers the picture at about 60 %.
                    fill(random(50, 255), random(50, 255), random(50, 255), 153);
                    rect(xMinPic, yMinPic, previewImg.width, previewImg.height);
                    cloneUsat();
                    fase = 1;

                } else {
                    if (inici != -1) {
                        stroke(255);
                        // Marks the current point as used before the search, so it is not its own
                        // neighbour.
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
                // Six slots sorted by distance, seeded with the picture diagonal, a distance no
                // pair of picture points exceeds. Returns slot 5, the sixth nearest unused point,
                // or −1 when fewer than six unused points remain, which ends the path.
                int j;

                for (j = 0; j < 6; j++) {
                    NmP[j] = -1;
                    NdmP[j] = dist(0, 0, previewImg.width, previewImg.height);
                }

                for (j = 0; j < NP; j++) {
                    if (usatCopy[j] == 0) {
                        float jmP = dist(punts[i][0], punts[i][1], punts[j][0], punts[j][1]);
                        int k;

                        // k ends as the number of slots no farther than jmP, which is the
                        // insertion point. Slots [2, 5, 9, D, D, D] with jmP 6 give k 2, and the
                        // shift below turns them into [2, 5, 6, 9, D, D].
                        for (k = 6; k > 0; k--) {
                            if (NdmP[k - 1] > jmP) {
                            } else {
                                break;
                            }
                        }

                        if (k < 6) {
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
                // Drops the private arrays; the worker's close clears Outline's shared arrays.
                NmP = null;
                NdmP = null;
                usatCopy = null;
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                PImage result = get(xMinPic, yMinPic, previewImg.width, previewImg.height);
                if (!result.save(path)) throw new IOException(path);

                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }


        };
    }
// =============================================================================================================
// effect: dots
//


    public void setDots(String effectFile) {
        // Draws the picture as coloured dots on two grid sizes laid over each other, with dot size
        // following brightness. The first run uses the largest and smallest grids; each release
        // redraws with grid sizes set by the pointer position, if it is over the picture.
        effect = new Dots() {

            private boolean firstFrame = true;

            private int minDot = 2;
            private int maxDot = 20;

            @Override
            public void setupEffectEnv() throws Exception {
                smooth();
                noStroke();
                // Pictures wider than 1280 px allow larger dots.
                if(previewImg.width> 1280)
                    maxDot = 35;

            }

            @Override
            public void effectNarrative() throws Exception {

                // Every run ends by stopping the loop; mouseReleased resumes it for one more run.
                if (!killCrtEffect) {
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

                    // The horizontal pointer position picks the first grid size between minDot and
                    // maxDot: the pointer halfway across, with 2 and 20, gives 11 px.
                    int stepsX = (int) map(mx, xMinPic, xMaxPic, minDot, maxDot);
                    for (int x = 0; x < previewImg.width; x += stepsX) {
                        if (killCrtEffect)
                            return;

                        for (int y = 0; y < previewImg.height; y += stepsX) {
                            int c = previewImg.get(x, y);
                            float helligkeit = (brightness(c));
                            // The dot diameter runs from 1 for black to the full grid size for
                            // white.
                            float d = map(helligkeit, 0, 255, 1, stepsX);

                            fill(c);
                            noStroke();

                            // Half a cell is added to centre the dot in its cell.
                            ellipse(xMinPic + x + stepsX / 2, yMinPic + y + stepsX / 2, d, d);
                        }
                    }

                    // =======================================================
                    // y-wise
                    //
                    int stepsY = (int) map(my, yMinPic, yMaxPic, minDot, maxDot);
                    // The vertical pointer position sets the second grid, which is drawn over the
                    // first.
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


            // The first run needs no pointer: it draws the coarse grid at maxDot, then the fine
            // grid at minDot over it.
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

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height)
                        .save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));


            }


        };
    }

	public void setWorms(String effectFile)
	{
		// Grows dark strokes like worms over a white picture area. Seekers step away from bright
		// surroundings and draw a line that thickens and fades along its length. They restart
		// somewhere in the brightness band when too long, off the picture, on a pixel stepped from
		// too often, or outside the band too long. Strokes accumulate on the canvas between
		// frames.
		effect = new Worms() {

			int larg = previewImg.width;
			int haut = previewImg.height;
			PVector vise = new PVector(); // la cible (toujours normalisée)
			int amplitudeTest;
			boolean limite;
			int locTaX, locTaY;
			int brightnessTemp;
			float briMax;
			public boolean dessine = true;// drawing switch
			int nbePoints;
			ArrayList<Seeker> seekersArray;// tableau des points
			int hasard;// modul pas hasard (0 désactive)

			public int modeCouleur,// detection seuil (0=canal R, 1=brillance,
			// 2=Dichrome)
			seuilBrillanceMaxi, // seuil de brillance maxi
			seuilBrillanceMini, // seuil de brillance mini
			maxLength;// longueur max vecteurs
			public float inertia, // inertie
			myweight;// epaisseur mini par défaut
			// Per-pixel count of the steps that started at that pixel; more than maxLayers forces
			// a restart.
			int buffer[];// on crée un buffer ici
			float seekX, seekY;// pour raccourcir l'ecriture
			int maxLayers;// superpositions maxi avant dé-dessin
			float devMax, // déviation Maxi (pas d’angle devient alors fixe -> grille!)
			vMax;// vitesse (distance max d’un pas)


			@Override
			public void setupEffectEnv() throws Exception {
				limite = false;
				fill(0);
				initialiser();
			}


			@Override
			public void effectNarrative() throws Exception {

				if(dessine){//since the drawing is done on the canvas we need not redraw everything at everyframe

					// nbePoints grows when seekers spawn, so new seekers also move in the frame
					// that created them.
					for (int i = 0; i < nbePoints; i++) {
						Seeker mSeeker = seekersArray.get(i);
						if(!killCrtEffect)
							dessin(mSeeker);
						else break;
						if (mSeeker.isDeplace()) {
							mSeeker.setDeplace(false);
						}
					}
				}

			}


			/**
			 * Will save the image with the effect and also broadcast
			 * a new picture taken so that it will show up in the gallery app
			 */
			@Override
			public void saveAfterEffect() throws Exception {

				String path = genPathAndNameForImage(effect.getName());

				if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height)
				.save(path)) throw new IOException(path);
				
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
		
			}


			// Over the (2a+1)² neighbourhood, sums each offset weighted by the brightness there
			// and subtracts it, so the pull points away from bright pixels toward darker ones. The
			// pull is normalised, scaled by 100 / inertia and added to the velocity; the position
			// then moves devMax px in the velocity's direction.
			void dessin(Seeker mySeeker) {
				vise.x = 0;
				vise.y = 0;
				seekX = mySeeker.getP().x; // on crée les variables ici
				seekY = mySeeker.getP().y;

				// on crée un index de position..
				int pixelsPosition = floor(seekX) + floor(seekY) * larg;

				// réaffectations et reconversions en entier!
				int locTestX = floor(seekX);
				int locTestY = floor(seekY);

				for (int i = -amplitudeTest; i < amplitudeTest + 1; i++) {
					for (int j = -amplitudeTest; j < amplitudeTest + 1; j++) {

						if(killCrtEffect)return;

						locTaX = locTestX + i;
						locTaY = locTestY + j;

						// Only samples strictly inside the picture are read.
						if ((locTaX > 0) && (locTaY > 0)
								&& (locTaX < larg - 1) && (locTaY < haut - 1)) {

							brightnessTemp = (int) brightness(previewImg.pixels[locTaX
							                                              + larg * locTaY]);

							vise.sub(new PVector(i * brightnessTemp, j
									* brightnessTemp));
						}

					}
				}

				vise.normalize();
				// Lower inertia gives a stronger pull: inertia 6 scales the unit pull to about
				// 16.7.
				vise.mult(100 / mySeeker.inertia);

				mySeeker.getV().add(new PVector(vise.x, vise.y));
				PVector deviation = mySeeker.getV().get();
				deviation.normalize();
				deviation.mult(devMax);

				// The velocity's length is reset to vMax every step, so only its direction carries
				// over; the actual step length is devMax.
				mySeeker.getV().normalize();
				mySeeker.getV().mult(vMax);
				mySeeker.getP().add(deviation);

				mySeeker.setLongueur(mySeeker.getLongueur() + 1);

				// Brightness at the new position; getImgPixel gives 0 outside the picture.
				float positionBrightness = brightness(mySeeker.getImgPixel());

				// Si trop long, on dé-dessine et on recommence
				if (mySeeker.getLongueur() > maxLength) {
					deplacePoint(mySeeker);
				}

				// Positions within 1 px of the edge restart the seeker; otherwise the step is
				// counted in buffer at its start pixel and drawn.
				if ((mySeeker.getP().x < 1) || (mySeeker.getP().y < 1)
						|| (mySeeker.getP().x > larg - 1)
						|| (mySeeker.getP().y > haut - 1)) {
					mySeeker.setDeplace(true);
					deplacePoint(mySeeker);
				} else {

					// on compte le nombre de superpositions
					buffer[pixelsPosition]++;
					// si superpositions trop grandes, on dé-dessine le trait et on
					// recommence
					if (buffer[pixelsPosition] > maxLayers) {
						deplacePoint(mySeeker);
					}

					// en mode limite, on limite l'écriture
					if ((limite && (positionBrightness <= seuilBrillanceMaxi && positionBrightness >= seuilBrillanceMini) && (mySeeker
							.getLimiteDown() != 0))) {
						// In limit mode the counter falls by 2 inside the band and rises by 4
						// outside it, starting from 2. At 152 / myweight, which is 760 for weight
						// 0.2, the seeker restarts, after about 190 consecutive steps outside the
						// band.
						mySeeker.setLimiteDown(mySeeker.getLimiteDown() - 2);
					}

					if ((limite && ((positionBrightness > seuilBrillanceMaxi) || (positionBrightness < seuilBrillanceMini)))) {
						if (mySeeker.getLimiteDown() == 0) {
							mySeeker.setLimiteDown(2);
						}
						mySeeker.setLimiteDown(mySeeker.getLimiteDown() + 4);
						if (mySeeker.getLimiteDown() >= 152 / myweight) {
							mySeeker.setLimiteDown(0);
							deplacePoint(mySeeker);
						}

					}

					// on avance dans le sens de la balise si un angle existe
					if ((deviation.x == 0) && (deviation.y == 0)) {
						// A zero deviation means the seeker has stopped moving, so it restarts;
						// otherwise briMax keeps the brightness at the step's start pixel for
						// alpha and spawning.
						mySeeker.setLimiteDown(0);
						deplacePoint(mySeeker);
					} else {
						briMax = brightness(previewImg.pixels[pixelsPosition]);
					}

					// on calcule la transparence du trait!! et l’épaisseur
					mySeeker.setDia(myweight
							* (1 - cos((mySeeker.getLongueur() * PI * 2)
									/ maxLength)));

					// Width follows 1 − cos over the stroke length: 0 at both ends and 2 ×
					// myweight halfway, so 0.4 at step 150 of 300. Alpha is 127 × dia / myweight
					// less half of briMax, floored at 0, which gives 254 − briMax/2 at the
					// thickest point.
					mySeeker.setAlpha(max(0,
							round(127 * mySeeker.getDia() / myweight)
							- (int) briMax / 2));

				

					stroke(0, mySeeker.getAlpha());

					strokeWeight(mySeeker.getDia());
					line(xMinPic + seekX, yMinPic + seekY, xMinPic
							+ mySeeker.getP().x, yMinPic + mySeeker.getP().y);

					// The spawn chance per step is (255 − briMax) / (seekers × 500): briMax 55
					// with 10 seekers gives 200 / 5000 = 4 %. The child starts at the step's
					// origin, with the parent's velocity scaled randomly on each axis.
					if (random(1) > 1 - (255 - briMax)
							/ (seekersArray.size() * 500)) {
						seekersArray.add(new Seeker(new PVector(seekX, seekY),
								new PVector(
										mySeeker.getV().x * random(-3, 3),
										mySeeker.getV().y * random(-3, 3)),
										inertia));
						nbePoints++;
					}

				}

			}

			// Loops until it lands on a pixel inside the brightness band. If the image has no such
			// pixel, it returns only once killCrtEffect is set.
			void deplacePoint(Seeker seeker) {// point de départ du vecteur

				// Resetting the length makes the new stroke start thin.
				seeker.setLongueur(0);
				seeker.setP(random(1, larg - 1), random(1, haut - 1));

				while (!killCrtEffect && ((brightness(seeker.getImgPixel()) > seuilBrillanceMaxi)
						|| (brightness(seeker.getImgPixel()) < seuilBrillanceMini))) {
					seeker.setP(random(1, larg - 1), random(1, haut - 1));
				}

				seekX = seeker.getP().x; // on crée les variables ici
				seekY = seeker.getP().y;
			}

			// Paints the picture area white on a black canvas, sets the walk parameters and places
			// six seekers on pixels within the brightness band 0–200.
			public void initialiser() {
				dessine = true;
				nbePoints = 6; // nombre de points au départ

				fill(255);   //fond blanc
				stroke(255);
				background(0);//noir
				rect(xMinPic,yMinPic,larg,haut);

				buffer = new int[haut * larg];

				smooth();
				inertia = 6;
				maxLayers = 10; // par défaut = 10 ici !
				myweight = .2f;
				seuilBrillanceMaxi = 200;
				seuilBrillanceMini = 0;
				amplitudeTest = 1;
				maxLength = 300;
				// mode Limite ou Dessine=0/255
				limite = true;
				hasard = 0; // on arrête le pas hasardeux
				devMax = 4; // déviation maxi
				vMax = 50; // vitesse = jusqu'au prochain test
				modeCouleur = 1; // seuil comparé au brillance/=0 seuil comparé à R/=2
				strokeJoin(2);

				seekersArray = new ArrayList<Seeker>();
				for (int i = 0; i < nbePoints; i++) {
					Seeker mSeeker = new Seeker(new PVector(random(larg),
							random(haut)), new PVector(random(-3, 3),
									random(-3, 3)), inertia);
					// on replace le point tant que sa brillance sort des seuils
					while (!killCrtEffect && ((brightness(mSeeker.getImgPixel()) > seuilBrillanceMaxi)
							|| (brightness(mSeeker.getImgPixel()) < seuilBrillanceMini))) {
						mSeeker.setP((int) random(larg),
								(int) random(haut));
					}
					seekersArray.add(mSeeker);// et on envoie mSeeker dans
					// le tableau
				}
			}

			/**
			 * The seeker for each individual worm
			 */
			class Seeker {
				private PVector p = new PVector();
				private PVector v = new PVector();
				private int red = (int) random(0, 100);
				private int limiteDown;
				private float longueur, dia;
				private int alpha, couleur;
				private float inertia;
				private boolean deplace;

				/**
				 * Inertia varies by up to ±2 around the given value, so seekers respond to the
				 * pull differently.
				 */
				public Seeker(PVector P, PVector V, float Inertia) {
					p = P;
					v = V;
					limiteDown = 0;
					longueur = 0;
					setInertia(random(-2, 2) + Inertia);
					setDeplace(false);
				}

				public float getLongueur() {
					return longueur;
				}

				public void setLongueur(float longueur) {
					this.longueur = longueur;
				}

				public PVector getP() {
					return p;
				}

				public void setP(PVector p) {
					this.p = p;
				}

				public void setP(float x, float y) {
					p.x = x;
					p.y = y;
				}

				public PVector getV() {
					return v;
				}

				public void setV(PVector v) {
					this.v = v;
				}

				public int getLimiteDown() {
					return limiteDown;
				}

				public void setLimiteDown(int limiteDown) {
					this.limiteDown = limiteDown;
				}

				public boolean isDeplace() {
					return deplace;
				}

				public void setDeplace(boolean deplace) {
					this.deplace = deplace;
				}

				public float getDia() {
					return dia;
				}

				public void setDia(float dia) {
					this.dia = dia;
				}

				public int getAlpha() {
					return alpha;
				}

				public void setAlpha(int alpha) {
					this.alpha = alpha;
				}

				public void setInertia(float inertia) {
					this.inertia = inertia;
				}

				/**
				 * Returns the pixel under the seeker, or 0 outside the picture; brightness 0 lies
				 * inside the default band 0–200.
				 */
				public int getImgPixel() {
					int randomPixel;

					if	((getP().x > 0) && (getP().x < larg)
							&& (getP().y > 0) && (getP().y < haut)) {
						randomPixel = (previewImg.pixels[floor(getP().x) + floor(getP().y)
						                              * larg]);
					} else {
						randomPixel = 0;
					}

					return randomPixel;

				}

			}


		};
	}

	/**
	 * GROWING CIRCLES FX
	 * @param effectFile
	 */
	public void setGrowCircles(String effectFile) 
	{
		// Each press over the picture adds a translucent circle of random hue at the pointer.
		// Circles grow 0.8 px in radius and fade by 0.1 of 100 alpha per frame, disappearing after
		// 700 frames at a radius of 560. The preview is redrawn every frame, so only live circles
		// show.
		effect = new GrowCircles() {

			// This list shadows the applet's int circles field inside the effect.
			private ArrayList circles;

			@Override
			public void setupEffectEnv() throws Exception {
				circles = new ArrayList();
				colorMode(HSB, 100);
				noStroke();
				smooth();
				displayImage(previewImg);
			}


			@Override
			public void effectNarrative() throws Exception {
				if(!killCrtEffect)
				{
					//RESET THE PICTURE ALL TIMES
					displayImage(previewImg);

					// draw circles
					for(int i = circles.size() - 1 ; i >=0 ; i--) {
						// The loop walks backwards, so removing a dead circle does not skip the
						// next one.
						GrowCircle now = (GrowCircle) circles.get(i);
						now.grow();
						// max(…, 0) clamps alpha to exactly 0, so this equality test does fire.
						if(now.a == 0) {
							circles.remove(i);
						} else {
							circles.set(i, now);
						}
					}

					for(int i = 0 ; i < circles.size() ; i++) {
						GrowCircle now = (GrowCircle) circles.get(i);
						now.display();
					}
				}
			}

			@Override
			public void mousePressed() {
				if(!killCrtEffect && isMouseOverPic())//only add circles over the picture
					circles.add(new GrowCircle(color(random(100), 100, 100),
							mouseX, mouseY, 0.8f));
			}

			@Override
			public void saveAfterEffect() throws Exception 
			{
				String path = genPathAndNameForImage(effect.getName());

				if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height)
					.save(path)) throw new IOException(path);
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
			}


			class GrowCircle {
				float prog, a=70;
				int orgnx, orgny, shade;
				float speed;

				GrowCircle(int shade, int orgnx, int orgny, float speed) {
					this.orgnx = orgnx;
					this.orgny = orgny;
					this.shade = shade;
					this.speed = speed;
				}

				void grow() {
					prog += speed;
					a = max(a - 0.1f, 0);
				}

				void display() {
					noStroke();
					ellipseMode(RADIUS);
					// The colour mode is HSB 0–100 here, so shade is a fully saturated hue and a
					// is its alpha.
					fill(shade, a);
					ellipse(orgnx, orgny, prog, prog);

				}
			}

			@Override
			public void clear() {
				if(circles != null)
					circles.clear();
				circles = null;
			}

		};
	}

	public void setDottedMask(String effectFile) {
		// Keeps the smooth areas of the picture and shows the detailed ones through a filtered
		// background. A quadtree over a blurred copy marks low-variation blocks as ellipses in an
		// alpha buffer; the picture masked by that buffer is drawn over a filtered copy, and each
		// release switches to the next filter.
		effect = new DottedMask() {

			PImage source, bg, masked;
			PGraphics pg_alpha;
			float tolerance = 100;
			boolean firstFrame = true; // use this flag to compute the required
			// quadtree resolution in the first frame

			int[] backgrounds = { THRESHOLD, GRAY, INVERT, POSTERIZE };
			// Starts on the last index so the first incrementFilter call returns THRESHOLD.
			int pointer = backgrounds.length - 1; // make the first call pick the first filter

			@Override
			public void setupEffectEnv() throws Exception {
				pg_alpha = createConvenientSizePGraphics(previewImg.width, previewImg.height);
			}

			@Override
			public void effectNarrative() throws Exception {
				final int filterBackground = incrementFilter();

				if (firstFrame) {

					// prepare masked source image
					source = previewImg.get(); // have a copy of the source image to
					// be masked
					source.filter(BLUR, 2);
					// The first quadtree call sets tolerance just below the whole picture's
					// variation, so the root block is split.
					quadtree(0, 0, previewImg.width, previewImg.height, true);
					if(killCrtEffect) return;

					// prepare alternative background
					masked = previewImg.get();
					// The ellipses in pg_alpha decide which parts of masked show over the
					// background.
					masked.mask(pg_alpha);

					bg = previewImg.get(); // initial background
					bg.filter(filterBackground);

				} else {
					// a new background at each mouse click
					bg.delete(); // free the previous background
					bg.getBitmap().recycle();
					bg = previewImg.get();
					// On later frames POSTERIZE gets a level argument of 2.
					if (filterBackground == POSTERIZE)
						bg.filter(POSTERIZE, 2);
					else
						bg.filter(filterBackground);
				}

				// Draw
				displayImage(bg);
				image(masked, width / 2, height / 2);
				noLoop();// stop drawing until the next mouse release
			}

			/**
			 * Choose the next filter in the filter's array
			 * 
			 * @return the next filter
			 */
			private int incrementFilter() {
				// Cycles through THRESHOLD, GRAY, INVERT and POSTERIZE, then wraps.
				pointer = (pointer + 1) % backgrounds.length;
				return backgrounds[pointer];
			}

			@Override
			public void mouseReleased() {
				loop();// redraw with the next background
			}

			/**
			 * Build a quadtree Recursively divides the space into quadrants while the area of interest (bounded by x,y,w,h) has large Euclidean distance among the pixel's color values
			 * 
			 * @param x view to be processed
			 * @param y
			 * @param w
			 * @param h
			 * @param mask if true, draws ellipses with variation lower than the global tolerance. These regions will be hidden to compose the resulting image
			 */
			private void quadtree(int x, int y, int w, int h, boolean mask) {
				float[][] rgb = readPixels(x, y, w, h); // read pixel data of the
				// image, return null if killed
				if(rgb != null){
					float[] m = mean(rgb); // compute the mean for each of the r,g,b
					// channels, m can be null if killed
					if(m!=null)
					{
						float v = variation(rgb, m); // compute the variation of the selected view, -1 if killed
						if(v!=-1)
						{
							if(firstFrame){ // on the first frame the threshold is taken from the whole image
								firstFrame = false;//dont be in the first frame anymore
								tolerance = v-1;
							}
							// Halving uses integer division, so blocks shrink until their
							// variation no longer exceeds tolerance; a one-pixel block gives NaN
							// from a zero-by-zero division, and NaN > tolerance is false.
							if (v > tolerance) { // in case the image has large variations, then subdivide the
								int _w = w / 2, _h = h / 2;// image into 4 quadrants
								quadtree(x, y, _w, _h, mask);
								quadtree(x + _w, y, _w, _h, mask);
								quadtree(x, y + _h, _w, _h, mask);
								quadtree(x + _w, y + _h, _w, _h, mask);
							} else if (mask) { // if image has no large variations
								// and mask == true then
								// this quadrant withholds the lower
								// frequencies > BLUR
								pg_alpha.beginDraw();
								pg_alpha.noStroke();
								pg_alpha.fill(255);
								pg_alpha.ellipseMode(CORNER);
								// CORNER mode makes the ellipse fill the block's bounding box, 1
								// px smaller on each axis.
								pg_alpha.ellipse(x, y, w - 1, h - 1);
								pg_alpha.endDraw();
							} 
						}
					}
				}
			}

			/**
			 * Read pixel data of a specific view of source
			 * 
			 * @param x
			 *            view from x to x+w, y to y+h
			 * @param y
			 * @param w
			 * @param h
			 * @return a float matrix of 3xlen where each line corresponds to the
			 *         r,g,b channels respectively, null if killed
			 */
			private float[][] readPixels(int x, int y, int w, int h) {
				// Columns are read in the outer loop and rows in the inner one, so samples are
				// stored column by column; the order does not matter for the mean and variation.
				float[][] rgb = new float[3][w * h];
				for (int i = x, k = 0; i < x + w; i++) {
					if (killCrtEffect) {
						rgb = null;
						break;
					}
					for (int j = y; j < y + h; j++) {
						// Red, green and blue are taken from the packed pixel by shifting 16, 8
						// and 0 bits.
						rgb[0][k] = (source.pixels[i + j * source.width] >> 16)
								& 0xFF;
						rgb[1][k] = (source.pixels[i + j * source.width] >> 8)
								& 0xFF;
						rgb[2][k] = source.pixels[i + j * source.width] & 0xFF;
						k++;
					}
				}
				
				return rgb;
			}

			/**
			 * Compute the mean value for each channel in rgb
			 * 
			 * @param rgb
			 *            float matrix of 3xlen
			 * @return each value corresponds to the mean for the r,g,b channels, null if killed
			 */
			private float[] mean(float[][] rgb) {
				float[] m = new float[3];
				for (int h = 0; h < m.length; h++) {
					if (killCrtEffect) {
						m = null;
						break;
					}
					m[h] = 0;
					for (int i = 0; i < rgb[h].length; i++) {
						m[h] += rgb[h][i];
					}
					m[h] /= rgb[h].length;
				}
				
				return m;
			}

			/**
			 * Compute variations for each channel on rgb given its corresponding mean
			 * @param rgb
			 * @param m
			 * @return -1 if this is killed
			 */
			private float variation(float[][] rgb, float[] m) {
				float[] sd = new float[3];
				float ret;
				for (int h = 0; h < sd.length; h++) {
					if (killCrtEffect) {
						ret = -1;
						return ret;
					}
					for (int i = 0; i < rgb[h].length; i++) {
						sd[h] += sq(rgb[h][i] - m[h]);
					}
					// Sample standard deviation per channel, divided by n − 1; the three are
					// combined into one Euclidean length, so deviations of 10, 20 and 20 give 30.
					sd[h] /= rgb[h].length - 1;
					sd[h] = sqrt(sd[h]);
				}
				
				ret = dist(0, 0, 0, sd[0], sd[1], sd[2]);
				return ret;
			}


			/**
			 * Will save the image with the effect and also broadcast
			 * a new picture taken so that it will show up in the gallery app
			 */
			@Override
			public void saveAfterEffect() throws Exception {

				String path = genPathAndNameForImage(effect.getName());

				if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height)
				.save(path)) throw new IOException(path);
				
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
		
			}

			/**
			 * Recycle all the bitmaps
			 */
			@Override
			public void clear() {
				try {
					if (bg != null) {
						bg.delete();

						if (bg.getBitmap() != null)
							bg.getBitmap().recycle();
					}

					if (pg_alpha != null) {
						pg_alpha.delete();
						if (pg_alpha.getBitmap() != null)
							pg_alpha.getBitmap().recycle();

					}

					if (masked != null) {
						masked.delete();

						if (masked.getBitmap() != null)
							masked.getBitmap().recycle();
					}

					if (source != null) {
						source.delete();
						if (source.getBitmap() != null)
							source.getBitmap().recycle();

					}
				} catch (Exception e) {}

			}


	};

	
	}

    public void setSynapses (final String eff) {
        // Fills the picture with a grey gradient once, then keeps adding particles at random
        // spots, or at the pointer while pressed, that drift along a Perlin-noise flow field.
        // Particles closer than DIST are joined by faint lines in the photo's colours, building
        // the image up over frames.
        effect = new Synapses() {
            ParticleManager particles;

            private Random generator = new Random();
            boolean initBack = true;

            public int WIDTH = 0;
            public int HEIGHT = 0;

            public int MAX_AGE = 100;
            public int STEPS = 1500;
            public int DIST = 40;
            // Square of DIST, so distances can be compared without a square root.
            public int SQD = DIST * DIST;
            public final float SMOOTHNESS = 0.005f;

            int x = 0, y = 0;

            @Override
            public void setupEffectEnv() throws Exception {
                smooth();
                noFill();
                strokeWeight(1);
                colorMode(RGB, 255);

                WIDTH = previewImg.width;
                HEIGHT = previewImg.height;

                // The link distance is a twentieth of the shorter picture side: 810 gives 40 and
                // an SQD of 1600.
                DIST = Math.min(WIDTH, HEIGHT)/20;
                SQD = DIST * DIST;
            }

            @Override
            public void effectNarrative () throws Exception {
                if(initBack) {
                    background(0);
                    int c1 = color(255);
                    int c2 = color(140);

                    // Runs on the first frame only; setGradient sets the whole canvas background
                    // from a buffer, so repeating it would erase the lines.
                    setGradient(xMinPic, yMinPic, previewImg.width, previewImg.height, c1, c2, Y_AXIS);
                    // Built after setupEffectEnv has set DIST, WIDTH and HEIGHT, which its fields
                    // and constructor read.
                    particles = new ParticleManager(previewImg);

                    initBack = false;
                }

                // Pointer positions are shifted into picture coordinates; a touch outside the
                // picture gives a particle that is removed on its first update.
                if (mousePressed) particles.add(mouseX - xMinPic, mouseY - yMinPic);
                else {
                    // Adds a random spot plus its four diagonal neighbours where they exist, so
                    // links appear at once.
                    x = generator.nextInt(previewImg.width);
                    y = generator.nextInt(previewImg.height);
                    particles.add(x, y);
                    if (x-1 >= 0 && y-1 >= 0) particles.add(x - 1, y - 1);
                    if (x+1 < WIDTH && y-1 >= 0) particles.add(x + 1, y - 1);
                    if (x+1 < WIDTH && y+1 < HEIGHT) particles.add(x + 1, y + 1);
                    if (x-1 >= 0 && y+1 < HEIGHT) particles.add(x - 1, y + 1);
                }

                particles.update();
                particles.draw();
            }

            @Override
            public void saveAfterEffect () throws Exception {
                String path = genPathAndNameForImage(effect.getName());

                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void clear () {
                if (particles != null) particles.clear();
            }

            class ParticleManager {
                ArrayList<Particle> particles = new ArrayList<Particle>();
                /**
                 * Buckets span the canvas size, while particle positions are in picture
                 * coordinates, so only the top-left part of the grid is filled.
                 */
                HashGrid hg = new HashGrid(DIST, width, height);

                PImage buffer;
                int[][] INDICES;
                PVector[] DIRECTIONS;

                public void clear () {
                    try {
                        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
                            Particle element = it.next();
                            element.clear();
                            it.remove();
                        }
                        particles.clear();
                    } catch (Exception e) {}

                    try {
                        hg.delete();
                    } catch (Exception e) {}

                    try {
                        for (int i = 0; i < DIRECTIONS.length; i++) DIRECTIONS[i].clear();
                    } catch (Exception e) {}

                    INDICES = null;
                }

                ParticleManager(PImage img) {
                    buffer = img;
                    // Each pixel gets a direction index from Perlin noise at a small scale times
                    // STEPS, so nearby pixels get similar directions.
                    INDICES = new int[WIDTH][HEIGHT];
                    for (int y = 0; y < HEIGHT; y++) {
                        for (int x = 0; x < WIDTH; x++) {
                            INDICES[x][y] = (int) (noise(x * SMOOTHNESS, y * SMOOTHNESS) * STEPS);
                        }
                    }

                    DIRECTIONS = new PVector[STEPS];
                    for (int i = 0; i < STEPS; i++) {
                        // Direction i points at an angle of 0.5·i radians with length 0.1, so
                        // adjacent indices differ by half a radian.
                        DIRECTIONS[i] = new PVector(cos(i * 0.5f) * 0.1f,  sin(i * 0.5f) * 0.1f);
                    }
                }

                void add(int x, int y) {
                    particles.add(new Particle(x, y));
                }

                void update() {
                    // Dead particles are removed with i-- so the next one is not skipped; the grid
                    // is then rebuilt from the survivors.
                    for (int i = 0; i < particles.size(); i++) {
                        Particle p = particles.get(i);
                        p.update();
                        if (p.isDead()) particles.remove(i--);
                    }
                    hg.update((Iterable)particles);
                }

                void draw() {
                    for (Particle p : particles) {
                        for (Locable other : hg.nearElements(p)) {
                            // nearElements includes the particle itself, at distance 0.
                            int d = p.sqDistTo(other);
                            if (d <= SQD) {
                                PVector o = other.getLocation();
                                // Closer pairs draw more opaque lines: alpha 25 at distance 0
                                // falls to 0 at DIST.
                                int a = (int) map(d, 0, SQD, 25, 0);

                                beginShape(4);
                                // The pixel's alpha byte is ANDed with a while its RGB is kept, so
                                // an opaque photo pixel gets alpha exactly a.
                                stroke(buffer.pixels[(int)p.pos.x + (int)p.pos.y*WIDTH] & (a << 24 | 0x00FFFFFF));
                                vertex(xMinPic + p.pos.x, yMinPic + p.pos.y);
                                stroke(buffer.pixels[(int)o.x + (int)o.y*WIDTH] & (a << 24 | 0x00FFFFFF));
                                vertex(xMinPic + o.x, yMinPic + o.y);
                                endShape();
                            }
                        }
                    }
                }

                class Particle implements Locable {
                    PVector pos, vel;
                    int age;

                    public void clear () {
                        if (pos != null) pos.clear();
                        if (vel != null) vel.clear();
                    }

                    public Particle(int x, int y){
                        pos = new PVector(x, y);
                        vel = new PVector();
                        age = MAX_AGE;
                    }
                    @Override
                    public PVector getLocation() {
                        return pos;
                    }
                    boolean isDead(){
                        // This bounds test keeps floor(pos) a valid INDICES index whenever update
                        // reads it.
                        return (age == 0 ||
                                pos.x <= 0 || pos.x >= WIDTH ||
                                pos.y <= 0 || pos.y >= HEIGHT);
                    }
                    void update(){
                        age--;
                        // The velocity accumulates the field's direction on every step, so
                        // particles speed up as they travel.
                        if (!isDead()) vel.add(DIRECTIONS[INDICES[floor(pos.x)][floor(pos.y)]]);
                        pos.add(vel);
                    }
                    int sqDistTo (Locable other) {
                        PVector o = other.getLocation();
                        return (int)((pos.x - o.x)*(pos.x - o.x) + (pos.y - o.y)*(pos.y - o.y));
                    }
                }
            }

            class HashGrid {
                int bW, bH, rowB, colB;
                ArrayList<Locable>[] buckets;

                HashGrid(float distanceToCheck, int w, int h) {
                    // Bucket width is the first divisor of w from DIST − 1 upward: w 1080 and DIST
                    // 40 give 40 and 27 buckets across; bH is found the same way from h.
                    for (int i = (int)distanceToCheck - 1; i < w; i++) if (w % i == 0) { bW = i; break; }
                    for (int i = (int)distanceToCheck - 1; i < h; i++) if (h % i == 0) { bH = i; break; }

                    // rowB counts buckets across and colB counts buckets down; getInd uses rowB as
                    // the row stride.
                    rowB = w/bW;
                    colB = h/bH;
                    buckets = new ArrayList[rowB * colB];

                    // Fills every bucket with an empty list.
                    clear();
                }

                void delete () {
                    try {
                        for (int i = 0; i < buckets.length; i++) {
                            buckets[i].clear ();
                        }
                    } catch (Exception e) {}
                }

                void clear() {
                    for (int i = 0; i < buckets.length; i++) buckets[i] = new ArrayList<Synapses.Locable>();
                }

                int getCol (PVector location) { return (int)(location.x/bW); }
                int getRow (PVector location) { return (int)(location.y/bH); }
                int getInd (PVector location) { return getCol(location) + getRow(location) * rowB; }

                void update (Locable element) {
                    if (element == null) return;
                    buckets[getInd(element.getLocation())].add(element);
                }

                void update (Iterable<Locable> locations) {
                    clear();
                    for (Locable element : locations) update(element);
                }

                // Return the elements in the passed object's bucket (grid box) and in the buckets around it.
                ArrayList<Locable> nearElements(Locable element){
                    ArrayList<Locable> nearest = new ArrayList<Locable> ();
                    PVector l = element.getLocation();
                    int c = getCol(l), r = getRow(l);
                    // The ranges are clamped to the grid, so border cells look at fewer
                    // neighbours.
                    int iC = c-1 > 0 ? c-1 : 0;
                    int iR = r-1 > 0 ? r-1 : 0;
                    int eC = c+1 < rowB ? c+1 : rowB-1;
                    int eR = r+1 < colB ? r+1 : colB-1;

                    // c is reused as the running row offset r × rowB.
                    for (r=iR, c=r*rowB; r<=eR; c+=rowB, r++) {
                        for (int rc = iC; rc <= eC; rc++) nearest.addAll(buckets[c+rc]);
                    }
                    return nearest;
                }

                void displayGrid (int col){
                    stroke(col);
                    for (int r = 0, y = 0; r <= colB; r++, y += bH) line(0, y, width, y);
                    for (int c = 0, x = 0; c <= rowB; c++, x += bW) line(x, 0, x, height);
                }
            }
        };
    }

    public void setWaveGradient (final String name)
    {
        // Builds a rainbow wave background once and blends the photo over it with the current
        // blend mode; each press moves to the next mode and redraws once.
        effect = new WaveGradient(){

            private int transfIdx = 0;
            // Background built by generateBackground on the first run.
            private PImage backgrnd;
            private boolean init = true;
            {
                 backgrnd = createImage (previewImg.width, previewImg.height, RGB);
            }

            @Override
            public void setupEffectEnv() throws Exception {
                colorMode(RGB, 255f);
                noStroke ();
                frameCount = 0;
            }

            private void generateBackground () {
                float amplitude = 30;
                float angle = 0;
                float frequency = 0;

                float fillGap = 2.5f;
                int c;
                float py;

                int W = previewImg.width;
                int H = previewImg.height;

                // Rows run 75 px beyond both edges so the waves fill the picture; each row's
                // frequency is 0.002 higher than the last, so lower rows ripple faster.
                for(int i = -75; i < H + 75; i++) {
                    angle = 0;
                    frequency += 0.002;
                    for(float j = 0; j < W + 75; j += 1) {
                        py = i + sin(radians(angle)) * amplitude;
                        angle += frequency;
                        // Red follows the wave's displacement, green its complement and blue the
                        // column: a displacement of 15 with amplitude 30 gives red and green of
                        // 127.5.
                        c = color(abs(py - i) * 255 / amplitude,
                                255 - abs(py - i) * 255 / amplitude,
                                (float)(j * (255.0D / (W + 50))));

                        // Each point is also set up to 2 px along both diagonals, filling the gaps
                        // between wave rows.
                        for (int filler = 0; filler < fillGap; filler++) {
                            if (killCrtEffect) return;

                            backgrnd.set((int) (j - filler), (int) py - filler, c);
                            backgrnd.set((int) (j), (int) py, c);
                            backgrnd.set((int) (filler + j), (int) py + filler, c);
                        }
                    }
                }
            }

            @Override
            public void effectNarrative () throws Exception {
                // The background is generated on the first run only; later runs reuse it.
                if (init) {
                    generateBackground();
                    init = false;
                }

                try {
                    displayImage (backgrnd);
                    blend (previewImg, 0, 0, previewImg.width, previewImg.height, xMinPic, yMinPic, previewImg.width, previewImg.height,
                            transformation[transfIdx]);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                noLoop ();
            }

            @Override
            public void mousePressed() {
                // Modes cycle through the transformation list and wrap.
                transfIdx = (transfIdx + 1) % transformation.length;
                loop();
            }

            @Override
            public void saveAfterEffect () throws Exception {
                String path = genPathAndNameForImage(effect.getName());

                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void clear () {
                super.clear();
                try {
                    backgrnd.delete();
                } catch (Exception e) {}
            }
        };
    }

    public void setStarDust (final String name) {
        // Animates a sine pattern in polar form around the picture centre and blends the photo
        // over it on every frame; a press switches the blend mode.
        effect = new StarDust() {
            private float[] aTable;
            private float[] dTable;
            private float[] sineTable;

            private int transfIdx = 0;
            private int fc = 0;

            private int W = previewImg.width;
            private int H = previewImg.height;

            @Override
            public void setupEffectEnv() throws Exception {
                super.setupEffectEnv ();

                // The channel range 0–2 matches the values 1 + sin × sin, which lie between 0 and
                // 2.
                colorMode(RGB, 2);

                sineTable = new float[360]; // sine of each whole degree
                for(int i = 0; i < 360; i++) {
                    sineTable[i] = sin(radians(i));
                }

                // The log distance and angle from the centre are computed once per pixel, so each
                // frame only looks them up.
                dTable = new float[W * H];
                aTable = new float[W * H];

                float cx = W / 2;
                float cy = H / 2;
                int n = 0;
                for (int y = 0; y < H; y++) {
                    for (int x = 0; x < W; x++) {
                        // The centre pixel gets zeros instead of log 0.
                        if (x == cx && y == cy) {
                            dTable[n] = 0;
                            aTable[n] = 0;
                        } else {
                            // Every other integer pixel is at least 1 px away, so the log is 0 or
                            // more; with the angle shifted into 0–2π, every sine-table index below
                            // stays between 0 and 359.
                            dTable[n] = log(dist(x, y, cx, cy));
                            aTable[n] = atan2(y - cy, x - cx) + PI;
                        }

                        n++;
                    }
                }

                background(0);
            }

            @Override
            public void effectNarrative()
                    throws Exception {
                loadPixels();
                // The time term millis × 0.0005 shifts green and blue, which animates the pattern.
                float n = millis() * 0.0005f;
                for (int y = 0; y < H; y++) {
                    for (int x = 0; x < W; x++) {
                        int offset = x + W*y;
                        float d = dTable[offset];
                        float a = aTable[offset];
                        float r = 1 + sineTable[(int)degrees(8*d + a) % 360] * sineTable[(int)(degrees(a) * 3) % 360];
                        float g = 1 + sineTable[(359-(int)degrees(abs(8*d + a - HALF_PI - n)) % 360)] * sineTable[(int)(degrees(a) * 5) % 360];
                        float b = 1 + sineTable[(int)degrees(8*d + a + HALF_PI + n) % 360] * sineTable[(int)(degrees(a) * 7) % 360];

                        // Written straight into the canvas pixel array at the picture offset, with
                        // a row stride of width.
                        pixels[ xMinPic + x + (yMinPic + y)*width ] = color (r,g,b);
                    }
                }
                fc ++;

                updatePixels ();
                blend (previewImg, 0, 0, W, H, xMinPic, yMinPic, W, H, transformation[transfIdx]);
            }

            @Override
            public void saveAfterEffect () throws Exception {
                String path = genPathAndNameForImage(effect.getName());

                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void mousePressed() {
                super.mousePressed();
                transfIdx = (transfIdx + 1) % transformation.length;
            }

            @Override
            public void clear () {
                super.clear ();
                sineTable = null;
                dTable = null;
                aTable = null;
            }
        };

    }  /* end setStarDust */

    public void setColorRip(final String name)
    {
        effect = new ColorRip()
        {
            // Index into the blend mode list used for the final blend.
            private int id = 8;
            private int padding = 0;

            private float startY = yMinPic + padding;
            private int W = previewImg.width;
            private int H = previewImg.height;

            // Time of the last redraw in ms; starting at 0 lets the first frame draw once 3 s have
            // passed since the sketch started.
            private long prevTime = 0;
            private boolean toLoop = true;
            
            public void setupEffectEnv() throws Exception 
            {
                colorMode(RGB, 255);
                noStroke();
                smooth();
                
            }

            public void effectNarrative() throws Exception 
            {
                // Redraws at most once every 3000 ms; frames in between return at once and leave
                // the last image.
                if (millis() - prevTime < 3000) // redraw at most once every 3 seconds
                    return;
    
                prevTime = millis(); 
                
                if(killCrtEffect)
                    return;
                
                background(0);
                for (int i = 0; i < W; ++i)
                {
                    if(killCrtEffect)
                        return;
                    
                    // Draws one random-coloured shape per picture column, so later shapes cover
                    // earlier ones.
                    generate(padding, random(10), i);
                }

                fill(255);
                noStroke();
                // padding is 0, so these border rectangles have no area.
                rect(xMinPic, yMinPic, W, padding); // top
                rect(xMinPic, yMinPic, padding, H); // left
                rect(xMinPic, yMinPic + H - padding, W, padding); // bottom
                rect(xMinPic + W - padding, yMinPic, padding, H); // right
                
                blend(previewImg, 0, 0, W, H, xMinPic, yMinPic, W, H, transformation[id]);
                
                fill(0);
                // Black bars above and below the picture hide shapes that reach past it.
                rect(0, 0, width, yMinPic);
                rect(0, yMaxPic, width, height-yMaxPic);
            }

            // The shape runs across the picture top, down the left side to startY, then along a
            // path whose y wanders by up to randomness / 2 per pixel. Its starting height is
            // random, and the random(15) × index term lowers the upper bound for later columns.
            void generate(int padding, float randomness, int index)
            {
                // toLoop is only ever true in this effect, so this does not stop the loop.
                if (!toLoop)
                    noLoop();

                float newY = random(H - padding * 2 - random(15) * index);
                fill(random(255), random(255), random(255));
                noStroke();
                beginShape();
                
                vertex(xMinPic + W - padding, yMinPic + padding);
                vertex(xMinPic + padding, yMinPic + padding);
                vertex(xMinPic + padding, startY);
                for (int i = padding; i < W - padding; ++i)
                {
                    if(killCrtEffect)
                        return;
                    
                    newY = newY - randomness / 2 + random(randomness);
                    vertex(xMinPic + i, yMinPic + newY);
                }
                
                endShape();
            }

            public void mousePressed()
            {
            }

            public void saveAfterEffect() throws Exception
            {
                String path = genPathAndNameForImage(effect.getName());
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);

                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            public void clear()
            {
                
            }
        };
    }


    public void setBackgroundGradient(final String name)
    {
        // While the pointer is over the picture, repaints every picture pixel with a colour
        // gradient relative to the pointer and blends the photo over it.
        effect = new BackgroundGradient()
        {
            private int W = previewImg.width;
            private int H = previewImg.height;

            public void setupEffectEnv()
            {
                colorMode(RGB, 255);
                smooth();
                noStroke();

                // The starting pointer is the canvas centre, which lies inside the centred
                // picture, so the first frame draws.
                mouseX = width / 2;
                mouseY = height / 2;
            }

            public void effectNarrative()
            {
                if (!isMouseOverPic())
                    return;

                background(0);
                
                for (int i = 0; i < W; ++i)
                {
                    for (int j = 0; j < H; ++j)
                    {
                        int mx = mouseX - xMinPic;
                        int my = mouseY - yMinPic;
                        
                        // With the pointer 600 px into a 1000 px picture, pixel 100 gets red
                        // map(500) = 127, and every pixel gets blue map(100, −1000, 1000) ≈ 140.
                        int r = (int) map(mx - i, 0, W, 0, 255);
                        int g = (int) map(my - j, 0, H, 0, 255);
                        int b = (int) map(mx - W / 2, -W, W, 0, 255);
                        int c = color(r, g, b);
                       
                        set(xMinPic + i, yMinPic + j, c);
                    }
                }

                blend(previewImg, 0, 0, W, H, xMinPic, yMinPic, W, H, transformation[id]);
            }

            public void saveAfterEffect() throws Exception
            {
                String path = genPathAndNameForImage(effect.getName());
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

        };
    }


    public void setColoredPixellation(final String name)
    {
        // Each frame scatters random translucent squares over the picture on a 10 px grid, adds a
        // 200 px block of smaller squares at its corner and blends the photo on top; a press
        // switches the blend mode.
        effect = new ColoredPixellation()
        {
            private int alpha =100;
            private int W = previewImg.width;
            private int H = previewImg.height;

            public void setupEffectEnv() throws Exception
            {
                colorMode(RGB, 255);
                noStroke();
                smooth();
            }

            public void effectNarrative() throws Exception
            {
                background(0);
           
                // The squares are 20 px on a 10 px step, so each overlaps its neighbours and the
                // last row and column reach up to 20 px past the picture.
                for (int x = 0; x < W; x += 10)
                {
                    for (int y = 0; y < H; y += 10)
                    {
                        if(killCrtEffect)
                            return;
                        
                        fill(random(0, 255), random(0, 255), random(0, 255), alpha);
                        noStroke();
                        rect(xMinPic + x, yMinPic + y, 20, 20);
                    }
                }


                int x = 0, y = 0;
                // Twenty rows of twenty 10 px squares: x wraps at 200 and y stops at 200.
                while (y < 200)
                {
                    
                    if(killCrtEffect)
                        return;
                    
                    fill(random(0, 255), random(0, 255), random(0, 255), alpha);

                    noStroke();
                    rect(xMinPic + x, yMinPic + y, 10, 10);

                    x += 10;
            
                    if (x == 200)
                    {
                        x = 0;
                        y = y + 10;
                    }
                }
               
                blend(previewImg, 0, 0, previewImg.width, previewImg.height, xMinPic, yMinPic, previewImg.width, previewImg.height, transformation[id]);
            }

            public void saveAfterEffect() throws Exception
            {
                String path = genPathAndNameForImage(effect.getName());
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));

            }

            public void mousePressed() 
            {
                id = (id+1) % transformation.length;
            }
        };
    }


    public void setPrism(final String name)
    {
        // Draws the photo and 24 translucent coloured squares circling its centre, each turned
        // with its position; t grows on every frame, which spins the ring. A press pauses or
        // resumes.
        effect = new Prism()
        {
            private int W = previewImg.width;
            private int H = previewImg.height;

            private float t;
            private float start_t;
            private float rotate;

            private int num_squares;
            private float square_size;
            private boolean toLoop = true;

            public void setupEffectEnv() throws Exception
            {
                colorMode(HSB, 255);
                background(0);

                num_squares = 24;
                t = 0;
            }

            public void effectNarrative() throws Exception
            {
                // Drawing the photo on each frame wipes the previous squares inside the picture.
                image(previewImg, width / 2, height / 2);
                // Half-diagonal π/2 ≈ 1.57 in a space from −2.5 to 2.5 on each axis, mapped onto
                // the picture; the square centres lie on a circle of radius 1.
                square_size = HALF_PI;
                t += PI * 0.025f;

                start_t = t;
                for (int i = 0; i < num_squares; ++i)
                {
                    // Each square is 1/24 of a turn further on; t is restored afterwards, so only
                    // the 0.025π per frame remains.
                    t += TWO_PI / num_squares;
                    rotate = -0.25f * t;
                    float cx = 1 * cos(t);
                    float cy = 1 * sin(t);

                    // find system coordinates for four square vertices
                    float sx1 = map(square_size * cos(PI * 0.25f + rotate) + cx, -2.5f, 2.5f, 0, W);
                    float sx2 = map(square_size * cos(PI * 0.75f + rotate) + cx, -2.5f, 2.5f, 0, W);
                    float sx3 = map(square_size * cos(PI * 1.25f + rotate) + cx, -2.5f, 2.5f, 0, W);
                    float sx4 = map(square_size * cos(PI * 1.75f + rotate) + cx, -2.5f, 2.5f, 0, W);

                    // y maps to H at −2.5 and to 0 at 2.5, so positive y points up; a centre x of
                    // 1 maps to 3.5 / 5 = 70 % of the width.
                    float sy1 = map(square_size * sin(PI * 0.25f + rotate) + cy, -2.5f, 2.5f, H, 0);
                    float sy2 = map(square_size * sin(PI * 0.75f + rotate) + cy, -2.5f, 2.5f, H, 0);
                    float sy3 = map(square_size * sin(PI * 1.25f + rotate) + cy, -2.5f, 2.5f, H, 0);
                    float sy4 = map(square_size * sin(PI * 1.75f + rotate) + cy, -2.5f, 2.5f, H, 0);
                    noStroke();
                    // Hue spreads over the squares by index.
                    float h = map(i, 0, num_squares, 0, 255);

                    fill(h, 255, 255, 20);
                    quad(xMinPic + sx1, yMinPic + sy1, xMinPic + sx2, yMinPic + sy2, xMinPic
                            + sx3, yMinPic + sy3, xMinPic + sx4, yMinPic + sy4);
                }
                t = start_t;
            }

            
            public void saveAfterEffect() throws Exception
            {
                String path = genPathAndNameForImage(effect.getName());
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }
            
            public void mousePressed()
            {
                toLoop = !toLoop;

                if (toLoop)
                    loop();
                else
                    noLoop();
            }
        };
    }

    public void setOldPhoto(final String name) {

        // Reveals the photo pixel by pixel with two walkers that each paint into their own
        // transparent image: one follows strong colour edges and the other moves at random. Each
        // frame gives each walker 80 moves and shows both images, tinted at alphas 200 and 100,
        // until each has revealed its share.
        effect = new OldPhoto() {

            private RandomWalk[] walk;
            private PImage background = createImage(previewImg.width, previewImg.height, ARGB);


            @Override
            public void setupEffectEnv() throws Exception {
                colorMode(RGB, 255.0f);


                walk = new RandomWalk[2];
                // Walker 0 follows edges until 30 % of its image is revealed; walker 1 wanders at
                // random until 50 %.
                walk[0] = new RandomWalk(background, (int) random(previewImg.width), (int) random(previewImg.height), false, 200, 0.3f);
                walk[1] = new RandomWalk(background, (int) random(previewImg.width), (int) random(previewImg.height), true, 100, 0.5f);

            }

            @Override
            public void effectNarrative() throws Exception {
                background(0);
                // Clearing on every frame is fine because progress lives in the walkers' images,
                // which are redrawn in full.
                int i;
                for (i = 0; i < 80; i++) {
                    for (int j = 0; j < walk.length; j++) {
                        if(killCrtEffect)return;
                        walk[j].move();
                    }
                }

                for (i = 0; i < walk.length && !killCrtEffect; i++) {
                    walk[i].display();
                }


            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void clear() {
                if (walk != null) {
                    for (int i = 0; i < walk.length; i++) {
                        walk[i].clear();

                    }
                }
                try{
                    background.delete();
                    background = null;
                }catch (Exception ex){}
            }


            class RandomWalk {

                int HEIGHT;
                int WIDTH;

                PImage displayImg;
                int emptyPix;
                PImage walkImg;
                PImage bg;
                int x, y;
                boolean randomWalk;
                int a;
                float completness;


                RandomWalk(PImage bg, int x, int y, boolean randomWalk, int a, float completness) {
                    this.bg = bg;
                    this.x = x;
                    this.y = y;
                    this.randomWalk = randomWalk;
                    this.a = a;
                    this.completness = completness;

                    init();
                }

                void init() {
                    walkImg = createImage(previewImg.width, previewImg.height, ARGB);
                    displayImg = createImage(previewImg.width, previewImg.height, ARGB);
                    walkImg.loadPixels();
                    displayImg.loadPixels();


                    for (int i = 0; i < displayImg.pixels.length; i++) {
                        // Transparent white marks a pixel as not yet revealed; the walks compare
                        // against this value.
                        walkImg.pixels[i] = color(255, 0);
                    }
                    walkImg.updatePixels();
                    arrayCopy(walkImg.pixels, displayImg.pixels);
                    displayImg.updatePixels();

                    // Starts at one less than the pixel count; each newly revealed marked pixel
                    // lowers it.
                    emptyPix = displayImg.pixels.length - 1;

                    WIDTH = previewImg.width;
                    HEIGHT = previewImg.height;

                }

                void display() {
                    // The tint stays set after drawing; RandomWalk.clear and the next effect's
                    // first frame reset it.
                    tint(255, a);
                    image(displayImg, width / 2, height / 2);
                }

                void updateDisplayImage() {
                    int c = walkImg.pixels[y * walkImg.width + x];
                    // The random walker that lands on an already revealed pixel keeps stepping at
                    // random through recursion; deep recursion is cut short by catching
                    // StackOverflowError and taking one plain step.
                    if (randomWalk && c != color(255, 0)) {
                        try {
                            randomMove();
                        } catch (StackOverflowError e) {
                            createNewPos(randomDir());
                        }

                    } else {
                        // Copies the photo pixel into the walk image and writes it, multiplied
                        // with bg, into the display image.
                        walkImg.pixels[y * displayImg.width + x] = previewImg.pixels[y * previewImg.width + x];
                        int blendC = blendColor(walkImg.pixels[y * displayImg.width + x], bg.pixels[y * displayImg.width + x], MULTIPLY);
                        displayImg.pixels[y * displayImg.width + x] = blendC;
                        walkImg.updatePixels();
                        displayImg.updatePixels();

                        if (c == color(255, 0)) {
                            emptyPix--;
                        }
                    }


                }

                boolean checkValid(int x_, int X, int y_, int Y) {
                    return !(x_ >= WIDTH || x_ < 0 || y_ >= HEIGHT || y_ < 0 || (y_ == Y && x_ == X));
                }

                PVector[] createPosArray(int X, int Y, int size) {
                    ArrayList alPV = new ArrayList();
                    int x_ = X - size;
                    int y_ = Y - size;
                    // Nine cells cover the 3 × 3 block around (X, Y), the only size used here; it
                    // returns the unrevealed cells inside the picture, excluding the centre.
                    for (int i = 0; i < 9; i++) {
                        if (checkValid(x_, X, y_, Y)) {
                            int c = walkImg.pixels[constrain(walkImg.width * y_ + x_, 0, walkImg.pixels.length - 1)];
                            if (c == color(255, 0)) alPV.add(new PVector(x_, y_));
                        }
                        x_++;
                        if (x_ > X + size) {
                            x_ = X - size;
                            y_++;
                        }
                    }
                    return PVectorArrayListToArray(alPV);
                }

                float getCompletness() {
                    // Share still allowed: completness × 100 minus the revealed percentage. With
                    // 0.3 and 25 % revealed it gives 5, so the walker continues; move stops once
                    // the value falls below 0.
                    return this.completness * 100 - (100 - (float) emptyPix / displayImg.pixels.length * 100);
                }

                PImage getBackground() {
                    return bg;
                }

                boolean getIsFinished() {
                    double compln = this.completness * 100.0 - (100.0 - (float) emptyPix / displayImg.pixels.length * 100.0);
                    return !(compln >= 0);
                }

                PVector[] PVectorArrayListToArray(ArrayList alPV) {
                    PVector[] aPV = new PVector[alPV.size()];
                    for (int i = 0; i < aPV.length; i++) {
                        aPV[i] = (PVector) alPV.get(i);
                    }
                    return aPV;
                }

                void move() {
                    double compln = this.completness * 100.0 - (100.0 - (float) emptyPix / displayImg.pixels.length * 100.0);

                    if (compln >= 0) {
                        if (randomWalk) randomMove();
                        else interestingMove();
                    }
                }

                void interestingMove() {
                    // Picks the free neighbour whose own free neighbours differ most from it in
                    // colour, breaking ties with a coin flip. Below a difference of 5 it also
                    // takes a random step after moving, so flat areas are left quickly; with no
                    // free neighbour it steps at random.
                    PVector[] neighbors = createPosArray(x, y, 1);
                    int pos = 0, dif = 0;
                    for (int i = 0; i < neighbors.length; i++) {
                        int dir = (int) random(2);
                        PVector[] feld = createPosArray((int) neighbors[i].x, (int) neighbors[i].y, 1);
                        int val = difference((int) neighbors[i].x, (int) neighbors[i].y, feld);
                        if (dir == 0) {
                            if (val >= dif) {
                                pos = i;
                                dif = val;
                            }
                        } else {
                            if (val > dif) {
                                pos = i;
                                dif = val;
                            }
                        }
                    }
                    if (neighbors.length != 0) {
                        if (dif < 5) {
                            createNewPos(getDirByPos((int) neighbors[pos].x, (int) neighbors[pos].y));
                            updateDisplayImage();
                            randomMove();
                        } else {
                            createNewPos(getDirByPos((int) neighbors[pos].x, (int) neighbors[pos].y));
                            updateDisplayImage();
                        }
                    } else {
                        randomMove();
                    }
                }

                int getDirByPos(int X, int Y) {
                    // Direction codes 0–7 run top-left, top, top-right, left, right, bottom-left,
                    // bottom, bottom-right, matching createNewPos.
                    int dir = 0;
                    if (X < x && Y < y) dir = 0;
                    else if (X == x && Y < y) dir = 1;
                    else if (X > x && Y < y) dir = 2;
                    else if (X < x && Y == y) dir = 3;
                    else if (X > x && Y == y) dir = 4;
                    else if (X < x && Y > y) dir = 5;
                    else if (X == x && Y > y) dir = 6;
                    else if (X > x && Y > y) dir = 7;
                    return dir;
                }

                int difference(int X, int Y, PVector[] feld) {
                    int dif = 0;
                    int r = (int) red(previewImg.pixels[previewImg.width * Y + X]);
                    int g = (int) green(previewImg.pixels[previewImg.width * Y + X]);
                    int b = (int) blue(previewImg.pixels[previewImg.width * Y + X]);
                    for (int i = 0; i < feld.length; i++) {
                        int x_ = (int) feld[i].x;
                        int y_ = (int) feld[i].y;
                        int r_ = (int) red(previewImg.pixels[previewImg.width * y_ + x_]);
                        int g_ = (int) green(previewImg.pixels[previewImg.width * y_ + x_]);
                        int b_ = (int) blue(previewImg.pixels[previewImg.width * y_ + x_]);
                        dif += abs(r - r_) + abs(g - g_) + abs(b - b_);
                    }
                    // Mean absolute RGB difference per neighbour; an empty list divides 0 by 0,
                    // and casting that NaN to int gives 0.
                    return (int) ((float) dif / feld.length);
                }

                void randomMove() {
                    createNewPos(randomDir());
                    updateDisplayImage();
                }

                void createNewPos(int dir) {
                    switch (dir) {
                        case 0:
                            x--;
                            y--;
                            break; //top left
                        case 1:
                            y--;
                            break; //top
                        case 2:
                            x++;
                            y--;
                            break; //top right
                        case 3:
                            x--;
                            break; //left
                        case 4:
                            x++;
                            break; //right
                        case 5:
                            x--;
                            y++;
                            break; //bottom left
                        case 6:
                            y++;
                            break; //bottom
                        case 7:
                            x++;
                            y++;
                            break; //bottom right
                        default:
                            break;
                    }
                    // Steps are clamped, so a walker at an edge may stay in place.
                    x = constrain(x, 0, previewImg.width - 1);
                    y = constrain(y, 0, previewImg.height - 1);
                }

                int randomDir() {
                    return (int) random(8);
                }

                public void clear() {
                    tint(255);
                    try{
                        displayImg.delete();
                        walkImg.delete();


                        displayImg = null;
                        walkImg=null;
                    }catch (Exception ex){}
                }
            }
        };
    }


    public void setTriTonePattern(final String name) {


        // Covers the canvas with a grid of 41 px tiles and circles in three hues a third of the
        // colour wheel apart, then blends the photo over them. Every 1.5 s the hues change while
        // the layout stays the same; a press pauses or resumes.
        effect = new TriTonePattern() {

            int cols;
            int rows;
            int sTile = 41;

            int c0;
            int c1;
            int c2;

            int [][] me;
            // mr holds one colour per tile and me one per grid corner for the circles.
            int [][] mr;
            long prevTime = 0;
            boolean noLoop = false;

            @Override
            public void setupEffectEnv() throws Exception {
                noStroke();
                colorMode(HSB, 360, 100, 100);
                changeColor();
                initializeMatrix();
                changeMatrix();
                background(0);
            }

            @Override
            public void mousePressed() {
                noLoop = !noLoop;
                if(noLoop) noLoop();
                else loop();
            }

            @Override
            public void effectNarrative() throws Exception {
                // Redraws at most every 1500 ms, picking a new hue triad each time.
                if (millis() - prevTime > 1500) {
                    prevTime = millis();
                    changeColor();

                    int i,j;
                    for(i = 1; i < cols-1; i++){
                        for(j = 1; j < rows-1; j++){
                            switch (mr[i][j]) {
                                case 0:  fill(c0);
                                    break;
                                case 1:  fill(c1);
                                    break;
                                case 2:  fill(c2);
                                    break;
                                default: fill(255);
                                    break;
                            }
                            // Only tiles whose top-left corner lies within the picture bounds are
                            // drawn.
                            if((i-1)*sTile < xMaxPic && (i-1)*sTile >= xMinPic && (j-1)*sTile < yMaxPic && (j-1)*sTile >= yMinPic){
                                rect((i-1)*sTile, (j-1)*sTile, sTile, sTile);
                            }
                        }
                    }
                    for(i = 1; i < cols; i++){
                        for(j = 1; j < rows; j++){
                            switch (me[i][j]) {
                                case 0:  fill(c0);
                                    break;
                                case 1:  fill(c1);
                                    break;
                                case 2:  fill(c2);
                                    break;
                                default: fill(255);
                                    break;
                            }
                            // Circles are centred on grid corners, and the bounds test applies to
                            // the centre; they are drawn after the tiles.
                            if((i-1)*sTile <= xMaxPic && (i-1)*sTile >= xMinPic && (j-1)*sTile <= yMaxPic && (j-1)*sTile >= yMinPic){
                                ellipse((i-1)*sTile, (j-1)*sTile, sTile, sTile);
                            }
                        }
                    }

                    // id here belongs to TriTonePattern, and this effect does not change it.
                    blend(previewImg, 0, 0, previewImg.width, previewImg.height, xMinPic, yMinPic, previewImg.width, previewImg.height, transformation[id]);

                    //maschieren
                    fill(0);
                    // Black bands on all four sides cover tiles and circles that reach past the
                    // picture.
                    rect(0,0,width, yMinPic);
                    rect(0,yMaxPic,width, height-yMaxPic);
                    rect(0,yMinPic,xMinPic, yMaxPic);
                    rect(xMaxPic,yMinPic,width-xMaxPic, yMaxPic);


                }

            }

            void initializeMatrix(){
                // Two extra columns and rows make the grid cover the canvas edge. Row and column 0
                // hold 4, outside the 0–2 colour range, so the first real row and column have no
                // neighbour they must differ from.
                cols = width/sTile+2;
                rows = height/sTile+2;

                me = new int[cols][rows];
                for(int i = 0; i < cols; i++) me[i][0] = 4;
                for(int j = 0; j < rows; j++) me[0][j] = 4;


                mr = new int[cols-1][rows-1];

            }

            void changeMatrix(){
                // Each corner takes a colour different from its left and upper neighbours; with
                // three colours and at most two excluded, the retry loop always has a choice.
                for(int i = 1; i < cols; i++){
                    for(int j = 1; j < rows; j++){
                        int r = (int)random(3);

                        while(r == me[i-1][j]||r == me[i][j-1]) r = (int)random(3);
                        me[i][j] = r;
                    }
                }

                // Each tile takes the colour of its matching diagonal, chosen at random when both
                // diagonals match, and otherwise me[i+1][j].
                for(int i = 1; i < cols-1; i++){
                    for(int j = 1; j < rows-1; j++){
                        boolean dia1,dia2;
                        dia1 = me[i][j]   == me[i+1][j+1] ? true:false;
                        dia2 = me[i+1][j] == me[i][j+1]   ? true:false;

                        if(dia1 && dia2){
                            if((int)random(2) == 0)mr[i][j] = me[i][j];
                            else mr[i][j] = me[i+1][j];
                        }else if(dia1) mr[i][j] = me[i][j];
                        else mr[i][j] = me[i+1][j];
                    }
                }
            }


            void changeColor(){
                // Hue triad of c, c + 120 and c + 240 modulo 360: c 100 gives 100, 220 and 340.
                float c = random(360);

                c0 = color(c, 75,100);
                c1 = color((120+c)%360, 75,100);
                c2 = color((240+c)%360, 75,100);
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path)) throw new IOException(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }
        };
    }



    //-------------------------------------------
    private void loadingScreenPopulate(PGraphics buf) {
        // Draws the loading screen into buf once: four rings of pulsing dots around the canvas
        // centre, alternating in direction, and text right-aligned to end at the innermost ring
        // radius. With factorLoading 1 the ring radii are 30, 80, 130 and 180 px.
        int xmin = width;
        buf.beginDraw();
        buf.background(0);
        buf.noStroke();

        // ROTATION FOR CIRCLES
        buf.translate(width / 2, height / 2);
        // The translation sits outside push and pop, so the text below is also placed relative to
        // the centre; only the rotation is undone.
        buf.pushMatrix();
        buf.rotate(r);
        // DRAW CIRCLES
        for (int i = 0; i < num; i++) {
            int dir = (i % 2 == 0) ? -1 : 1;// direction of movement
            int x = (factorLoading * 30) + (i * 50*factorLoading); // radius of circle
            createCircle(x, dir, i,buf);
            xmin = Math.min(xmin, x);

        }
        buf.popMatrix();

        theta += 2*PI/steps;
        r = theta/circles;
        //text changing
        int fontSize = 50 * factorLoading;
        PFont font = createFont("Georgia", fontSize);
        // The text goes through loadingScreen, which is the same object as buf when called from
        // createObjects.
        loadingScreen.textFont(font, fontSize);
        loadingScreen.textAlign(RIGHT, BOTTOM);
        loadingScreen.fill(255, 255, 255, 80);
        loadingScreen.text("Loading...", xmin, 0);
        buf.endDraw();

    }

    // function for creating a circle
    private void createCircle(int x, int dir, int col, PGraphics buf) {
        // Places the circles evenly around a ring of radius x. Dot size and alpha follow a sine of
        // the shared phase offset by position, so a wave runs around each ring. The largest size
        // goes from 5 at the centre to 60 at half the width: radius 130 on a 1080 canvas gives
        // about 18.2, and the smallest is a tenth of that.
        for (int i = 0; i < circles; i++) {
            buf.pushMatrix();
            float offSet = (2 * PI / circles) * i;
            buf.rotate(offSet);
            float max = map(x, 0, width / 2, 5 * factorLoading, 60 * factorLoading);
            float min = max / 10f;
            float sz = map(sin(r + theta * dir + offSet), -1, 1, min, max);
            float a = map(sin(r + theta * dir + offSet), -1, 1, 100, 255);
            buf.fill(255, a);
            buf.ellipse(x, 0, sz, sz);
            buf.popMatrix();
        }
    }
    //-----------------------------------------

    private void displayInstructions(String effectType) {
        // Picks the help text with the same name tests as applyEffectTransition, later matches
        // overriding earlier ones, and shows it as a long toast unless it is empty; effects
        // without a match show nothing. It reads the effectFile field rather than effectType.
        String instruction = null;
        if (ColourStripes.effectIconFileName.contains(effectFile)) {
            instruction = ColourStripes.instruction;
        }
        if (Etching.effectIconFileName.contains(effectFile)) {
            instruction = Etching.instruction;
        }
        if (ImageTiles.effectIconFileName.contains(effectFile)) {
            instruction = ImageTiles.instruction;
        }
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
        if (instruction != null && !instruction.isEmpty()) {
            Toast.makeText(getActivity().getApplicationContext(), instruction, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs once, guarded by closed: it raises the kill flag so running loops return, stops frames,
     * stops the three workers, frees the loading screen, the effect and the preview, and destroys
     * the sketch. The release steps sit in try blocks whose failures are ignored, so later steps
     * still run.
     */
    public void close() {
        if (!closed) {
            killCrtEffect = true;
            noLoop();
            stop();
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
            closed = true;
        }
    }



    /**
     * Starts three daemon threads that work from previewImg while the user picks an effect; they
     * read the preview without changing it. Deformation and Outline draw from their results, and
     * MaintainSpot draws from the blur.
     */
    private void workInBackgroundSlowEffects() {
        blurredImage = new BackgroundWorkerThread(MaintainSpot.effectIconFileName) {
            @Override
            public PGraphics doWork() {
                PGraphics graphics = null;
                try {
                    PImage gr = previewImg.get();
                    // Blurs a copy so previewImg itself stays sharp; a failure returns null.
                    gr.filter(BLUR, MaintainSpot.defaultBlur);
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
                float gCt1 = 0.222f, gCt2 = 0.707f, gCt3 = 0.071f, x1, y1, x2, y2, d1, d2, w;
                int c1, c2, greyscale1, greyscale2;
                boolean white;
                try {
                    // The background is randomly white or black.
                    white = new Random().nextBoolean();
                } catch (Exception ex) {
                    return null;
                }
                int backgr = white ? 255 : 0;
                PGraphics gr = createConvenientSizePGraphics(previewImg.width, previewImg.height);
                gr.beginDraw();
                gr.smooth();
                gr.colorMode(RGB, 255);
                gr.background(backgr);
                gr.endDraw();

                try {
                    // Uses the same line rules as computeDeformation, but in buffer coordinates; a
                    // kill request returns null.
                    if (isKill()) {
                        return null;
                    }
                    gr.beginDraw();
                    for (int gridX = 0; gridX < previewImg.width; gridX++) {//loop through grid
                        for (int gridY = 0; gridY < previewImg.height; gridY++) {
                            if (isKill()) {
                                return null;
                            }
                            c1 = previewImg.pixels[gridY * previewImg.width + gridX];
                            greyscale1 = round(red(c1) * gCt1 + green(c1) * gCt2 + blue(c1) * gCt3);
                            w = map(greyscale1, 0, 255, 5, 0.2f);
                            gr.strokeWeight(w * mouseYFactor + 0.1f);
                            // The neighbour column is clamped to the last column, as in
                            // computeDeformation.
                            c2 = previewImg.get(min(gridX + 1, previewImg.width - 1), gridY);
                            gr.stroke(c2);
                            greyscale2 = (int) (red(c2) * gCt1 + green(c2) * gCt2 + blue(c2) * gCt3);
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

        // Sets Outline.NP from the picture size before the worker allocates arrays of that length.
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

            void creaPunts() throws Exception {
                // picks random points with enough local brightness variation, keeping them apart
                Outline.punts = new float[Outline.NP][2];
                // The threshold on local deviation starts at 28 and the minimum distance at 6 px;
                // both adapt below when candidates keep failing.
                Outline.cpunts = new int[Outline.NP];
                Outline.usat = new int[Outline.NP];
                Outline.THR = 28.0f;
                Outline.MD = 6.0f;
                int nint1 = 0;
                int nint2 = 0;
                int x, y, B = 3, k, i;//border
                float f;
                boolean tooClose;
                k = 0;
                while (k < Outline.NP) {
                    // Candidates stay at least B = 3 px inside each edge, so fVar's 7 × 7 window
                    // stays in the picture.
                    x = B + (int) random(previewImg.width - 2 * B);
                    y = B + (int) random(previewImg.height - 2 * B);
                    tooClose = false;
                    if (Outline.MD > 0.0) {//si vale 0 no se comprueba el mindist
                        // Rejects the candidate if any accepted point is closer than MD.
                        for (i = 0; !tooClose && i < k; i++) {
                            if (isKill()) {
                                return;
                            }
                            if (dist(x, y, Outline.punts[i][0], Outline.punts[i][1]) < Outline.MD) {
                                tooClose = true;
                            }
                        }
                    }
                    if (!tooClose) {// no point closer than MD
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
                            // Ten low-variation candidates in a row divide both THR and MD by 1 +
                            // 1/(points left): with 4 points left, 28 becomes 22.4.
                            if (++nint2 >= 10) {
                                Outline.THR = (float) (Outline.THR / (1 + 1.0 / (float) (Outline.NP - k)));
                                Outline.MD = (float) (Outline.MD / (1 + 1.0 / (float) (Outline.NP - k)));
                                nint2 = 0;
                            }
                        }
                    } else {// too close to an existing point
                        // Ten crowded candidates in a row halve MD and multiply THR by 1.618.
                        if (++nint1 >= 10) {
                            Outline.MD = Outline.MD / 2;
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
                // Takes the mean brightness of the 7 × 7 window, then √(sum of squared deviations)
                // / 7, which equals the population standard deviation because 7² = 49 is the
                // window size.
                int B = 3;
                float m = 0, v = 0;
                int k1, k2, c;
                for (k1 = -B; k1 <= B; k1++) {
                    for (k2 = -B; k2 <= B; k2++) {
                        if (isKill()) {
                            return 0;
                        }
                        c = previewImg.pixels[(y + k1) * previewImg.width + (x + k2)];
                        m += brightness(c);
                    }
                }
                m /= (2 * B + 1) * (2 * B + 1);//mean
                for (k1 = -B; k1 <= B; k1++) {
                    for (k2 = -B; k2 <= B; k2++) {
                        if (isKill()) {
                            return 0;
                        }
                        c = previewImg.pixels[(y + k1) * previewImg.width + (x + k2)];
                        v += (brightness(c) - m) * (brightness(c) - m);
                    }
                }
                return sqrt(v) / 7;

            }

            @Override
            public void close() {
                // Also drops Outline's shared point arrays.
                super.close();
                Outline.punts = null;
                Outline.cpunts = null;
                Outline.usat = null;
            }
        };//outlineWork

        outlineWork.start();

    }


    /**
     * Paints a linear gradient from c1 to c2 over the rectangle, one line per row or column, into
     * a canvas-sized buffer and sets it as the background. Processing's background(image) needs an
     * image of the canvas size, hence the full-size buffer.
     */
    void setGradient(int x, int y, float w, float h, int c1, int c2, int axis) {

        PGraphics pg = createConvenientSizePGraphics(width, height);

        pg.noFill();
        pg.smooth();
        pg.beginDraw();

        if (axis == Y_AXIS) {  // Top to bottom gradient
            for (int i = y; i <= y + h; i++) {
                // inter runs from 0 to 1 across the rectangle, both edges included: with y 555 and
                // h 810, row 960 gets 0.5.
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
        background(pg);
        try {
            pg.delete();
            pg.getBitmap().recycle();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs doWork once on a named daemon thread and keeps its result in canvas; ready becomes true
     * when doWork returns, even if it returned null or was stopped.
     */
    private class BackgroundWorkerThread {

        private boolean ready = false;
        private volatile boolean kill = false;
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
                    // A kill before the thread runs skips doWork, and ready then stays false.
                    if (!kill) {
                        canvas = doWork();
                        ready = true;
                    }
                }
            };
            thread = new Thread(runnable, threadName);
            // A daemon thread does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Subclasses override this and it runs on the worker thread; the Deformation and Outline
         * workers poll isKill in their loops to stop early.
         */
        public PGraphics doWork() {
            //to override
            return null;
        }

        public PGraphics getCanvas() {
            return canvas;
        }

        /**
         * Sets the kill flag once and wakes any thread waiting on this object.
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
         * Kills the worker, then drops the thread and deletes the result buffer without waiting; a
         * doWork that polls isKill stops at its next check.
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
}
