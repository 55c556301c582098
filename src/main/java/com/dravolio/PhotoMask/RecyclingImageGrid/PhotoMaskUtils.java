package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.os.Build;
import android.os.StrictMode;

/**
 * Helpers shared by the activities.
 */
public final class PhotoMaskUtils {

    /** Debug switch: true makes every activity log its disk and network work on the UI thread. */
    public static final boolean StrictModeEnabled = false;

    private PhotoMaskUtils() {
    }

    public static void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
