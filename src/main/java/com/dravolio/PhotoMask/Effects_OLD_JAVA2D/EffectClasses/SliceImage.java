/*
 * Sets up the Sliced effect; each construction overwrites the static sliceSize with 100/1200 of W,
 * for example 60 for W = 720.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

import processing.core.PApplet;

public class SliceImage extends BaseEffect {

    //----- CONS T A N T S
    public static String effectIconFileName = "risliced.png";
    public static int sliceSize = 40;
    public static String instruction = "Touch the surface to change the slice composition.";

    public SliceImage(PApplet app, int W) {
        sliceSize = (int) PApplet.map(100, 0, 1200, 0, W);
        setName("Sliced");
    }
}
