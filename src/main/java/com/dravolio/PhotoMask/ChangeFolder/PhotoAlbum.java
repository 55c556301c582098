/*
 * Collects the photo files of one image bucket along with the bucket's name, date and size.
 * Callers add photos first and then call fillAlbumPath, which takes the folder and its
 * modification time from the first kept file; until then, or if no file was kept, the folder path
 * stays null and last edited stays 0.
 */
package com.dravolio.PhotoMask.ChangeFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoAlbum {

    private String albumBucketId = null;
    private String name = null;
    private String dateTaken;
    private long   size;
    private String folderPath = null;
    private final List<File> includedFiles = new ArrayList<File>();
    private long  lastEdited = 0;


    public PhotoAlbum(String newAlbumBucketId, String newName, String newDateTaken, long newSize){
        albumBucketId = newAlbumBucketId;
        name = newName;
        dateTaken = newDateTaken;
        size = newSize;
    }

    public List<File> getIncludedFiles(){
        return includedFiles;
    }

    /**
     * Null or empty paths and paths that do not name an existing regular file are dropped.
     * Repeated paths are added again.
     */
    public void addNewPhoto(String photo){

        if (photo == null || photo.isEmpty())
            return;

        File file = new File(photo);
        if (file != null && file.exists() && file.isFile())
            includedFiles.add(file);
    }

    public String getName(){
        return name;
    }

    public String getDateTaken() { return dateTaken; }

    public long getSize(){
        return size;
    }

    public void fillAlbumPath(){
        if (!includedFiles.isEmpty()){
            folderPath = includedFiles.get(0).getParent();
            lastEdited = new File(folderPath).lastModified();
        }
    }

    public String getFolderPath(){
        return folderPath;
    }

    public long getLastEdited(){
        return lastEdited;
    }

    /**
     * Counts only kept files, so three added paths with one deleted file give 2.
     */
    public long getNumberOfPictures(){
        return includedFiles.size();
    }
}
