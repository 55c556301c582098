/*
 * Runs the tangram divider on small bitmaps, started with the settings the helper gives it, and
 * checks the shapes it keeps. A plain picture stays one shape. On a fine checkerboard, the areas
 * of the shapes still add up to the whole picture after many divisions.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.ImageTangramDivider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

import static org.junit.Assert.assertEquals;

/** The tangram with the settings the 2D screen starts it with. */
@RunWith(RobolectricTestRunner.class)
public class ImageTangramDividerTest {

    private static ImageTangramDivider tangram(Bitmap picture) {
        ImageTangramDivider tangram = new ImageTangramDivider(new PApplet(), new PImage(picture));
        // The tests call divide only after this, passing it the divider's own shapes list, which
        // it changes in place.
        tangram.startComputeTangram(0, 200, 6, 4);
        return tangram;
    }

    @Test
    public void aPlainPictureHasNoEdgeToDivideAt() {
        Bitmap white = Bitmap.createBitmap(45, 45, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ImageTangramDivider tangram = tangram(white);
        tangram.divide(tangram.shapes);
        assertEquals(1, tangram.shapes.size());
    }

    @Test
    public void theShapesKeepCoveringThePictureDownToTheSmallest() {
        Bitmap squares = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 90; y++)
            for (int x = 0; x < 120; x++)
                squares.setPixel(x, y, (x / 2 + y / 2) % 2 == 0 ? Color.WHITE : Color.BLACK);
        ImageTangramDivider tangram = tangram(squares);
        for (int pass = 0; pass < 40; pass++)
            tangram.divide(tangram.shapes);
        double area = 0;
        for (PVector[] shape : tangram.shapes) {
            // Shoelace formula: the sum is twice the signed area, so half its absolute value is
            // the area whichever way the points wind.
            double twice = 0;
            for (int i = 0; i < shape.length; i++) {
                PVector a = shape[i], b = shape[(i + 1) % shape.length];
                twice += a.x * b.y - b.x * a.y;
            }
            area += Math.abs(twice) / 2;
        }
        // Overlapping shapes push the total above 120 x 90 = 10800 and gaps pull it below it; the
        // tolerance of 1 allows for float rounding.
        assertEquals(120 * 90, area, 1);
    }
}
