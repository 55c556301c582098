package com.dravolio.PhotoMask.Commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Helpers shared by the screens and the sketches.
 */
public final class CONSTANTS {

    private static final Random random = new Random();

    private CONSTANTS() {
    }

    /**
     * A stamp that is safe inside a file name, with milliseconds so that two saves in one second
     * get two names.
     */
    public static String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * Tells the media scanner about a new picture. Sketches call this from their animation
     * thread, so it only sends a broadcast.
     */
    public static void broadcastNewPicture(Context context, File file) {
        if (context == null || file == null)
            return;
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(scanIntent);
    }

    /**
     * Tells the user that a picture was not saved. Sketches call this from their animation
     * thread, so the toast is shown on the UI thread.
     */
    public static void tellSaveFailed(Activity activity) {
        final Context context = activity.getApplicationContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, "The picture could not be saved.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /** @return true only when the file existed and is gone */
    public static boolean deleteFile(String path) {
        if (path == null)
            return false;
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /** Keeps the screen in the orientation it has now, reverse orientations included. */
    public static void lockOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean portrait = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        int orientation;
        if (portrait)
            orientation = (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else
            orientation = (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        activity.setRequestedOrientation(orientation);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** @return a number from min to max, both included */
    public static int randInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static void clearLinkedList(List<?> list) {
        if (list != null)
            list.clear();
    }

    public static void clearArrayList(List<?> list) {
        if (list != null)
            list.clear();
    }
}
