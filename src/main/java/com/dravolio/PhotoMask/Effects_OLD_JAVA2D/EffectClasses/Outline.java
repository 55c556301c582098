package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Outline extends BaseEffect {
    public static final int B = 3;
    public static final int NMP = 6;

    // PARAMETERS FOR COMPUTING THE IMAGE PUNTS
    public static int NP = 7000;   // DEFAULT LOG DISTRIBUTION
    public static float THR = 28;		// BRIGHTNESS NUMERIC GRADIENT THRESHOLD BET PUNT PAIR TO GENERATE LINE DEF in [0,255]
    public static float MD = 6;		// MINIMUM RADIOUS DISTANCE BETWEEN IMAGE PUNTS

    public static float strokeWeight = 1.0f;

    // GRID AUXILIAR OUTPUT DATA STRUCTURES
    /*Grid for the punts*/
    public static int[] cpunts;//Punt id's on each grid square.
    /*id=pos[n] , position n in punts[][], is a punt*/
    public static int[] usat; // , position n in usat[] is used
    public static float[][] punts;//, px,py params of the punt id.

    public static String effectIconFileName = "pzoutline.png";

    public static String instruction = null;

    public Outline() {
        setName("Crystallization");
    }

    /*--------   H E L P E R     M E T H O D S ------------*/

    public static void computeNofPoints(int w, int h) {
        // The larger side picks NP and strokeWeight. For example, 1920x1080 gives 4000 and 1.0.
        // Both are static, so the default NP of 7000 is replaced on the first call.
        int dim = Math.max(w, h);
        if (dim >= 2000) {
            NP = 6000; // DEFAULT LOG DISTRIBUTION
            strokeWeight = 1.3f;
        } else if (dim >= 1000) {
            NP = 4000; // DEFAULT LOG DISTRIBUTION
            strokeWeight = 1.0f;
        } else {
            NP = 2000; // DEFAULT LOG DISTRIBUTION
            strokeWeight = 0.7f;
        }
    }
}
