package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The photos of the current album, shared by the grid and the pager: absolute paths, newest
 * first.
 */
public final class Images {

    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    private static Images singleton = null;

    private final List<String> paths = new ArrayList<String>();

    private Images() {
    }

    public static synchronized Images getSingleton() {
        if (singleton == null)
            singleton = new Images();
        return singleton;
    }

    /**
     * Rebuilds the list from a folder. "Camera" and null mean the device's DCIM/Camera folder.
     */
    public void loadFolderImages(String folder) {
        File dir = (folder == null || folder.equals("Camera"))
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                : new File(folder);
        paths.clear();
        File[] files = dir.listFiles();
        if (files == null)
            return;
        List<File> images = new ArrayList<File>();
        for (File file : files)
            if (file.isFile() && isImage(file.getName()))
                images.add(file);
        // Newest first; files of the same time keep the order of their names.
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });
        for (File image : images)
            paths.add(image.getAbsolutePath());
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : IMAGE_EXTENSIONS)
            if (lower.endsWith(extension))
                return true;
        return false;
    }

    public int getCount() {
        return paths.size();
    }

    /**
     * @return the path at that index, clamped to the list as the pager clamps its pages, or null
     * for an empty list
     */
    public String getPosition(int index) {
        if (paths.isEmpty())
            return null;
        return paths.get(Math.max(0, Math.min(index, paths.size() - 1)));
    }
}
