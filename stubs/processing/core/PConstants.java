/*
 * Replacement for Processing's PConstants, which no registry serves in the form this app uses.
 * Written for this app: only the constants its sketches name.
 */
package processing.core;

/**
 * Named constants of the sketches. Other values (blend modes, shape kinds, text alignments,
 * stroke joins) reach the drawing code as literal ints.
 */
public interface PConstants {

    int RGB = 1;
    int ARGB = 2;
    int HSB = 3;

    int CORNER = 0;
    int RADIUS = 2;
    int CENTER = 3;

    int CLOSE = 2;

    int BOTTOM = 102;
    int RIGHT = 22;

    float PI = (float) Math.PI;
    float HALF_PI = PI / 2f;
    float TWO_PI = PI * 2f;

    int BLUR = 11;
    int GRAY = 12;
    int INVERT = 13;
    int POSTERIZE = 15;
    int THRESHOLD = 16;

    int MULTIPLY = 128;

    int NORMAL = 1;
    int QUADS = 17;
    int ENABLE_DEPTH_TEST = -2;
}
