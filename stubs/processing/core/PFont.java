/*
 * Replacement for Processing's PFont, which no registry serves in the form this app uses.
 * Written for this app: a font as PApplet.createFont makes it.
 */
package processing.core;

import android.graphics.Typeface;

/**
 * A typeface and the size it was asked for.
 */
public class PFont {

    final Typeface typeface;
    final float size;

    PFont(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }
}
