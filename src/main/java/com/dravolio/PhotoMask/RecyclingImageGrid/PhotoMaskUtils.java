package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.os.Build;
import android.os.StrictMode;

/**
 * Switches shared by the screens.
 */
public class PhotoMaskUtils {

    /** Debug switch: the screens turn StrictMode on when it is set. Off for release. */
    public static boolean StrictModeEnabled = false;

    private PhotoMaskUtils() {
    }

    /** Logs every thread and VM policy violation. */
    public static void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
