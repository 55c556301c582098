/*
 * Sets the shared pixel block sizes for the preview and the off-screen image from their
 * dimensions.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

import processing.core.PApplet;

public class Pixelate extends BaseEffect {
    //---- CONSTANTS
    public static String effectIconFileName = "pixelate.png";
    public static String instruction = "Touch the surface to cover the area in pixels.";

    public static int pixelScaleXOffScreen, pixelScaleYOffScreen;
    public static int pixelScaleXPreview, pixelScaleYPreview;


    public Pixelate(int widthP, int heightP, int widthO, int heightO) {
        pixelScaleXPreview = (int) PApplet.map(30, 0, 600, 0, widthP);
        pixelScaleYPreview = (int) PApplet.map(30, 0, 600, 0, heightP);
        pixelScaleXOffScreen = (int) PApplet.map(pixelScaleXPreview, 0, widthP, 0, widthO);
        pixelScaleYOffScreen = (int) PApplet.map(pixelScaleYPreview, 0, heightP, 0, heightO);

        setName("Pixelation");
    }

}
