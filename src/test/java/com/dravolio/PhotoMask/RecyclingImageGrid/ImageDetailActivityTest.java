/*
 * Drives the full-screen photo pager over a camera album of three solid-colour photos with set
 * ages, so that, newest first, the album runs red, green, blue. The album is loaded into the
 * Images singleton before any screen opens. Each test opens the pager at a position through open()
 * and samples the centre of the current page's bitmap to tell which photo it shows. The tests
 * drive swipes, taps, the delete dialog, the share popup and the arc menu, and check the pager,
 * the files and the intents started. The last test checks that a different theme still leaves the
 * action buttons in place.
 */
package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.capricorn.ArcLayout;
import com.dravolio.PhotoMask.Camera.CameraActivity;
import com.dravolio.PhotoMask.HostMedia;
import com.dravolio.PhotoMask.R;
import com.dravolio.PhotoMask.Share.ShareUtilTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest {

    /**
     * photos[i] is painted colors[i], so an index names both a photo and its colour.
     */
    private final int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
    /** The album's photos, newest first: red, green, blue. */
    private final File[] photos = new File[3];

    @Before
    public void threePhotosInTheCameraAlbum() throws Exception {
        // This field is static and outlives a test, so it is cleared before the album is written.
        CameraActivity.CURRENT_PHOTO_FOLDER = null;
        for (int i = 0; i < 3; i++) {
            photos[i] = HostMedia.writePhoto(HostMedia.cameraFolder(), "p" + i + ".jpg", 40, 30, colors[i]);
            // Each photo is one minute (60_000 ms) older than the one before, so newest-first
            // order matches the index: p0 newest, p2 oldest.
            photos[i].setLastModified(1_000_000_000_000L - i * 60_000L);
        }
        // The grid loads the album before it opens the pager.
        Images.getSingleton().loadFolderImages(null);
    }

    private static ImageDetailActivity open(int position) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class)
                .putExtra(ImageDetailActivity.IMAGE_POSITION, position);
        ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        // Lets work posted during start-up run before the test reads the pager.
        HostMedia.run(1000);
        return activity;
    }

    private static ImageView currentImage(ImageDetailActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Reaches the page fragment for the current position through the adapter and returns its
        // image view.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView().findViewById(R.id.imageView);
    }

    /** Whether the page on screen shows a photo of that colour. */
    private static boolean shows(ImageDetailActivity activity, int color) {
        Bitmap bitmap = ((BitmapDrawable) currentImage(activity).getDrawable()).getBitmap();
        // Only the centre pixel is sampled, and each channel may be up to 39 off: pure red (255,
        // 0, 0) still passes when shown as (220, 30, 10).
        int shown = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(shown) - Color.red(color)) < 40 && Math.abs(Color.green(shown) - Color.green(color)) < 40
                && Math.abs(Color.blue(shown) - Color.blue(color)) < 40;
    }

    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        // A drag from 90% to 10% of the width along the middle row: for a view 400 px wide it runs
        // from 360 to 40.
        float y = view.getHeight() / 2f, from = view.getWidth() * 0.9f, to = view.getWidth() * 0.1f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves 10 ms apart, each a tenth of the way (32 px in that example), then the up at
        // 110 ms.
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void opensOnTheTappedPhotoAndASwipeShowsTheNext() throws Exception {
        ImageDetailActivity activity = open(1);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Position 1 is p1, the green photo and the second newest.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shows(activity, Color.GREEN));

        swipeLeft(pager);
        HostMedia.run(1000);
        // A leftward swipe moves to the next, older photo: position 2, blue.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(shows(activity, Color.BLUE));

        // A tap on the photo brings the dimmed system bars back.
        int dimmed = pager.getSystemUiVisibility();
        currentImage(activity).performClick();
        assertNotEquals(dimmed, pager.getSystemUiVisibility());
    }

    @Test
    public void deleteAsksFirstThenRemovesThePhotoAndShowsTheNext() throws Exception {
        ImageDetailActivity activity = open(0);

        activity.findViewById(R.id.action_delete_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining first: the file must stay and the red page must stay on screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        HostMedia.run(1000);
        assertTrue(photos[0].exists());
        assertTrue(shows(activity, Color.RED));

        activity.findViewById(R.id.action_delete_button).performClick();
        // Confirming deletes p0, leaves two pages, and the page now at position 0 shows the next
        // photo, green.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostMedia.run(1000);
        assertFalse(photos[0].exists());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(shows(activity, Color.GREEN));
    }

    @Test
    public void shareListsTheImageAppsAndSendsThePhotoToTheChosenOne() throws Exception {
        ShareUtilTest.shareTarget("Mail", "com.example.mail", false);
        // Social apps come before the rest in the share list, so Mail ends up in row 1 behind the
        // other target.
        ShareUtilTest.shareTarget("Facebook", "com.facebook.katana", false);
        ImageDetailActivity activity = open(1);

        activity.findViewById(R.id.action_share_button).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, list.getAdapter().getCount());
        // A fresh row is built from the adapter so its label can be read.
        View mail = list.getAdapter().getView(1, null, list);
        assertEquals("Mail", ((TextView) mail.findViewById(R.id.label)).getText().toString());

        // Async tasks run inline, so the share's background work ends before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        list.performItemClick(mail, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.mail", sent.getPackage());
        // The photo is sent as a file URI of p1, the photo the pager was opened on.
        assertEquals(Uri.fromFile(photos[1]), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void eachRayMenuItemStartsItsScreenOnTheCurrentPhoto() throws Exception {
        // screens[i] and extras[i] pair each arc item, in child order, with the class it starts
        // and the extra key that carries the photo's path.
        String[] screens = {"Effects_OLD_JAVA2D.Mask2DActivity", "Edit.EditPhoto", "Distort.DistortActivity",
                "Processing_P3D.Mask3DActivity", "Filters.FiltersActivity"};
        String[] extras = {"Mask2DActivityFileName", "EditPhotoFilePath", "DistortActivityFileName",
                "Mask3DActivityFileName", "FiltersActivityFileName"};
        ImageDetailActivity activity = open(2);
        ArcLayout items = activity.findViewById(R.id.item_layout);

        for (int i = 0; i < screens.length; i++) {
            assertEquals(View.VISIBLE, items.getChildAt(i).getVisibility());
            // Each click starts exactly one screen, read back in turn through
            // getNextStartedActivity.
            items.getChildAt(i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.dravolio.PhotoMask." + screens[i], started.getComponent().getClassName());
            assertEquals(photos[2].getAbsolutePath(), started.getStringExtra(extras[i]));
        }
        // Starting a screen from the menu leaves the pager finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anActionBarWithoutAHomeViewStillGetsDeleteAndShare() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class);
        ActivityController<ImageDetailActivity> controller = Robolectric.buildActivity(ImageDetailActivity.class, intent);
        // The theme is set before setup so it applies when the window and its action bar are
        // built.
        controller.get().setTheme(android.R.style.Theme_Material);
        ImageDetailActivity activity = controller.setup().get();
        // Confirms that this action bar really lacks a home view before checking the buttons.
        assertNull(activity.findViewById(android.R.id.home));
        assertNotNull(activity.findViewById(R.id.action_delete_button));
        assertNotNull(activity.findViewById(R.id.action_share_button));
    }
}
