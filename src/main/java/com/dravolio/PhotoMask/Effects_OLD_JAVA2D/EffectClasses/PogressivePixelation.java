/*
 * Sets up the BlueScreen effect with its icon, no instruction, and default mosaic size, transition
 * width and speed fields.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class PogressivePixelation extends BaseEffect {
    //---- CONSTANTS
    public static String effectIconFileName = "rprogressivePixelation.png";
    public static String instruction = null;

    public int mosaicSize = 6;
    public int transWidth = 0;
    public int trasSpeed = 10;

    public PogressivePixelation() {
        setName("BlueScreen");
    }
}
