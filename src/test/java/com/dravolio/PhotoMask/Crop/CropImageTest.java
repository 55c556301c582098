/*
 * Runs the crop screen as the photo editor starts it: a 300x200 gradient photo is opened in
 * EditPhoto, its crop button is pressed, and the intent the editor started is replayed into a
 * CropImage activity. One test rotates, saves and hands the crop's result back to the editor,
 * which must finish and restart on the new file. The other backs out and expects the editor to
 * stay open and start nothing.
 */
package com.dravolio.PhotoMask.Crop;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Looper;

import com.dravolio.PhotoMask.Edit.EditPhoto;
import com.dravolio.PhotoMask.Edit.EditPhotoTest;
import com.dravolio.PhotoMask.HostMedia;
import com.dravolio.PhotoMask.R;
import com.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

    /**
     * Kept in fields so that each test can hand the crop's result back to the same editor with the
     * same request.
     */
    private EditPhoto edit;
    private ShadowActivity.IntentForResult request;

    /** Opens the editor on a landscape photo and presses its crop button. */
    private CropImage cropFromEditor() throws Exception {
        File photo = HostMedia.writeGradientPhoto(HostMedia.cameraFolder(), "photo.jpg", 300, 200);
        edit = EditPhotoTest.open(photo);
        edit.findViewById(R.id.edit_crop_select_button).performClick();
        request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(EditPhoto.EditPhotoRequestCode, request.requestCode);
        // Cleared so that getNextStartedActivity later returns only what the editor starts after
        // it receives the result.
        shadowOf(edit).clearNextStartedActivities();
        CropImage crop = Robolectric.buildActivity(CropImage.class, request.intent).setup().get();
        // Runs the work posted during setup before the helper returns the crop screen.
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    @Test
    public void rotatedCropIsSavedBesideThePhotoAndTheEditorRestartsOnIt() throws Exception {
        CropImage crop = cropFromEditor();
        crop.findViewById(R.id.Button_rotate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read after the rotation, so the box is in the turned picture's coordinates, which the
        // saved file must match.
        RectF box = ((CropImageView) crop.findViewById(R.id.CropImageView)).getActualCropRect();
        crop.findViewById(R.id.crop_save_button).performClick();

        ShadowActivity shadow = shadowOf(crop);
        assertTrue(crop.isFinishing());
        assertEquals(EditPhoto.EditPhotoRestartWithCroppedImage, shadow.getResultCode());
        String croppedPath = shadow.getResultIntent().getStringExtra(EditPhoto.INTENT_FILE_PATH);
        File cropped = new File(croppedPath);
        assertEquals(HostMedia.cameraFolder(), cropped.getParentFile());
        assertTrue(cropped.getName().startsWith("Crop"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(croppedPath, bounds);
        // The delta of 1 allows the float box to be rounded to whole pixels.
        assertEquals(box.width(), bounds.outWidth, 1);
        assertEquals(box.height(), bounds.outHeight, 1);
        // Turned a quarter: the landscape photo gives a portrait crop.
        assertTrue(bounds.outHeight > bounds.outWidth);

        // Delivers the crop's result code and intent to the editor as its onActivityResult would
        // receive them.
        shadowOf(edit).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        assertTrue(edit.isFinishing());
        assertEquals(croppedPath, shadowOf(edit).getNextStartedActivity().getStringExtra(EditPhoto.INTENT_FILE_PATH));
    }

    @Test
    public void backLeavesTheEditorOpen() throws Exception {
        CropImage crop = cropFromEditor();
        crop.onBackPressed();

        ShadowActivity shadow = shadowOf(crop);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        // RESULT_CANCELED must leave the editor running without starting anything.
        shadowOf(edit).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        assertFalse(edit.isFinishing());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }
}
