/*
 * Drives the album picker dialog under Robolectric with two albums in host storage: a Camera
 * folder with one photo and a Holidays folder in Pictures with three. Each test reads the dialog's
 * list through its adapter, clicks rows, presses OK, and checks whether the activity is finishing,
 * its result code and its RESULT_FOLDER extra. The last test recreates the activity to check that
 * the album list, or the album that was open, comes back.
 */
package com.dravolio.PhotoMask.ChangeFolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dravolio.PhotoMask.HostMedia;
import com.dravolio.PhotoMask.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {

    private File holidays;

    /**
     * The two albums hold different counts, 1 and 3, so the largest-first order can only come from
     * their sizes.
     */
    @Before
    public void twoAlbums() throws Exception {
        HostMedia.install();
        File camera = HostMedia.cameraFolder();
        HostMedia.writePhoto(camera, "a.jpg", 8, 8, Color.RED);
        holidays = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Holidays");
        for (int i = 0; i < 3; i++)
            HostMedia.writePhoto(holidays, "h" + i + ".jpg", 8, 8, Color.BLUE);
    }

    /**
     * Builds a fresh row from the adapter instead of reading a child of the list, so a row can be
     * read even when the list has not laid it out.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.fdrowtext)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // Idles the main looper first, so pending work such as the list's layout runs before
        // getChildAt is read.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void okOnTheLargestAlbumReturnsItsFolder() {
        FileDialog activity = Robolectric.buildActivity(FileDialog.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(android.R.id.list);

        // Albums come largest first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Holidays", rowText(list, 0));
        assertEquals("Camera", rowText(list, 1));

        // Opening Holidays: the 4 rows are the "../" entry plus its 3 photos.
        click(list, 0);
        // The open album lists "../" and its photos.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("../"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the result is read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(holidays.getAbsolutePath(), shadow.getResultIntent().getStringExtra("RESULT_FOLDER"));
    }

    @Test
    public void okWithNoAlbumOpenCancels() {
        FileDialog activity = Robolectric.buildActivity(FileDialog.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(android.R.id.list);

        // Open an album, go back up with "../", then press OK.
        click(list, 0);
        // Row 0 of the open album is "../", so a second click at the same position goes back up to
        // the two-album list.
        click(list, 0);
        assertEquals(2, list.getAdapter().getCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void turningTheDeviceKeepsTheAlbumListOrTheOpenAlbum() {
        ActivityController<FileDialog> controller = Robolectric.buildActivity(FileDialog.class).setup();
        // recreate destroys the activity and builds a new instance, as a rotation does; the new
        // dialog must still show the album list and the activity must not finish.
        controller.recreate();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(android.R.id.list);
        assertFalse(controller.get().isFinishing());
        assertTrue(dialog.isShowing());
        assertEquals("Holidays", rowText(list, 0));

        click(list, 0);
        // Recreated with Holidays open, the new dialog must show that album's rows, not the album
        // list.
        controller.recreate();
        list = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("../"));
    }
}
