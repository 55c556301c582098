/*
 * Registers the Tritone effect with its icon, its tap instruction and a one-value transformation
 * table; the public field id starts at 0.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class TriTonePattern extends BaseEffect {
    final static public int[] transformation = new int[]{1024};

    static public String effectIconFileName = "ltritone.png";
    static public String instruction = "Tap in order to change the pattern" ;

    public int id = 0;

    public TriTonePattern() {
        super();
        setName("Tritone");
    }

}
