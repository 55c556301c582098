/*
 * Hosts the image grid as a fragment in the activity's content area: it is added on resume and
 * removed on pause. It also lets the user change the album folder. A new folder is chosen through
 * FileDialog, started for a result; the returned path is saved in shared preferences and in
 * CameraActivity.CURRENT_PHOTO_FOLDER, and then the grid is opened again. The default-gallery
 * button saves "Camera" the same way and recreates the activity. Action-bar buttons copy the home
 * view's measured size.
 */
package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dravolio.PhotoMask.Camera.CameraActivity;
import com.dravolio.PhotoMask.ChangeFolder.FileDialog;
import com.dravolio.PhotoMask.Commons.ComputeSize;
import com.dravolio.PhotoMask.R;
import com.dravolio.PhotoMask.Share.CustomTypefaceSpan;

public class MyGallery extends Activity {
    private static final String TAG = "ImageGridActivity";
    /**
     * Static icon sizes, starting at 32 dp in pixels and replaced by the home view's size once it
     * has been measured. Being static, they carry over to later instances.
     */
    public static int mActionBarHeight = ComputeSize.pxFromDp(32);
    public static int mActionBarWidth = ComputeSize.pxFromDp(32);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (PhotoMaskUtils.StrictModeEnabled){
            PhotoMaskUtils.enableStrictMode();
        }
        // The window feature must be requested before any content is added, so this comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        createActionBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the folder picker changes the album path. The grid is opened
        // again for any result.
        if (requestCode == FileDialog.REQUESTED_CODE){
            if(resultCode == RESULT_OK){
                // The chosen folder path, read from the "RESULT_FOLDER" extra.
                String currentPath = data.getStringExtra("RESULT_FOLDER");
                saveNewAlbumPathInPreferences(currentPath);
            }
        }
        openGalleryFragment();
    }

    public void saveNewAlbumPathInPreferences(String currentPath){
        final SharedPreferences settings =
                getSharedPreferences("PhotoAlbumSettings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("user_album_path", currentPath);
        // commit writes the change synchronously; its boolean result is not checked.
        editor.commit();
        // Also updates the static folder, which ImageDetailActivity reloads from after a delete.
        CameraActivity.CURRENT_PHOTO_FOLDER = currentPath;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        System.runFinalization();
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The grid is removed on every pause and added again in onResume, so each return to this
        // screen gets a new ImageGridFragment.
        closeGalleryFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openGalleryFragment();

    }
    private void openGalleryFragment(){
        android.app.FragmentManager mng = getFragmentManager();
        // Looks up the fragment by its container id. A new grid is added only when the content
        // area is empty.
        Fragment fragment = mng.findFragmentById(android.R.id.content);
        if (fragment == null){
            fragment = new ImageGridFragment();
            mng.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    private void closeGalleryFragment(){
        FragmentManager mng = getFragmentManager();
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null){
            mng.beginTransaction().remove(fragment).commit();
        }
        System.gc();
        System.runFinalization();
        System.gc();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
        System.runFinalization();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createActionBar(){
        if (PhotoMaskUtils.hasHoneycomb()){
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setIcon(R.drawable.logo_64);
            // Sets the title "Camera" in the asset font, with the span covering the whole text.
            final SpannableStringBuilder SS = new SpannableStringBuilder("Camera");
            final Typeface font = Typeface.createFromAsset(getAssets(), "Fonts/ocraextended.ttf");
            SS.setSpan(new CustomTypefaceSpan("", font), 0, SS.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            actionBar.setTitle(SS);
            actionBar.show();
        }
    }
    private void changePhotoAlbum() {
        final Intent intent = new Intent(this, FileDialog.class);
        // The request code is what onActivityResult matches to recognise the folder picker's
        // answer.
        startActivityForResult(intent, FileDialog.REQUESTED_CODE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery_menu, menu);
        final View back = findViewById(android.R.id.home);
        // Keeps the previous size while the home view has no size yet, or there is none.
        if (back != null && back.getHeight() != 0 && back.getWidth() != 0){
            mActionBarHeight = back.getHeight();
            mActionBarWidth = back.getWidth();
        }

        final MenuItem itemChangeGallery = menu.findItem(R.id.change_gallery_action);
        final View changeGalleryView = itemChangeGallery.getActionView().findViewById(R.id.change_album_button);
        ViewGroup.LayoutParams changeGalleryLayout = changeGalleryView.getLayoutParams();
        changeGalleryLayout.width = mActionBarWidth;
        changeGalleryLayout.height = mActionBarHeight;
        changeGalleryView.setLayoutParams(changeGalleryLayout);
        changeGalleryView.setEnabled(true);

        changeGalleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhotoAlbum();
            }
        });

        final MenuItem toDefaultGallery = menu.findItem(R.id.default_gallery_action);
        final View toDefaultGalleryView = toDefaultGallery.getActionView().findViewById(R.id.default_gallery);
        ViewGroup.LayoutParams defaultGalleryLayout = toDefaultGalleryView.getLayoutParams();
        defaultGalleryLayout.width = mActionBarWidth;
        defaultGalleryLayout.height = mActionBarHeight;
        toDefaultGalleryView.setLayoutParams(defaultGalleryLayout);
        toDefaultGalleryView.setEnabled(true);

        toDefaultGalleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves "Camera" as the album path. recreate() then rebuilds the activity, and
                // onResume adds a new grid for that folder.
                saveNewAlbumPathInPreferences("Camera");
                recreate();
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()){
            // Home closes this screen and is reported as handled; every other item goes to the
            // default handling.
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
