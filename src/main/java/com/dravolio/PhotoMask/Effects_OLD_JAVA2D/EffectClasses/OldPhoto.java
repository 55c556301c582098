/*
 * Sets up the Aging effect with its icon file name and no instruction text.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class OldPhoto extends BaseEffect {

    public static String effectIconFileName = "zoldphoto.png";
    public static String instruction = null;

    public OldPhoto() {
        setName("Aging");
    }

}
