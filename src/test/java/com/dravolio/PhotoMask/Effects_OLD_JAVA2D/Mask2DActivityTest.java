/*
 * Drives Mask2DActivity under Robolectric on a photo written to the camera folder. It picks
 * effects by clicking their gallery icons, touches the sketch view, and judges the results from
 * screenshots taken with HostMedia.drawn. The effect in use is read from the sketch fragment's
 * private field by reflection. Because the sketch draws on its own thread, every check waits with
 * HostMedia.run and polls within a time limit rather than expecting a result at once. start sets
 * the photo, controller, activity and sketch fields that all helpers share, and close tears the
 * activity down unless a test has already finished it.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.*;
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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Mask2DActivityTest {

    private File photo;
    private ActivityController<Mask2DActivity> controller;
    private Mask2DActivity activity;
    private View sketch;

    @Before
    public void startOnAPhoto() throws Exception {
        // A 300x200 gradient, so every effect has colours to change.
        start(HostMedia.writeGradientPhoto(HostMedia.cameraFolder(), "photo.jpg", 300, 200));
    }

    private void start(File photo) throws Exception {
        this.photo = photo;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Mask2DActivity.class)
                .putExtra(Mask2DActivity.FILE_NAME_INFO, photo.getAbsolutePath());
        controller = Robolectric.buildActivity(Mask2DActivity.class, intent).setup();
        activity = controller.get();
        // The center pixel reads 0, transparent black, until the sketch has drawn the photo;
        // polling stops there or after 50 x 100 ms.
        HostMedia.run(200);
        sketch = activity.getFragmentManager().findFragmentById(R.id.processing_effects).getView();
        for (int i = 0; i < 50 && HostMedia.drawn(sketch).getPixel(sketch.getWidth() / 2, sketch.getHeight() / 2) == 0; i++)
            HostMedia.run(100);
    }

    @After
    public void close() {
        // The back button finishes the activity itself, so its lifecycle is not driven a second
        // time here.
        if (!activity.isFinishing())
            controller.pause().stop().destroy();
    }

    /** Whether the sketch shows at least that many pixels changed from before, within 5 s. */
    private boolean changesFrom(Bitmap before, int pixels) throws InterruptedException {
        // The check is strict: with pixels 500, exactly 500 changed pixels is not enough. It gives
        // up after 50 rounds of 100 ms.
        for (int i = 0; i < 50; i++) {
            HostMedia.run(100);
            if (changed(before, HostMedia.drawn(sketch)) > pixels)
                return true;
        }
        return false;
    }

    /** Pixels whose colour moved by more than 24 on a channel. */
    private static int changed(Bitmap a, Bitmap b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                // Shifts 0, 8 and 16 read blue, green and red, and alpha is ignored; break counts
                // a pixel only once, whichever channel moved. Example: red 100 against 130 differs
                // by 30 > 24, so the pixel counts. Both bitmaps must be at least the size of a.
                for (int shift = 0; shift < 24; shift += 8)
                    if (Math.abs((p >> shift & 0xff) - (q >> shift & 0xff)) > 24) {
                        n++;
                        break;
                    }
            }
        return n;
    }

    private static void assertNear(int expected, int actual) {
        // Each channel may differ by up to 11, which allows for JPEG loss in the saved photo.
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 12);
    }

    private void pick(String icon) throws Exception {
        // The icon's position in the effects asset list is taken as the index of its view in the
        // gallery strip. An icon not in the list gives -1, getChildAt returns null, and the click
        // throws.
        int position = Arrays.asList(activity.getAssets().list(activity.getString(R.string.effectsFolder))).indexOf(icon);
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.gallery1)).getChildAt(0);
        strip.getChildAt(position).performClick();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now, with no modifier keys, and the event goes straight to
        // the sketch view.
        sketch.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Picks the icon and waits until its effect has drawn for a while. */
    private void pickAndWait(String icon, Class<?> type) throws Exception {
        pick(icon);
        // The effect in use is an instance of a subclass of the listed class, hence getSuperclass.
        // The loop waits up to 5 s for it to appear, then 500 ms more for frames to be drawn.
        for (int i = 0; i < 50 && (effect() == null || effect().getClass().getSuperclass() != type); i++)
            HostMedia.run(100);
        HostMedia.run(500);
    }

    private Object effect() throws Exception {
        Field field = Mask2DPApplet.class.getDeclaredField("effect");
        field.setAccessible(true);
        // The fragment with id processing_effects is the Mask2DPApplet.
        return field.get(activity.getFragmentManager().findFragmentById(R.id.processing_effects));
    }

    @Test
    public void effectsOfEachKindChangeThePhotoAndSaveWritesTheResultBesideIt() throws Exception {
        Bitmap start = HostMedia.drawn(sketch);
        Bitmap source = BitmapFactory.decodeFile(photo.getAbsolutePath());
        // With no effect yet, the center of the view shows the photo's own center colour.
        assertNear(source.getPixel(source.getWidth() / 2, source.getHeight() / 2), start.getPixel(start.getWidth() / 2, start.getHeight() / 2));

        // touch: a press on the picture starts a growing circle
        pickAndWait("rgrowcircles.png", GrowCircles.class);
        Bitmap before = HostMedia.drawn(sketch);
        touch(MotionEvent.ACTION_DOWN, start.getWidth() / 2f, start.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, start.getWidth() / 2f, start.getHeight() / 2f);
        assertTrue(changesFrom(before, 500));

        // background worker: the deformation drawn since the sketch started
        pick("pdeformation.png");
        assertTrue(changesFrom(start, 5000));

        // swipe: a horizontal swipe gives the etching another colour; it starts in violet red
        pickAndWait("zetching.png", Etching.class);
        before = HostMedia.drawn(sketch);
        assertNear(Color.rgb(208, 32, 144), before.getPixel(before.getWidth() / 2, before.getHeight() / 2));
        // A leftward drag of 160 pixels with no vertical change.
        touch(MotionEvent.ACTION_DOWN, 260, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        assertTrue(changesFrom(before, 5000));

        activity.findViewById(R.id.saveModifiedPicture).performClick();
        assertEquals("Saving the picture...", ShadowToast.getTextOfLatestToast());
        File saved = null;
        // Any file in the album other than the photo counts as the save; polling lasts up to 100 x
        // 50 ms.
        for (int i = 0; i < 100 && saved == null; i++) {
            HostMedia.run(50);
            for (File file : photo.getParentFile().listFiles())
                if (!file.equals(photo))
                    saved = file;
        }
        assertNotNull(saved);
        // The effect's name, then 8, 6 and 3 digits.
        assertTrue(saved.getName().matches("Etching\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        HostMedia.run(200);
        Bitmap result = BitmapFactory.decodeFile(saved.getAbsolutePath());
        // The source is scaled to the saved size so that the two compare pixel by pixel; more than
        // half of the pixels must differ.
        assertTrue(changed(Bitmap.createScaledBitmap(source, result.getWidth(), result.getHeight(), true), result)
                > result.getWidth() * result.getHeight() / 2);

        activity.findViewById(R.id.backToGallery).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSaveThatFailsIsToldToTheUser() throws Exception {
        pickAndWait("zetching.png", Etching.class);
        // the album is deleted meanwhile
        photo.delete();
        photo.getParentFile().delete();
        activity.findViewById(R.id.saveModifiedPicture).performClick();
        HostMedia.run(500);
        assertEquals("The picture could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wormsOnAnOverexposedPhotoLetAnotherEffectBePicked() throws Exception {
        // The activity started by @Before is destroyed by hand; start then replaces every shared
        // field, so close ends the new one.
        controller.pause().stop().destroy();
        // no pixel is within the worms' brightness band
        start(HostMedia.writePhoto(HostMedia.cameraFolder(), "white.jpg", 300, 200, Color.WHITE));
        // Worms must at least load, so that the next pick can replace it.
        pickAndWait("pworms.png", Worms.class);
        pickAndWait("aprism.png", Prism.class);
        assertEquals(Prism.class, effect().getClass().getSuperclass());
    }

    @Test
    public void synapsesDropEveryDeadParticle() throws Exception {
        pickAndWait("psynapses.png", Synapses.class);
        ((Mask2DPApplet) activity.getFragmentManager().findFragmentById(R.id.processing_effects)).noLoop();
        HostMedia.run(200);
        // the particles are the effect's own: only reflection reaches them
        Field field = effect().getClass().getDeclaredField("particles");
        field.setAccessible(true);
        Object manager = field.get(effect());
        field = manager.getClass().getDeclaredField("particles");
        field.setAccessible(true);
        List<?> particles = (List<?>) field.get(manager);
        particles.clear();
        Method add = manager.getClass().getDeclaredMethod("add", int.class, int.class);
        Method update = manager.getClass().getDeclaredMethod("update");
        add.setAccessible(true);
        update.setAccessible(true);
        // two particles on the picture's left edge, dead at their first update
        add.invoke(manager, 0, 10);
        add.invoke(manager, 0, 20);
        // Two dead particles next to each other check that update drops each of them, not just the
        // first.
        update.invoke(manager);
        assertTrue(particles.isEmpty());
    }

    @Test
    public void saveWithNoEffectWritesNothing() throws Exception {
        activity.findViewById(R.id.saveModifiedPicture).performClick();
        HostMedia.run(500);
        // No effect means no saving toast and no new file beside the photo.
        assertNull(ShadowToast.getLatestToast());
        assertArrayEquals(new String[]{photo.getName()}, photo.getParentFile().list());
    }

    @Test
    public void eachIconPicksItsEffect() throws Exception {
        Object[][] icons = {
                {"aprism.png", Prism.class}, {"bcolorrip.png", ColorRip.class},
                {"btangram.png", ImageTangramDivider.class}, {"cgradient.png", BackgroundGradient.class},
                {"ctextPainting.png", TextPainting.class}, {"dcoloredpixels.png", ColoredPixellation.class},
                {"dcolourStripes.png", ColourStripes.class}, {"dottedmask.png", DottedMask.class},
                {"estardust.png", StarDust.class}, {"ldots.png", Dots.class},
                {"ltritone.png", TriTonePattern.class}, {"lwave.png", WaveGradient.class},
                {"pdeformation.png", Deformation.class}, {"pixelate.png", Pixelate.class},
                {"psynapses.png", Synapses.class}, {"ptrianglePixels.png", TriangularPixels.class},
                {"pworms.png", Worms.class}, {"pzoutline.png", Outline.class},
                {"rangelina.png", Angelina.class}, {"rfibonacci.png", Fibonacci.class},
                {"rgrowcircles.png", GrowCircles.class}, {"rimageTiles.png", ImageTiles.class},
                {"risliced.png", SliceImage.class}, {"rprogressivePixelation.png", PogressivePixelation.class},
                {"rtint.png", Tint.class}, {"zetching.png", Etching.class},
                {"zmarilyn.png", Marilyn.class}, {"zoldphoto.png", OldPhoto.class},
                {"maintainSpot_threshold.png", MaintainSpot.class, "ThresholdSpot"},
                {"maintainSpot_invert.png", MaintainSpot.class, "InvertSpot"},
                {"maintainSpot_gray.png", MaintainSpot.class, "GraySpot"},
                {"maintainSpot_posterize.png", MaintainSpot.class, "FunkySpot"},
                {"maintainSpot_zblur.png", MaintainSpot.class, "BlurSpot"},
        };
        // The table must list every asset in the Effects folder, so adding an icon needs a row
        // here.
        assertEquals(icons.length, activity.getAssets().list("Effects").length);
        Object previous = null;
        for (Object[] icon : icons) {
            pick((String) icon[0]);
            Object effect = null;
            // Effects are compared by identity with the previous one, so the loop waits up to 5 s
            // for a new instance to replace the last.
            for (int i = 0; i < 100 && (effect == null || effect == previous); i++) {
                HostMedia.run(50);
                effect = effect();
            }
            assertEquals((String) icon[0], icon[1], effect.getClass().getSuperclass());
            // The MaintainSpot icons share one class and differ only by the name of the spot they
            // make.
            if (icon.length > 2)
                assertEquals(icon[2], ((BaseEffect) effect).getName());
            previous = effect;
        }
    }
}
