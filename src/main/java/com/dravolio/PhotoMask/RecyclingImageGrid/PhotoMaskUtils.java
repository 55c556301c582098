package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.os.Build;
import android.os.StrictMode;

/**
 * Switches shared by the screens.
 */
public final class PhotoMaskUtils {

    /** Debug switch: the screens turn StrictMode on at creation when it is set. */
    public static final boolean StrictModeEnabled = false;

    private PhotoMaskUtils() {
    }

    /** Logs every disk, network and leak violation of the main thread and the VM. */
    public static void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
