package com.dravolio.PhotoMask.ChangeFolder;

import android.content.Intent;

import com.dravolio.PhotoMask.R;

/**
 * Options of FileDialog, read from the Intent that starts it. A bare Intent gives the defaults.
 */
public class FileDialogOptions {

    public static final String OPTION_ICON_UP = "iconUp";
    public static final String OPTION_ICON_FOLDER = "iconFolder";

    /** Drawable of the "../" row that goes back to the albums. */
    public int iconUp = R.drawable.folder_horizontal;
    /** Drawable of each album row. */
    public int iconFolder = R.drawable.folder;

    public FileDialogOptions(Intent intent) {
        iconUp = intent.getIntExtra(OPTION_ICON_UP, iconUp);
        iconFolder = intent.getIntExtra(OPTION_ICON_FOLDER, iconFolder);
    }
}
