/*
 * Registers a colour-tint effect as MultiTint with its icon file and swipe instruction; it holds
 * no other state.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Tint  extends BaseEffect {
    static public String effectIconFileName = "rtint.png";
    static public String instruction = "Swipe vertically or horizontally to change the colour filter." ;

    public Tint() {
        setName("MultiTint");
    }
}
