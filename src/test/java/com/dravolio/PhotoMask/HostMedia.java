package com.dravolio.PhotoMask;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device: photo files on the emulated external storage, a minimal
 * MediaStore images provider that answers queries with the image files found there, and the
 * OpenGL ES version a device reports.
 */
public class HostMedia extends ContentProvider {

    /** Registers the provider under MediaStore's authority. */
    public static void install() {
        Robolectric.setupContentProvider(HostMedia.class, MediaStore.AUTHORITY);
    }

    /** Reports OpenGL ES 2.0 to the context (an activity before it is created): GPUImage builds no view without it. */
    public static void reportGlEs2(Context context) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    public static File cameraFolder() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        folder.mkdirs();
        return folder;
    }

    /** Writes a JPEG of one colour. */
    public static File writePhoto(File folder, String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return writeJpeg(bitmap, folder, name);
    }

    /** Writes a JPEG with a colour gradient, so that effects have something to change. */
    public static File writeGradientPhoto(File folder, String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                bitmap.setPixel(x, y, Color.rgb(255 * x / width, 255 * y / height, 128));
        return writeJpeg(bitmap, folder, name);
    }

    private static File writeJpeg(Bitmap bitmap, File folder, String name) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Lets the app's other threads (a sketch's, Picasso's) work for that long, running the main
     * looper meanwhile with its clock moving as the wall clock does, so that what they post,
     * delayed or not, comes due.
     */
    public static void run(int millis) throws InterruptedException {
        for (int i = 0; i < millis; i += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** What the view shows. */
    public static Bitmap drawn(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<File> images = new ArrayList<>();
        // The root of the public folders (DCIM, Pictures...) of the emulated storage.
        collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile(), images);
        long id = 1;
        for (File image : images) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = column(projection[i], image, id);
            cursor.addRow(row);
            id++;
        }
        return cursor;
    }

    private static Object column(String name, File image, long id) {
        switch (name) {
            case MediaStore.Images.Media._ID: return id;
            case MediaStore.Images.Media.BUCKET_ID: return image.getParent().toLowerCase(Locale.ROOT).hashCode();
            case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: return image.getParentFile().getName();
            case MediaStore.Images.Media.DATE_TAKEN: return image.lastModified();
            case MediaStore.Images.Media.SIZE: return image.length();
            case MediaStore.Images.Media.DISPLAY_NAME: return image.getName();
            case MediaStore.Images.Media.DATA: return image.getAbsolutePath();
            default: return null;
        }
    }

    private static void collectImages(File folder, List<File> images) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory())
                collectImages(file, images);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
                images.add(file);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
