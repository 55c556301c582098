/*
 * Picks one of five Processing image filters from a tag in the photo file name and applies it with
 * fixed parameters. The constructor maps the tag to both the effect name and crtFilter, an index
 * into filters; applyCrtFilter switches on that index, and incrFilter cycles through the five
 * filters.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import processing.core.PConstants;
import processing.core.PImage;

public class MaintainSpot extends BaseEffect {
    // --- CONSTANTS
    public static String effectIconFileName = "maintainSpot";
    public static String instruction = "Touch the screen at different locations to change the spot position.";

    public static final float defaultBlur = 11;
    public static final float defaultPosterize = 2;
    public static final float defaultThreshold = 0.7f;

    // filter modes for threshold, invert, gray, posterize and blur, in that order
    public static int[] filters = new int[]{PConstants.THRESHOLD, PConstants.INVERT, PConstants.GRAY, PConstants.POSTERIZE, PConstants.BLUR};

    //------ I N T E R F A C E
    public int crtFilter = -1;

    public MaintainSpot(String photoFileName) {
        Pattern p;
        Matcher m;
        // Matches an underscore, word characters and a dot; for "pic_gray.jpg" the match "_gray."
        // is stripped down to "gray".
        p = Pattern.compile("_(\\w)*\\.");
        m = p.matcher(photoFileName);
        String type = "";
        if (m.find()) {
            type = m.group().replaceAll("\\W", "").replaceAll("_", "");
        }
        // With no match, type stays empty, no branch fires, and crtFilter stays -1.
        type = type.toLowerCase().trim();
        if (type.equals("threshold")) {
            setName("ThresholdSpot");
            crtFilter = 0;
        } else if (type.equals("invert")) {
            setName("InvertSpot");
            crtFilter = 1;
        } else if (type.equals("gray")) {
            setName("GraySpot");
            crtFilter = 2;
        } else if (type.equals("posterize")) {
            setName("FunkySpot");
            crtFilter = 3;
        } else if (type.equals("zblur")) {
            setName("BlurSpot");
            crtFilter = 4;
        }
    }

    /*----- PUBLIC   M E T H  O D S -------*/

    public void applyCrtFilter(PImage image) {
        // An index of -1, or any other value outside 0 to 4, matches no case and leaves the image
        // unchanged.
        switch (crtFilter) {
            case 0:
                image.filter(filters[crtFilter], defaultThreshold);
                break;
            case 1:
            case 2:
                image.filter(filters[crtFilter]);
                break;
            case 3:
                image.filter(filters[crtFilter], defaultPosterize);
                break;
            case 4:
                image.filter(filters[crtFilter], defaultBlur);
                break;
        }
    }

    public void incrFilter() {
        crtFilter++;
        // Wraps from 4 back to 0; starting from -1, the first call gives 0.
        if (crtFilter == filters.length) crtFilter = 0;
    }

}
