/*
 * Drives FiltersActivity under Robolectric on a 240x180 gradient photo. The filter sketch is found
 * by its fragment tag and advanced with HostMedia.run. The tests check that each gallery icon
 * keeps the sketch drawing, that the sphere bends the picture only near a touch, and that a save
 * writes a JPEG of the size shown. They also cover the usage toasts, a save that cannot write, and
 * that closing or turning the device stops the old sketch. The sketch field keeps the first
 * fragment, which close stops after each test.
 */
package com.dravolio.PhotoMask.Filters;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dravolio.PhotoMask.HostMedia;
import com.dravolio.PhotoMask.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FiltersActivityTest {

    private File photo;
    private ActivityController<FiltersActivity> controller;
    private FiltersPApplet sketch;

    /** A 240x180 gradient photo; the 320x394 sketch shows it as 320x240 at y 77. */
    @Before
    public void startOnAPhoto() throws Exception {
        photo = HostMedia.writeGradientPhoto(HostMedia.cameraFolder(), "photo.jpg", 240, 180);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FiltersActivity.class)
                .putExtra(FiltersActivity.FILE_NAME_INFO, photo.getAbsolutePath());
        controller = Robolectric.buildActivity(FiltersActivity.class, intent).setup();
        sketch = (FiltersPApplet) controller.get().getFragmentManager().findFragmentByTag("filtersprocessing");
        HostMedia.run(500);
    }

    @After
    public void close() {
        // After a rotation this still stops the first sketch, while that test closes the new one
        // itself.
        sketch.close();
    }

    private View icon(int position) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.filters_gallery)).getChildAt(0);
        return strip.getChildAt(position);
    }

    private String[] icons() throws Exception {
        return controller.get().getAssets().list(controller.get().getString(R.string.filtersFolder));
    }

    /** Mean difference of the colour channels of two pictures over a box. */
    private static double difference(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
        long sum = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                // Shifts 0, 8 and 16 are blue, green and red; alpha is skipped, and right and
                // bottom are exclusive. Example: a 100x100 box divides the sum by 30000.
                for (int shift = 0; shift < 24; shift += 8)
                    sum += Math.abs((p >> shift & 0xff) - (q >> shift & 0xff));
            }
        return sum / (3.0 * (right - left) * (bottom - top));
    }

    @Test
    public void everyFilterDrawsSphereFollowsATouchAndSaveWritesAJpeg() throws Exception {
        String[] icons = icons();
        for (int i = 0; i < icons.length; i++) {
            int before = sketch.frameCount;
            icon(i).performClick();
            HostMedia.run(200);
            // At least two frames within 200 ms after each pick show that the filter did not stop
            // the draw loop.
            assertTrue(icons[i] + " keeps the sketch drawing", sketch.frameCount > before + 1);
        }

        icon(Arrays.asList(icons).indexOf("sphere.png")).performClick();
        HostMedia.run(200);
        Bitmap plain = HostMedia.drawn(sketch.getView());
        long now = SystemClock.uptimeMillis();
        // Touch point (120, 200) lies inside the picture, which spans y 77 to 317.
        sketch.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 200, 0));
        HostMedia.run(200);
        Bitmap touched = HostMedia.drawn(sketch.getView());
        // The sphere (radius 60) bends the picture around the touch, and nothing far from it.
        assertTrue(difference(plain, touched, 70, 150, 170, 250) > 3);
        // This box starts more than 60 pixels from the touch, so every pixel must match exactly.
        assertEquals(0, difference(plain, touched, 200, 90, 300, 130), 0);

        controller.get().findViewById(R.id.saveModifiedPicture).performClick();
        HostMedia.run(300);
        File[] saved = photo.getParentFile().listFiles((dir, name) -> name.startsWith("Sphere") && name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        // The saved picture has the displayed size of 320x240, not the 240x180 of the source
        // photo.
        assertEquals(320, options.outWidth);
        assertEquals(240, options.outHeight);

        controller.get().findViewById(R.id.backToGallery).performClick();
        assertTrue(controller.get().isFinishing());
        // Once the activity is finishing, the frame count must stay still for 200 ms.
        int last = sketch.frameCount;
        HostMedia.run(200);
        assertEquals("closed, the sketch draws no more", last, sketch.frameCount);
    }

    @Test
    public void everyIconNamesOneFilterWhoseShaderShips() throws Exception {
        String[] icons = icons();
        // There is one icon per filter and one filter per icon.
        assertEquals(FilterParams.values().length, icons.length);
        for (FilterParams filter : FilterParams.values()) {
            assertTrue(filter.getGalleryPicture(), Arrays.asList(icons).contains(filter.getGalleryPicture()));
            if (filter.getFilterPath() != null)
                controller.get().getAssets().open(filter.getFilterPath()).close();
        }
    }

    @Test
    public void pickingAFilterShowsItsUsageTextIfItHasOne() {
        sketch.changeFilter("achannels.png");
        // changeFilter is called directly with an icon name, with no click on the gallery.
        assertEquals(FilterParams.CHANNELS.getUsageText(), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        sketch.changeFilter("sphere.png");
        sketch.changeFilter("zedges.png");
        sketch.changeFilter("unknown.png");
        // The sphere, the edges and an unknown name add no toast, so the count stays the same.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndWritesNothing() throws Exception {
        // The album is removed while its photo is open.
        photo.delete();
        photo.getParentFile().delete();
        controller.get().findViewById(R.id.saveModifiedPicture).performClick();
        HostMedia.run(300);
        assertEquals("The picture could not be saved.", ShadowToast.getTextOfLatestToast());
        // A save that fails must not create the album again.
        assertFalse(photo.getParentFile().exists());
    }

    @Test
    public void turningTheDeviceEndsTheOldSketchAndStartsOne() throws Exception {
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity, which adds a new sketch fragment under the same tag.
        controller.configurationChange(landscape);
        HostMedia.run(300);
        FiltersPApplet turned = (FiltersPApplet) controller.get().getFragmentManager().findFragmentByTag("filtersprocessing");
        int last = sketch.frameCount, first = turned.frameCount;
        HostMedia.run(300);
        // The new sketch is closed here because close in @After stops only the old one.
        turned.close();
        // The old sketch's frame count stays frozen while the new one's grows, and the old
        // fragment is no longer attached.
        assertEquals("the old sketch draws no more", last, sketch.frameCount);
        assertTrue(turned.frameCount > first);
        assertFalse(sketch.isAdded());
    }
}
