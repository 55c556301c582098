/*
 * Checks the photo grid: that it shows the camera album and that a tap opens that photo's detail
 * screen. It also checks that an album picked in the folder dialog replaces the camera album,
 * outlasts a fresh start, and gives way to the camera album again when the default is chosen.
 * Setup writes three red photos to the camera folder and one blue photo to a Holidays album, so a
 * count of 3 or 1 tells which album the grid holds.
 */
package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.dravolio.PhotoMask.Camera.CameraActivity;
import com.dravolio.PhotoMask.ChangeFolder.FileDialog;
import com.dravolio.PhotoMask.HostMedia;
import com.dravolio.PhotoMask.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyGalleryTest {

    private File holidays;

    @Before
    public void twoAlbums() throws Exception {
        // The field is static, so it is cleared to keep a folder from an earlier test from
        // carrying over.
        CameraActivity.CURRENT_PHOTO_FOLDER = null;
        for (int i = 0; i < 3; i++)
            HostMedia.writePhoto(HostMedia.cameraFolder(), "c" + i + ".jpg", 40, 30, Color.RED);
        holidays = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Holidays");
        HostMedia.writePhoto(holidays, "h.jpg", 40, 30, Color.BLUE);
    }

    private static GridView grid(Activity activity) {
        // Idling first lets posted grid work run before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.gridView);
    }

    @Test
    public void theGridShowsTheAlbumAndATapOpensThatPhoto() throws Exception {
        MyGallery activity = Robolectric.buildActivity(MyGallery.class).setup().get();
        // Gives the thumbnails time to load, since each cell is checked for a drawable.
        HostMedia.run(1000);
        GridView grid = grid(activity);
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++)
            assertNotNull(((ImageView) grid.getChildAt(i)).getDrawable());

        // Tapping the second cell must pass position 1 to the detail screen.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(ImageDetailActivity.IMAGE_POSITION, -1));
    }

    @Test
    public void aChosenAlbumIsShownAndKeptUntilTheDefaultAlbumIsChosen() {
        ActivityController<MyGallery> controller = Robolectric.buildActivity(MyGallery.class).setup();
        MyGallery activity = controller.get();
        assertEquals(3, grid(activity).getCount());

        activity.findViewById(R.id.change_album_button).performClick();
        // The album button opens the folder picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), picker.intent.getComponent().getClassName());
        // The picker covers the grid, then returns the album.
        controller.pause();
        // The result is delivered between pause and resume, the order a real return takes, and the
        // grid is checked after resume.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_FOLDER", holidays.getAbsolutePath()));
        controller.resume();
        assertEquals(1, grid(activity).getCount());

        // A new start of the app reads the saved album.
        CameraActivity.CURRENT_PHOTO_FOLDER = null;
        // With the static field cleared, the new screen still shows Holidays, so the choice is
        // kept outside that field.
        controller = Robolectric.buildActivity(MyGallery.class).setup();
        assertEquals(1, grid(controller.get()).getCount());

        // The default-album button must bring back the camera folder's three photos.
        controller.get().findViewById(R.id.default_gallery).performClick();
        // The activity is recreated from the looper; the new one adds its grid.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid(controller.get()).getCount());
    }
}
