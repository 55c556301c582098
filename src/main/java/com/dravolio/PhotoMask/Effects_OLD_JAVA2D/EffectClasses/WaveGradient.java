/*
 * Registers the WaveGradient effect with its icon, its tap instruction and a public table of
 * twelve transformation values that the class does not use itself.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class WaveGradient extends BaseEffect {
    final static public int[] transformation = new int[]{128, 32, 64, 8, 2, 256, 512, 1024, 2048, 4096, 4, 8192};

    static public String effectIconFileName = "lwave.png";
    static public String instruction = "Tap in order to change the background" ;

    public WaveGradient() {
        super();
        setName("WaveGradient");
    }

}
