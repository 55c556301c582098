package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;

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
import java.io.InputStream;

import oldprocessing.core.PApplet;
import oldprocessing.core.PGraphics;
import oldprocessing.core.PImage;
import oldprocessing.core.PVector;

public class Mask2DPApplet extends PApplet {

    enum EFFECT_STATE {
        LOADING, EXECUTE, SAVE, DEFAULT
    }
    private BaseEffect effect;
    private String folderPath;
    private String myPicturePath;
    private PImage previewImg;           //display area picture.
    private float r;
    private float theta;

    private int xMaxPic;   //x,y positions on display if the picture.
    private int xMinPic;
    private int yMaxPic;
    private int yMinPic;
    private PGraphics loadingScreen = null;
    private final int textureSize = ComputeSize.getMaxTextureSize();
    private GesturesJava2D gestures = new GesturesJava2D(100, 50, this);
    private EFFECT_STATE effectStatus = EFFECT_STATE.DEFAULT; //indicate if we need to save modified pictures or reset.
    private boolean setupDone = false;
    private boolean killCrtEffect = false;
    public boolean closed = false;
    private String effectFile = null;   //contains the name of the effect currently selected to be executed.
    private int num = 4;
    int circles = 20;
    private int steps = 120;
    int factorLoading = 1;
    BackgroundWorkerThread deformationWork = null;
    BackgroundWorkerThread outlineWork = null;
    BackgroundWorkerThread blurredImage = null;

    int Y_AXIS = 1;
    int X_AXIS = 2;

    // ======================================================================================================================
    //Gestures that can be used to control some of the effects.

    public void swipeUp() {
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
        // Only the down and up positions are recorded for swipe detection. Moves are ignored.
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
        // The event is passed on so Processing's own mouse handling, and with it mousePressed and
        // mouseReleased, still fires.
        return super.surfaceTouchEvent(event);
    }
    //=======================================================================================================================

    //JAVA methods for Android platform to pass application parameters to the applet.

    //sets the picture path in the sketch.
    public void selectedPicture(String fileName) {
        extractFilePathAndName(fileName);
    }

    //  -------------------------------------------------------------------------------------------------------------------------------------------------

    private void extractFilePathAndName(String fileName) {
        myPicturePath = fileName;
        String myPictureName = null;
        String[] splits = fileName.split("/");
        // folderPath is set only when the path has a '/' and the file name does not start at index
        // 0. Otherwise it keeps its previous value.
        if (splits.length >= 2) {
            myPictureName = splits[splits.length - 1];
        }
        assert myPictureName != null;
        int index = fileName.indexOf(myPictureName);
        if (index > 0) {
            folderPath = fileName.substring(0, index);
        }
    }
    //  ----------------------------------------------------------------------------------------------------------------------------------------

    private void createObjects() throws Exception {
        effect = null;
        // The factor is computed with integer division. A width of 2560 gives 2, and any width
        // under 2560, including under 1280, gives 1.
        factorLoading = Math.max(width / 1280, 1);   //upgrade loading by a factor depending on screen size.

        loadingScreen = createConvenientSizePGraphics(width, height);

        loadingScreenPopulate(loadingScreen);   //draw background for loading phase.
        loadPreviewImage();
        calcPicPositionOnCanvas();
    }

    private void calcPicPositionOnCanvas() {
        // Centres the picture to match imageMode(CENTER) with the image drawn at the canvas
        // middle. For example, a 1080 px wide canvas and a 1000 px preview give xMinPic 40 and
        // xMaxPic 1040.
        xMinPic = (width - previewImg.width) / 2;
        xMaxPic = xMinPic + previewImg.width;
        yMinPic = (height - previewImg.height) / 2;
        yMaxPic = yMinPic + previewImg.height;
    }

    private void displayImage(PImage i) {
        if (i != null) {
            background(0);       //background color for area behind pictures.
            image(i, width / 2, height / 2);
        }
    }

    private PImage loadScreenSizePicture() throws Exception {
        //load the selected picture to the size of the screen.
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // The first decode only reads the photo's dimensions. inSampleSize is then chosen for the
        // screen size, capped at the maximum texture size.
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(myPicturePath, bfo);
        // This uses the device screen size, while loadPreviewImage uses the sketch's width and
        // height.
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
        // The bitmap is recycled once wrapped in a PImage, so pic must not be used after this
        // line.
        pic.recycle();

        return tmpImg;
    }

    private void loadPreviewImage() throws Exception {
        //load the selected picture to the size of the screen.
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(myPicturePath, bfo);
        bfo.inSampleSize = ComputeSize.calculateInSampleSizeForBitmapHighQuality(bfo, width < textureSize ? width : textureSize, height < textureSize ? height : textureSize);
        Bitmap pic;
        if (bfo.inSampleSize > 1) {
            bfo.inJustDecodeBounds = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bfo.inPurgeable = true;      //does not cause a deep copy of the bitmap
            }
            pic = BitmapFactory.decodeFile(myPicturePath, bfo);
        } else {
            pic = android.graphics.BitmapFactory.decodeFile(myPicturePath, null);
        }
        previewImg = new PImage(scaleToFitFragment(pic));
        previewImg.loadPixels();
    }

    private Bitmap scaleToFitFragment(Bitmap bitmap) {
        int nw = bitmap.getWidth();
        int nh = bitmap.getHeight();
        int vw = width;
        int vh = height;
        float scale;
        // Fits the whole bitmap inside the view while keeping its aspect ratio, and may scale up
        // as well as down. A 4000x3000 photo in a 1080x1920 view gives scale 0.27, which produces
        // 1080x810.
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
        return android.graphics.Bitmap.createBitmap(bitmap, 0, 0, nw, nh, matrix, true);

    }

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
        return "processing.core.PGraphicsAndroid2D";
    }

    /**
     * The save does not happen here. It runs on the next draw frame. This returns false when no
     * effect is loaded.
     */
    public boolean saveModifiedPicture() throws Exception {
        boolean z = false;
        if (effect != null) {
            effectStatus = EFFECT_STATE.SAVE;
            loop();   //signal the thread that it needs to save the effect generated.
            z = true;

        }
        return z;
    }

    private PGraphics createConvenientSizePGraphics(int width, int height) {
        PGraphics offscreen = null;
        try {
            // On failure the sketch closes, the activity is recreated, and null is returned.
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
        // This runs even after a setup failure, so nothing is drawn until an effect is selected.
        noLoop();  //no loop while effect not selected.
    }

    @Override
    public void draw() {
        if (!closed) {
            try {
                // Each case runs in one frame. LOADING shows the loading screen and builds the new
                // effect. The first EXECUTE frame runs setupEffectEnv, and later frames run
                // effectNarrative. SAVE saves once and then goes back to EXECUTE.
                switch (effectStatus) {
                    case LOADING:    //display something while an effect is in the loading phase.

                        //Display an image during the loading phase for many of the slow loading effects.
                        background(loadingScreen);
                        applyEffectTransition();
                        // Resetting setupDone makes the next EXECUTE frame run setupEffectEnv
                        // before any effectNarrative for the new effect.
                        setupDone = false;
                        // Clearing the flag here, after the new effect exists, lets the new effect
                        // draw again.
                        killCrtEffect = false;
                        effectStatus = EFFECT_STATE.EXECUTE;
                        break;
                    case EXECUTE:   //execute the effect that is currently loaded.     
                        if (effect != null) {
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
                        // retried on every frame; draw swallows the exception.
                        effectStatus = EFFECT_STATE.EXECUTE;
                        effect.saveAfterEffect();
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    //================================================================================================
    public void changeEffect(String effectFileCrt) {
        // While this flag is set, the current ColourStripes stops drawing and recording stripes
        // until the LOADING frame builds the replacement.
        killCrtEffect = true;    
        effectStatus = EFFECT_STATE.LOADING;
        effectFile = effectFileCrt;

        // setup ends with noLoop(), so draw only runs after a call to loop(). The effect switch
        // happens on the next frame, not here.
        loop();    //allow for other methods that can be externally called to be executed. 
        displayInstructions(effectFile);
    }
    
    private void applyEffectTransition() {
        try {
            // The old effect is cleared before a new one is built. An exception from clear is
            // ignored so the switch still goes ahead.
            if (effect != null) {
                effect.clear();     //releases memory.
                effect = null;
            }
        } catch (Exception exc) {
        }

        // Matching differs between effects. Some test whether their icon name contains effectFile,
        // MaintainSpot tests the reverse, and the rest need an exact match. If nothing matches,
        // effect stays null and EXECUTE draws nothing.
        if (ColourStripes.effectIconFileName.contains(effectFile)) {
            setColourStripes(effectFile);
        }

        if (Etching.effectIconFileName.contains(effectFile)) {
            setEtching(effectFile);
        }

        if (ImageTiles.effectIconFileName.contains(effectFile)) {
            setImageTiles(effectFile);
        }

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

    private String genPathAndNameForImage(String name) {
        // The new image is written next to the source photo, with a time stamp added to the effect
        // name.
        return folderPath + name + CONSTANTS.timeStamp() + ".jpg";
    }

    //===========================================================================================
    private void setColourStripes(String effectFile) {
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
                    // Bar index under the pointer, counted from the left edge of the picture. A
                    // new stripe is painted only when the pointer moves into a different bar.
                    int indexBar = (mouseX - xMinPic) / barWidth;
                    if (indexBar != lastBar) {
                        int range = indexBar * barWidth;
                        int barX = xMinPic + range;
                        int addPadding = 0;

                        // The last bar is widened by the pixels left over from the integer
                        // division of the picture width, so the stripes reach the right edge. The
                        // +1 covers xMaxPic itself, which isMouseOverPic treats as inside.
                        if (indexBar == nofBars - 1) {
                            addPadding = (xMaxPic - (barX + barWidth)) + 1;
                        }

                        // Index nofBars can only come from the leftover region at the right edge,
                        // which the last bar already covers.
                        if (indexBar != nofBars) {     //available space between two vertical lines   
                            if (!killCrtEffect) {
                                fill(range, 100, Mask2DPApplet.this.height, alphaOpacity);
                                rect(barX, yMinPic, (barWidth + addPadding), previewImg.height);
                                // Each painted stripe is also recorded as a FILL/RECT pair in
                                // sequenceToApply, in drawing order.
                                sequenceToApply.add(new FILL(range, 100, Mask2DPApplet.this.height, alphaOpacity));
                                sequenceToApply.add(new RECT(indexBar));
                            }
                            lastBar = indexBar;
                        }
                    }
                }
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }
        };

    }
}
