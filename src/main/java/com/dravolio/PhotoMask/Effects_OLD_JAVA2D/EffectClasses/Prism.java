/*
 * Sets up the Prism effect with its icon, a tap instruction and an id field that starts at 0.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Prism extends BaseEffect {
    //---- CONSTANTS
    public static String effectIconFileName = "aprism.png";
    public static String instruction = "Tap to stop/start animation";

    public int id = 0;

    public Prism() {
        setName("Prism");
    }


}
