/*
 * Registers an effect under the name SketchIt with its icon file; it has no instruction and no
 * other state.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Worms extends BaseEffect {
    static public String effectIconFileName = "pworms.png";

    public Worms() {
        setName("SketchIt");
    }

}
