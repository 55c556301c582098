package com.dravolio.PhotoMask.ChangeFolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dravolio.PhotoMask.Commons.ComputeSize;
import com.dravolio.PhotoMask.Commons.PicassoUtil;
import com.dravolio.PhotoMask.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * This class creates a Dialog for the User to Change the Album.
 * It displays the Albums filling the dialog window.
 *
 */
public class FileDialog extends Activity {

    // Title shown while the list of albums is displayed.
    private static final String DEFAULT_DIALOG_TITLE = "Photo Albums:";

    private final String TAG = "FileDialogTag";

    /** Key names to store names and icons in the list item maps */
    private static final String ITEM_KEY = "key";
    private static final String ITEM_IMAGE = "image";

    /** Key to Keep Track of Instance State */
    private static final String RETAIN_INDEX_LIST = "indexInTheList";


    /* Codes to identify results coming back from a child Activity */
    public static final int REQUESTED_CODE = 1;

    private final int previewDim = ComputeSize.pxFromDp(60);

    private AlertDialog dialog;

    /** Options parsed from the Intent. */
    private FileDialogOptions options;

    /** Album to be Displayed */
    private final Map<String, PhotoAlbum> mapOfPhotoAllAlbums = new TreeMap<String, PhotoAlbum>();
    private final List<PhotoAlbum> listOfOrderedPhotoAlbums = new LinkedList<PhotoAlbum>();


    /** Inner List view of the dialog */
    private ListView listview;


    /** Keeps track of the our current album. */
    private int indexInAlbumList = -1;


    /**
     * Loads the albums and builds the dialog
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this stays ahead of
        // super.onCreate() and the inflation below.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // Albums are loaded first because the state restore and getAlbum() below index into
        // listOfOrderedPhotoAlbums.
        getAllPhotosFromExternalStorage(getContentResolver());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The default result is cancelled, so leaving by Back, Cancel or a failure reports no
        // album.
        setResult(RESULT_CANCELED, getIntent());

        /** Inflate the Grid of Albums */
        RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.file_dialog_main, null);

        /** Initialize the Album List for the Dialog */
        listview = (ListView) view.findViewById(android.R.id.list);

        // Specifically when a directory in the list of elements in the dialog is clicked.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> lv, View v, int pos, long id) {
                handleListItemClick(v, pos, id);
            }
        });

        // Options must exist before getAlbum(), which reads iconUp and iconFolder from them.
        options = new FileDialogOptions(getIntent());

        dialog = new AlertDialog.Builder(this)
                .setTitle("Select file")
                .setView(view)
                .setCancelable(false)

                // Listen for "Back" key: closes the activity and consumes all keys.
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Only ACTION_DOWN finishes, so the matching key-up does not call finish() a
                    // second time. Returning true for every key means the non-cancelable dialog
                    // never handles keys itself.
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            finish();
                        }
                        return true;
                    }
                })
                .setIcon(R.drawable.change_album_button_32)

                // Default buttons and actions
                .setPositiveButton(R.string.open_album, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectNewPhotoAlbum();
                    }
                })
                .setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();

        try {
            // When dialog is first opened, it starts in the list of albums.
            String title = DEFAULT_DIALOG_TITLE;

            // Restore the previously opened album.
            if (savedInstanceState != null) {
                // The index is applied to the list just rebuilt in
                // getAllPhotosFromExternalStorage(), in its current sort order.
                // -1, the album list, keeps the default title.
                this.indexInAlbumList = savedInstanceState.getInt(RETAIN_INDEX_LIST);
                if (indexInAlbumList >= 0) {
                    PhotoAlbum currentAlbum = listOfOrderedPhotoAlbums.get(indexInAlbumList);
                    title = currentAlbum.getName();
                }
            }

            getAlbum(indexInAlbumList);
            dialog.setTitle(title);
            dialog.show();

        } catch (Exception e) {
            // Typically happens if the restored album index doesn't exist.
            e.printStackTrace();
            finish();
        }
    } // onCreate


    /**
     *
     * Lets get all photos from the memory to display to the user
     * But only display the folder containing the photos
     *
     * @param mContentResolver
     */
    public void getAllPhotosFromExternalStorage(ContentResolver mContentResolver){

        String projection[] = {
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA
        };

        Uri listOfImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; // search external storage
        Cursor cursor = mContentResolver.query(listOfImages, projection, null, null,null);

        // cursor is used to iterate the photos
        if (cursor.moveToFirst()){

            // get the fields of each photo
            int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateTakenColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            int imageNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);


            do{
                // get data of each column
                String albumBucketId = cursor.getString(bucketIdColumn);
                String albumBucketName = cursor.getString(bucketNameColumn);
                String albumDateTaken =  cursor.getString(dateTakenColumn);
                long albumSize = cursor.getLong(sizeColumn);
                long id = cursor.getLong(imageIdColumn);
                String imageName = cursor.getString(imageNameColumn);
                String dataUri = cursor.getString(dataColumn);

                // Only the first row of a bucket sets the album's name, date and size; later rows
                // only add their file path.
                if (mapOfPhotoAllAlbums.containsKey(albumBucketId)) {
                    /** If the album already exists */
                    PhotoAlbum updateAlbum = mapOfPhotoAllAlbums.get(albumBucketId);
                    updateAlbum.addNewPhoto(dataUri);
                } else {
                    PhotoAlbum album = new PhotoAlbum(albumBucketId,
                            albumBucketName, albumDateTaken, albumSize);

                    album.addNewPhoto(dataUri);
                    mapOfPhotoAllAlbums.put(albumBucketId, album);
                }

            } while (cursor.moveToNext());

        }

        cursor.close(); // release resources

        // This must run after every row is read, because fillAlbumPath() takes the folder from the
        // first collected file.
        buildListForListView();
    }


    /**
     * Albums are sorted by picture count, largest first. Collections.sort is stable, so equal
     * counts keep the TreeMap's bucket-id order. Counts 5, 12, 5 become 12, 5, 5.
     */
    private void buildListForListView(){

        // Fill each album's folder path and sort albums by number of pictures, largest first
        for(Map.Entry<String, PhotoAlbum> entry : mapOfPhotoAllAlbums.entrySet()){
            PhotoAlbum album = entry.getValue();
            album.fillAlbumPath();
            listOfOrderedPhotoAlbums.add(album);
        }

        Collections.sort(listOfOrderedPhotoAlbums, new Comparator<PhotoAlbum>() {
            @Override
            public int compare(PhotoAlbum s1, PhotoAlbum s2) {
                if (s1.getNumberOfPictures() < s2.getNumberOfPictures())
                    return 1;
                else if (s1.getNumberOfPictures() > s2.getNumberOfPictures())
                    return -1;
                return 0;
            }
        });
    }

    /**
     * Cancels pending preview loads and dismisses the dialog
     **/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending preview loads tagged with TAG are dropped so they do not target views of a
        // destroyed activity.
        PicassoUtil.getPicasso(getApplicationContext()).cancelTag(TAG);
        if (dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }


    /**
     * An index of -1 lists all albums. Any other index lists that album with a "../" row at
     * position 0, so photo rows are shifted by one.
     */
    private void getAlbum(int index){

        // Build the list items for the albums or for the photos of one album.
        final ArrayList<HashMap<String, Object>> mList
                = new ArrayList<HashMap<String, Object>>();

        // add the parent directory
        if (index >= 0) {
            listview.setSelection(indexInAlbumList+1);
            String parent = "../ (Back to Albums)";
            addItem(mList, parent, options.iconUp);

            PhotoAlbum album = listOfOrderedPhotoAlbums.get(index);
            List<File> files = album.getIncludedFiles();

            for (File f : files) {
                String name = f.getName();
                addItem(mList, name, R.drawable.image_icon);
            }


            dialog.setTitle(album.getName());
        } else {
            for (PhotoAlbum album : listOfOrderedPhotoAlbums)
                addItem(mList, album.getName(), options.iconFolder);

            dialog.setTitle(DEFAULT_DIALOG_TITLE);
        }



        // Bindings follow the from-array order, ITEM_KEY before ITEM_IMAGE, so each row's text is
        // set before the binder reads it.
        SimpleAdapter fileList = new SimpleAdapter(
                this,
                mList,
                R.layout.file_dialog_row,
                new String[]{ITEM_KEY, ITEM_IMAGE},
                new int[]{R.id.fdrowtext, R.id.fdrowimage}
        );


        // Only ImageViews are handled here. Returning false lets SimpleAdapter bind the row's
        // resource icon instead.
        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {

                try {
                    // In the album list the index is -1, so the lookup throws and the exception is
                    // ignored. Folder rows keep their folder icon. The "../" row matches no file
                    // and keeps the up icon.
                    if (view instanceof ImageView) {

                        ImageView picImage = (ImageView) view;
                        RelativeLayout rowLayout = (RelativeLayout) picImage.getParent();
                        TextView text = (TextView) rowLayout.findViewById(R.id.fdrowtext);

                        String fileName = (String) text.getText();

                        // Load a preview of the photo whose name is shown in the row
                        List<File> files = listOfOrderedPhotoAlbums.get(indexInAlbumList).getIncludedFiles();
                        for(File file : files){
                            if (file.getName().equals(fileName)){
                                PicassoUtil.getPicasso(getApplicationContext())
                                .load(file).resize(previewDim, previewDim).centerCrop().tag(TAG).into(picImage);

                                return true;
                            }
                        }

                        return false;

                    }
                } catch (Exception e) {

                }

                return false;
            }
        };

        fileList.setViewBinder(viewBinder);
        fileList.notifyDataSetChanged();

        listview.setAdapter(fileList);
    }

    /**
     * The keys must match the from array given to SimpleAdapter in getAlbum().
     */
    private void addItem(ArrayList<HashMap<String, Object>> mList, String fileName, int imageId) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put(ITEM_KEY, fileName);
        item.put(ITEM_IMAGE, imageId);
        mList.add(item);
    }

    /**
     * Handles whenever the User Selects an Album from the List.
     * It is currently assumed that the user is Highlighting an
     * Album and thus clicking on it will trigger this call
     *
     * @param v
     * @param position
     * @param id
     */
    protected void handleListItemClick(View v, int position, long id) {

        // In the album list, row positions match listOfOrderedPhotoAlbums because getAlbum() adds
        // the rows in that order.
        if(indexInAlbumList < 0) {
            getAlbum(position);
            indexInAlbumList = position;
            v.setSelected(true);
        } else if (indexInAlbumList >= 0 && position == 0){
            int previous = indexInAlbumList;
            indexInAlbumList = -1;
            getAlbum(indexInAlbumList);
            // This scrolls back to the album row that was just left.
            listview.setSelection(previous);
            v.setSelected(true);
        }
    }


    /**
     * Sets the result intent indicating which album was chosen by the user,
     * if any, and closes the activity.
     */
    private void selectNewPhotoAlbum() {
        Intent intent = createResultIntent();

        // With no album opened, OK leaves the RESULT_CANCELED set in onCreate.
        if (intent != null)
            setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Puts the folder path of the selected album in the resulting intent
     * extra with the key "RESULT_FOLDER".
     * @return the intent, or null if no album is opened
     */
    public Intent createResultIntent() {
        Intent intent = null;

        if (indexInAlbumList >= 0) {
            intent = new Intent();
            // The folder is the parent directory of the album's first existing photo. It is null
            // if none of its files existed.
            intent.putExtra("RESULT_FOLDER", listOfOrderedPhotoAlbums.get(indexInAlbumList).getFolderPath());
        }

        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // -1 is stored while the album list is shown.
        outState.putInt(RETAIN_INDEX_LIST, indexInAlbumList);
        outState.putParcelable("listview", listview.onSaveInstanceState());
    }


    /**
     * Restores the opened album and the list view state
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate, so it only re-sets the index already applied there and
        // restores the list's scroll position.
        this.indexInAlbumList = savedInstanceState.getInt(RETAIN_INDEX_LIST);
        Parcelable listViewInstanceState = savedInstanceState.getParcelable("listview");
        listview.onRestoreInstanceState(listViewInstanceState);
    }
}
