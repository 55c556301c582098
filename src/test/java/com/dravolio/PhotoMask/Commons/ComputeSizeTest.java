/*
 * Checks ComputeSize's two inSampleSize calculations on bounds set by hand, so no file is decoded.
 */
package com.dravolio.PhotoMask.Commons;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ComputeSizeTest {

    /**
     * Sets only outWidth and outHeight, the two fields that the size calculations read here.
     */
    private static BitmapFactory.Options bounds(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    @Test
    public void highQualityKeepsAtLeastTheAskedSizeAndLowQualityAtMost() {
        // 4000x3000 asked for 900x700: 4 gives 1000x750, 8 would give 500x375.
        assertEquals(4, ComputeSize.calculateInSampleSizeForBitmapHighQuality(bounds(4000, 3000), 900, 700));
        // With the same input, the low-quality variant goes one step further than the high-quality
        // one, to a size that falls below the asked one.
        assertEquals(8, ComputeSize.calculateInSampleSizeForBitmapLowQuality(bounds(4000, 3000), 900, 700));
        // A picture smaller than asked, or bounds not read, is decoded whole.
        assertEquals(1, ComputeSize.calculateInSampleSizeForBitmapHighQuality(bounds(300, 200), 900, 700));
        assertEquals(1, ComputeSize.calculateInSampleSizeForBitmapHighQuality(bounds(-1, -1), 900, 700));
    }
}
