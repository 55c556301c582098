/*
 * Sets up the Synapses effect with its icon and touch instruction, and declares Locable for
 * objects that report a PVector location.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

import processing.core.PVector;

public class Synapses extends BaseEffect {
    //---- CONSTANTS
    public static String effectIconFileName = "psynapses.png";
    public static String instruction = "Touch the screen at different locations to reveal the picture.";

    public Synapses() {
        setName("Synapses");
    }

    public static interface Locable {
        public PVector getLocation();
    }
}
