/*
 * Sets up the StarDust effect with its icon and tap instruction, plus a fixed table of thirteen
 * ints: the powers of two from 2 to 8192 in a set order.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class StarDust extends BaseEffect {
    //CONSTANT
    public static final int[] transformation = new int[]{
            16,
            32,
            64,
            8,
            2,
            128,
            256,
            512,
            1024,
            2048,
            4096,
            4,
            8192
    };
    public static String effectIconFileName = "estardust.png";
    public static String instruction = "Tap in order to change the background";
    public StarDust() {
        setName("StarDust");
    }
}
