/*
 * Drives the distortion screen end to end: a gradient photo is written to host storage,
 * DistortActivity is started on its path, and the sketch fragment's view is read back as pixels
 * before and after an effect is picked from the asset strip and a finger is dragged over it. The
 * helpers share the activity field, give the sketch time with HostMedia.run between steps, and
 * compare pictures by counting pixels that differ clearly. The tests cover saving beside the photo
 * with a media scan broadcast, the saved size and name for each effect, touches outside the
 * picture, a save into a removed folder, icon size on hdpi, and Map3D's flat shape.
 */
package com.dravolio.PhotoMask.Distort;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravolio.PhotoMask.HostMedia;
import com.dravolio.PhotoMask.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DistortActivityTest {

    /**
     * Set by start and read by every helper; it stays null if a test fails before start, which the
     * teardown checks.
     */
    private DistortActivity activity;

    /** Back closes the sketch, so that its thread does not outlive the test. */
    @After
    public void back() {
        if (activity != null)
            activity.findViewById(R.id.backToGalleryDistort).performClick();
    }

    private void start(File photo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DistortActivity.class)
                .putExtra(DistortActivity.FILE_NAME_INFO, photo.getAbsolutePath());
        activity = Robolectric.buildActivity(DistortActivity.class, intent).setup().get();
        // Lets the sketch run before anything is read, so the first shown() sees the loaded photo.
        HostMedia.run(1000);
    }

    private View sketchView() {
        return activity.getFragmentManager().findFragmentById(R.id.processing_distort).getView();
    }

    /** What the sketch's view shows. */
    private int[] shown() {
        return pixels(HostMedia.drawn(sketchView()));
    }

    /** Clicks the strip's icon of that asset. */
    private void pick(String icon) throws Exception {
        // Assumes the strip's icons follow the order of the asset folder's listing, so an icon's
        // index in that listing is the strip child to click.
        List<String> icons = Arrays.asList(activity.getAssets().list(activity.getString(R.string.distortFolder)));
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.distortGallery)).getChildAt(0);
        strip.getChildAt(icons.indexOf(icon)).performClick();
        HostMedia.run(500);
    }

    /** A finger put down at (x, y), moved by (dx, dy) in five steps, and lifted. */
    private void drag(float x, float y, float dx, float dy) throws Exception {
        View view = sketchView();
        // All events share the down time t and are 1 ms apart in event time, and the sketch runs
        // between moves so each step is drawn.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
            HostMedia.run(100);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 6, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        HostMedia.run(300);
    }

    /** Clicks save and returns the files it added to the folder. */
    private List<File> save(File folder) throws Exception {
        // The names are taken before the click, so only files new to the folder count, whatever
        // the folder already held.
        List<String> before = Arrays.asList(folder.list());
        activity.findViewById(R.id.saveModifiedPictureDistort).performClick();
        HostMedia.run(500);
        List<File> added = new ArrayList<>();
        for (String name : folder.list())
            if (!before.contains(name))
                added.add(new File(folder, name));
        return added;
    }

    /** How many pixels differ clearly (more than JPEG noise). */
    private static int changed(int[] a, int[] b) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            // Sums the absolute red, green and blue differences and ignores alpha; for example
            // (100,100,100) against (120,115,110) sums 45, which is over 40 and counts.
            int d = Math.abs((a[i] >> 16 & 0xff) - (b[i] >> 16 & 0xff)) + Math.abs((a[i] >> 8 & 0xff) - (b[i] >> 8 & 0xff))
                    + Math.abs((a[i] & 0xff) - (b[i] & 0xff));
            if (d > 40)
                n++;
        }
        return n;
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Row-major ARGB ints with a stride equal to the width, so pixel (x, y) is at index y *
        // width + x.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void eachDistortionChangesThePhotoAndSaveWritesTheResultBesideIt() throws Exception {
        File photo = HostMedia.writeGradientPhoto(HostMedia.cameraFolder(), "photo.jpg", 400, 300);
        File folder = photo.getParentFile();
        start(photo);
        int[] original = shown();

        // A save with no effect picked must write nothing to the same folder that the later save
        // uses.
        assertEquals("no distortion picked, nothing saved", 0, save(folder).size());

        for (String icon : new String[]{"amap3d.png", "cwater.png", "bmirrordistortion.png"}) {
            pick(icon);
            int[] picked = shown();
            // picked is read after the pick and before the drag, so the drag's own change is
            // measured apart from whatever picking drew.
            drag(100, 150, 150, 120);
            int[] after = shown();
            // Map3D morphs between shapes it picks at random, the same one twice at times, and a
            // touch only turns it, which the 2D stand-in does not draw: it is compared with the
            // photo alone.
            if (!icon.equals("amap3d.png"))
                assertTrue(icon, changed(after, picked) > 1000);
            assertTrue(icon, changed(after, original) > 1000);
        }

        List<File> saved = save(folder);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getName().endsWith(".jpg"));
        Bitmap result = BitmapFactory.decodeFile(saved.get(0).getPath());
        // The original is scaled to the saved size so the two can be compared pixel by pixel; over
        // 1000 clear changes shows that the effect, not the plain photo, was written.
        Bitmap fitted = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(photo.getPath()), result.getWidth(), result.getHeight(), true);
        assertTrue(changed(pixels(result), pixels(fitted)) > 1000);
        // The first broadcast the app sent must ask the media scanner to scan the saved file's
        // path.
        Intent announced = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, announced.getAction());
        assertEquals(saved.get(0).getPath(), announced.getData().getPath());

        activity.findViewById(R.id.backToGalleryDistort).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveKeepsThePictureFittedToTheSketchUnderTheEffectNameAndMap3DTheWholeFrame() throws Exception {
        // 300x400 is portrait, so on the wider sketch the height is the side that limits the fit.
        File photo = HostMedia.writeGradientPhoto(HostMedia.cameraFolder(), "tall.jpg", 300, 400);
        File folder = photo.getParentFile();
        start(photo);
        View view = sketchView();

        pick("bmirrordistortion.png");
        File mirror = save(folder).get(0);
        assertTrue(mirror.getName().startsWith("MirrorDistort"));
        Bitmap picture = BitmapFactory.decodeFile(mirror.getPath());
        // A tall photo on a wider sketch takes the whole height and keeps its shape, with no
        // black border saved beside it (its last column is only half covered by the fitted photo).
        assertEquals(view.getHeight(), picture.getHeight());
        // The width follows the photo's 3:4 shape, for example 360 for a sketch 480 pixels high;
        // the delta of 1 covers rounding.
        assertEquals(view.getHeight() * 3 / 4f, picture.getWidth(), 1);
        // Columns 0 and width - 2 at mid-height lie inside the fitted photo, and their blue byte
        // must be over 60, which a black border would not reach.
        for (int x : new int[]{0, picture.getWidth() - 2})
            assertTrue((picture.getPixel(x, picture.getHeight() / 2) & 0xff) > 60);

        pick("amap3d.png");
        File map3d = save(folder).get(0);
        assertTrue(map3d.getName().startsWith("Map3D"));
        Bitmap frame = BitmapFactory.decodeFile(map3d.getPath());
        // Map3D's file has the sketch view's size, not the fitted photo's.
        assertEquals(view.getWidth(), frame.getWidth());
        assertEquals(view.getHeight(), frame.getHeight());
    }

    @Test
    public void mirrorFollowsTouchesOnThePictureOnly() throws Exception {
        // 400 x 300 on the 320 wide sketch: the picture spans 240 rows in the middle.
        start(HostMedia.writeGradientPhoto(HostMedia.cameraFolder(), "wide.jpg", 400, 300));
        // 400x300 scaled to 320 wide is 240 high, centred, so its top is half of the rows left
        // over; for example a 480-high sketch gives 120.
        int top = (sketchView().getHeight() - 240) / 2;
        pick("bmirrordistortion.png");
        int[] before = shown();

        // A still touch 10 rows above the picture must change no pixel at all.
        drag(250, top - 10, 0, 0);
        assertEquals(0, changed(before, shown()));

        // The same kind of touch 200 rows into the picture must move the mirror.
        drag(250, top + 200, 0, 0);
        assertTrue(changed(before, shown()) > 1000);
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndWritesNothing() throws Exception {
        // An album of its own beside the camera folder, so that deleting it removes only this
        // photo's folder.
        File folder = new File(HostMedia.cameraFolder().getParentFile(), "Trip");
        File photo = HostMedia.writeGradientPhoto(folder, "photo.jpg", 400, 300);
        start(photo);
        pick("bmirrordistortion.png");
        // The album is removed while its photo is open.
        photo.delete();
        folder.delete();
        activity.findViewById(R.id.saveModifiedPictureDistort).performClick();
        HostMedia.run(500);
        assertEquals("The picture could not be saved.", ShadowToast.getTextOfLatestToast());
        // The failed save must not create the removed folder again.
        assertFalse(folder.exists());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void iconsAsLargeAsTheStripShowToo() throws Exception {
        start(HostMedia.writeGradientPhoto(HostMedia.cameraFolder(), "photo.jpg", 400, 300));
        // The strip's first child holds the icons, and that child's first child is the first icon.
        ImageView icon = (ImageView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.distortGallery)).getChildAt(0)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // The strip is 64dp, 96 pixels, high: the icons' own size.
        assertEquals(96, shown.getHeight());
        // The centre at (48, 48) must be opaque, so the icon was drawn at that size rather than
        // left empty.
        assertEquals(255, Color.alpha(shown.getPixel(48, 48)));
    }

    @Test
    public void map3DsFlatShapeLaysThePictureWhereItIsShown() throws Exception {
        // 400 x 300 on the 320 wide sketch: the picture spans 240 rows in the middle.
        start(HostMedia.writeGradientPhoto(HostMedia.cameraFolder(), "wide.jpg", 400, 300));
        int top = (sketchView().getHeight() - 240) / 2;
        Bitmap original = HostMedia.drawn(sketchView());
        pick("amap3d.png");
        // effect is a private field of DistortPApplet and is read by reflection from the fragment,
        // which is an instance of that class.
        Field field = DistortPApplet.class.getDeclaredField("effect");
        field.setAccessible(true);
        Object map3d = field.get(activity.getFragmentManager().findFragmentById(R.id.processing_distort));
        for (String name : new String[]{"unwrap", "tyFrom", "tyTo"}) {
            Field shape = map3d.getClass().getDeclaredField(name);
            shape.setAccessible(true);
            // Fixes Map3D on its flat shape by setting unwrap to false and tyFrom and tyTo to 0,
            // so the frame no longer changes with a random pick.
            shape.set(map3d, name.equals("unwrap") ? (Object) false : (Object) 0);
        }
        HostMedia.run(500);
        // The grid's quads, 20 pixels a side, cover the picture but its last 20 columns and rows.
        Bitmap flat = HostMedia.drawn(sketchView());
        // Compares a 300x220 band from the picture's top, which leaves out the last 20 of the 320
        // columns and the last 20 of the 240 rows; under 500 clear changes means the grid lies
        // where the photo was shown.
        assertTrue(changed(pixels(Bitmap.createBitmap(flat, 0, top, 300, 220)),
                pixels(Bitmap.createBitmap(original, 0, top, 300, 220))) < 500);
    }
}
