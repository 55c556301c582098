package com.dravolio.PhotoMask.Camera;

/**
 * Holds the album the grid and the pager show. There is no camera screen.
 */
public class CameraActivity {

    /**
     * Absolute path of the album's folder. "Camera" and null both mean the device's DCIM/Camera
     * folder; null also means the saved album has not been read yet.
     */
    public static String CURRENT_PHOTO_FOLDER = null;
}
