package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.os.StrictMode;

/**
 * Debug switch read by the screens before they start.
 */
public final class PhotoMaskUtils {

    /** Off in a release: when on, each screen turns on strict mode. */
    public static final boolean StrictModeEnabled = false;

    private PhotoMaskUtils() {
    }

    /** Logs every thread and VM policy violation. */
    public static void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }
}
