/*
 * Checks how the Images singleton lists a folder: which files count as images, their newest-first
 * order by modified time, how null and "Camera" name the camera folder, and what positions outside
 * the list return. photo() writes small grey pictures with set modified times, and names() reads
 * the loaded list back as file names in position order.
 */
package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.graphics.Color;
import android.os.Environment;

import com.dravolio.PhotoMask.HostMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    private static File photo(File folder, String name, long seconds) throws Exception {
        File file = HostMedia.writePhoto(folder, name, 4, 4, Color.GRAY);
        // Times are given in seconds and scaled to the milliseconds that setLastModified takes.
        file.setLastModified(seconds * 1000);
        return file;
    }

    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < Images.getSingleton().getCount(); i++)
            names.add(new File(Images.getSingleton().getPosition(i)).getName());
        return names;
    }

    @Test
    public void imagesOfTheFolderComeNewestFirst() throws Exception {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album");
        photo(album, "old.jpg", 1000);
        // b.JPG and a.jpg share a time; the expected order puts a.jpg first, and the upper-case
        // extension still counts as an image.
        photo(album, "b.JPG", 2000);
        photo(album, "a.jpg", 2000);
        photo(album, "new.png", 3000);
        // A text file and a folder named like a photo must both be left out.
        new File(album, "notes.txt").createNewFile();
        new File(album, "folder.jpg").mkdir();

        Images.getSingleton().loadFolderImages(album.getAbsolutePath());
        assertEquals(List.of("new.png", "a.jpg", "b.JPG", "old.jpg"), names());

        // "Camera" and null are the device's DCIM/Camera.
        photo(HostMedia.cameraFolder(), "camera.jpg", 1000);
        Images.getSingleton().loadFolderImages("Camera");
        assertEquals(List.of("camera.jpg"), names());
        // Switching to another album and back with null shows that null also loads the camera
        // folder.
        Images.getSingleton().loadFolderImages(album.getAbsolutePath());
        Images.getSingleton().loadFolderImages(null);
        assertEquals(List.of("camera.jpg"), names());
    }

    @Test
    public void aPositionOutOfTheListGivesItsNearestEndOrNull() throws Exception {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album");
        File last = photo(album, "last.jpg", 1000);
        File first = photo(album, "first.jpg", 2000);

        Images.getSingleton().loadFolderImages(album.getAbsolutePath());
        // -1 gives the first path, and 2, one past the end of a two-photo list, gives the last.
        assertEquals(first.getAbsolutePath(), Images.getSingleton().getPosition(-1));
        assertEquals(last.getAbsolutePath(), Images.getSingleton().getPosition(2));

        // A folder that does not exist loads as empty, and then position 0 gives null.
        Images.getSingleton().loadFolderImages(new File(album, "missing").getAbsolutePath());
        assertEquals(0, Images.getSingleton().getCount());
        assertNull(Images.getSingleton().getPosition(0));
    }
}
