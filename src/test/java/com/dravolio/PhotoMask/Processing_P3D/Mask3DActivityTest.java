/*
 * Drives the 3D mask screen under Robolectric against a 320x240 gradient photo that is written
 * before each test, and reads back what the sketch draws. Every test starts the screen through
 * start(), which keeps its controller so that closeScreens can tear down each started screen
 * afterwards. The sketch draws on its own thread, so checks poll through waitFor while the main
 * looper runs. Menu taps go through click, which idles the looper after the arc item is clicked.
 * Pixel checks crop the drawn view to the photo's centred place and measure cell size by the black
 * margin left of the first cell column.
 */
package com.dravolio.PhotoMask.Processing_P3D;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.capricorn.ArcLayout;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Mask3DActivityTest {

    // arc items, in the activity's order
    private static final int SAVE = 0, HIGH3D = 1, BACK = 2, LOW3D = 3;

    /**
     * Rewritten before each test; its folder is also where a saved picture is looked for.
     */
    private File photo;
    /**
     * Every controller built by start(), so that closeScreens can pause, stop and destroy them
     * after each test, whether it passed or failed.
     */
    private final List<ActivityController<Mask3DActivity>> started = new ArrayList<>();

    @Before
    public void photo() throws Exception {
        // 320x240 fits the 320 px wide window as is, centred vertically.
        photo = HostMedia.writeGradientPhoto(HostMedia.cameraFolder(), "photo.jpg", 320, 240);
    }

    @After
    public void closeScreens() {
        for (ActivityController<Mask3DActivity> controller : started)
            controller.pause().stop().destroy();
    }

    private Mask3DActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Mask3DActivity.class)
                .putExtra(Mask3DActivity.FILE_NAME_INFO, photo.getAbsolutePath());
        // setup() carries the activity through create, start and resume, so the sketch fragment
        // can be looked up as soon as start returns.
        ActivityController<Mask3DActivity> controller = Robolectric.buildActivity(Mask3DActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static MaskImage3D sketch(Mask3DActivity activity) {
        return (MaskImage3D) activity.getFragmentManager().findFragmentByTag("processing3D");
    }

    /** The sketch draws on its own thread: gives it time, running the main looper meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Stops as soon as the condition holds; after 200 rounds it falls through, and the assert
        // below then fails on the still false condition.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            HostMedia.run(100);
        assertTrue(condition.getAsBoolean());
    }

    private static void click(Mask3DActivity activity, int item) {
        ((ArcLayout) activity.findViewById(R.id.item_layout)).getChildAt(item).performClick();
        // Idling runs whatever the click posted to the main looper before the caller looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the sketch shows, cut to the photo's place (centred). */
    private static Bitmap shown(Mask3DActivity activity) {
        Bitmap shot = HostMedia.drawn(activity.findViewById(R.id.processing_3d));
        // The crop starts at half the spare height, e.g. a shot 400 px high keeps rows 80 to 319;
        // the full 320 px width is taken.
        return Bitmap.createBitmap(shot, 0, (shot.getHeight() - 240) / 2, 320, 240);
    }

    private static int level(int c) {
        // Brightness is the largest channel, so a dark red or blue cell still counts as lit and
        // only black stays low.
        return Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
    }

    /** Cells start one cell in, so half a cell of black lies left of the first column of them. */
    private static int blackLeftOfCells(Bitmap picture) {
        // Scans column by column and returns the first x holding any pixel brighter than 100; with
        // none, the width is returned.
        for (int x = 0; x < picture.getWidth(); x++)
            for (int y = 0; y < picture.getHeight(); y++)
                if (level(picture.getPixel(x, y)) > 100)
                    return x;
        return picture.getWidth();
    }

    /** The cell at (x, y) has the photo's colour there (the gradient of HostMedia). */
    private static boolean photoColourAt(Bitmap picture, int x, int y) {
        int c = picture.getPixel(x, y);
        // Red rises with x over 320 px, green with y over 240 px, and blue stays at 128, each
        // allowed 11 off; at (159, 120) that is about (126, 127, 128).
        return Math.abs(Color.red(c) - 255 * x / 320) < 12 && Math.abs(Color.green(c) - 255 * y / 240) < 12
                && Math.abs(Color.blue(c) - 128) < 12;
    }

    @Test
    public void drawsThePhotoAsCellsTheMenuResizesAndSavesThemBesideThePhoto() throws Exception {
        Mask3DActivity activity = start();
        // The smallest cells (3 px on this screen), each in the photo's colour.
        waitFor(() -> blackLeftOfCells(shown(activity)) < 4 && photoColourAt(shown(activity), 159, 120));

        // Coarse cells push the first lit column past 5, so the wait ends only once a frame drawn
        // at the new size is shown.
        click(activity, LOW3D);
        waitFor(() -> blackLeftOfCells(shown(activity)) > 5);
        // Between four coarse cells (13 px) it is black.
        assertTrue(level(shown(activity).getPixel(13 * 12 + 6, 13 * 9 + 6)) < 30);

        // Going fine and then coarse again checks that the menu switches both ways before the
        // save.
        click(activity, HIGH3D);
        waitFor(() -> blackLeftOfCells(shown(activity)) < 4);
        click(activity, LOW3D);
        waitFor(() -> blackLeftOfCells(shown(activity)) > 5);

        // The coarse cells shown are saved.
        click(activity, SAVE);
        // Saving ends the screen, so isFinishing marks the save as done.
        waitFor(activity::isFinishing);
        // The name filter leaves out photo.jpg itself and counts only pictures saved as
        // 3Dimensions*.jpg.
        File[] saved = photo.getParentFile().listFiles((folder, name) -> name.startsWith("3Dimensions") && name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved picture keeps the photo's 320x240 size, not the size of the window.
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
        assertTrue(blackLeftOfCells(picture) > 5);
        // (156, 117) lies on multiples of 13 and must carry the photo's colour there.
        assertTrue(photoColourAt(picture, 13 * 12, 13 * 9));
    }

    @Test
    public void aSaveThatCannotWriteSaysSo() throws Exception {
        Mask3DActivity activity = start();
        waitFor(() -> blackLeftOfCells(shown(activity)) < 4 && photoColourAt(shown(activity), 159, 120));
        // The album is removed while its photo is open.
        photo.delete();
        // The photo is deleted first, because File.delete removes only an empty folder.
        photo.getParentFile().delete();
        click(activity, SAVE);
        waitFor(activity::isFinishing);
        assertEquals("The picture could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromTheMenuOrByKeyEndsTheSketchAndClosesTheScreen() throws Exception {
        // One pass for each way of going back, each on a fresh screen.
        for (boolean byKey : new boolean[]{false, true}) {
            Mask3DActivity activity = start();
            MaskImage3D sketch = sketch(activity);
            waitFor(() -> sketch.frameCount > 0);
            if (byKey)
                activity.onBackPressed();
            else
                click(activity, BACK);
            waitFor(activity::isFinishing);
            // No frame follows the last one.
            Thread.sleep(300);
            int frames = sketch.frameCount;
            Thread.sleep(300);
            // Two samples 300 ms apart must match; a sketch that was still drawing would raise
            // frameCount between them.
            assertEquals(frames, sketch.frameCount);
        }
    }

    @Test
    public void cellsAreOnePixelLargerOnScreensOverSevenInches() {
        MaskImage3D sketch = sketch(start());
        // On the default test screen, cells range from 3 to 13 px.
        assertEquals(3, sketch.getMinCellSize());
        assertEquals(13, sketch.getMaxCellSize());

        // 1280x800 px at 160 dpi: 9.4 inches.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
        // Sizes are read from a newly started screen, so the changed qualifiers apply.
        sketch = sketch(start());
        assertEquals(4, sketch.getMinCellSize());
        assertEquals(14, sketch.getMaxCellSize());
    }
}
