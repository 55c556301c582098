/*
 * Shows the images of the current folder full-screen in a swipeable pager, with editing tools in
 * an arc menu and delete and share buttons in a translucent action bar over the image. The pager
 * adapter takes both its count and its paths from the Images singleton, so every page index
 * becomes a file path through that singleton. Deleting a picture reloads the singleton from
 * CameraActivity.CURRENT_PHOTO_FOLDER and binds the adapter again. The share adapter is built in
 * onCreateOptionsMenu, and the page listener, the arc menu and deletion keep its filename on the
 * visible image. A tool button first checks that the current file still exists, then starts the
 * matching activity with the path and finishes this one; if the file is gone, the pager moves on
 * instead, wrapping to 0 after the last page.
 */
package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.capricorn.ArcLayout;
import com.capricorn.ArcMenu;
import com.dravolio.PhotoMask.Camera.CameraActivity;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Commons.ComputeSize;
import com.dravolio.PhotoMask.Commons.PicassoUtil;
import com.dravolio.PhotoMask.Distort.DistortActivity;
import com.dravolio.PhotoMask.Edit.EditPhoto;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.Mask2DActivity;
import com.dravolio.PhotoMask.Filters.FiltersActivity;
import com.dravolio.PhotoMask.Processing_P3D.Mask3DActivity;
import com.dravolio.PhotoMask.R;
import com.dravolio.PhotoMask.Share.CustomTypefaceSpan;
import com.dravolio.PhotoMask.Share.DialogListener;
import com.dravolio.PhotoMask.Share.SocialAuthAdapter;
import com.dravolio.PhotoMask.Share.SocialAuthError;

import java.io.File;

public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Intent extra with the pager index to open first. When it is absent, getIntExtra returns -1
     * and the pager stays on its first page.
     */
    public static final String IMAGE_POSITION = "extra_image";
    public static final String ALL_IMAGES_OBJ = "all_images_in_folder";

    private ImagePagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Built in onCreateOptionsMenu, so it is null until the options menu exists. The page listener
     * skips its update while it is null.
     */
    private SocialAuthAdapter shareAdapter = null;
    /**
     * Static button sizes for the action-bar icons, starting at 32 dp in pixels.
     * onCreateOptionsMenu replaces them with the home view's measured size once that view has one.
     * Because they are static, the last measured size carries over to later instances.
     */
    public static int mActionBarHeight = ComputeSize.pxFromDp(32);
    public static int mActionBarwidth = ComputeSize.pxFromDp(32);

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (PhotoMaskUtils.StrictModeEnabled){
            PhotoMaskUtils.enableStrictMode();
        }
        // A window feature must be requested before content is added, so this comes ahead of
        // super.onCreate and setContentView. The overlay mode lets the pager draw underneath the
        // translucent action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);

        mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mPager.setPageMargin((int) getResources().getDimension(R.dimen.horizontal_page_margin));
        // Keeps two pages alive on each side of the current one, so up to five page fragments
        // exist at once. Pages beyond that go through the adapter's destroyItem.
        mPager.setOffscreenPageLimit(2);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        createActionBar();

        final int extraCurrentItem = getIntent().getIntExtra(IMAGE_POSITION, -1);
        if (extraCurrentItem != -1) {
            mPager.setCurrentItem(extraCurrentItem);
        }

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // Keeps the share target on the image now shown. Before the menu exists, the
                // update is skipped; onCreateOptionsMenu then reads the path from the pager
                // itself.
                if (shareAdapter != null) {
                    shareAdapter.setFilename(Images.getSingleton().getPosition(position));
                }
            }
        });
        // Runs after the pager is set up, because every menu click reads mPager's current item.
        createRayMenu();
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createActionBar(){
        // On versions without the ActionBar API, the title, the icon and the low-profile mode are
        // all skipped.
        if (PhotoMaskUtils.hasHoneycomb()){
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.drawable.to_gallery_from_image);
            // Black with alpha 100 out of 255, so the image stays visible under the bar.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
            final SpannableStringBuilder SS = new SpannableStringBuilder("Gallery");
            final Typeface font = Typeface.createFromAsset(getAssets(), "Fonts/ocraextended.ttf");
            // The span covers all of "Gallery", from 0 to 7. With EXCLUSIVE_INCLUSIVE, text added
            // at the end would also take the font.
            SS.setSpan(new CustomTypefaceSpan("", font), 0, SS.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            actionBar.setTitle(SS);
            actionBar.show();

            mPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int vis) {
                }
            });
            // Starts with the system bars dimmed; onClick switches this flag on and off.
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        }

    }
    /**
     * The indices at 131–135 are positions in ITEM_DRAWABLES, and the click handler compares an
     * item's loop index with them. Reordering the drawables therefore changes which tool each icon
     * opens.
     */
    private final int effect_pos =  0;
    private final int edit_pos =   1;
    private final int distort_pos = 2;
    private final int effect3d = 3;
    private final int filter_pos = 4;
    private final int[] ITEM_DRAWABLES = { R.drawable.ray_menu_effects, R.drawable.ray_edit_photo, R.drawable.ray_menu_distort, R.drawable.ray_menu_3d, R.drawable.ray_menu_filters};
    /**
     * Size of each arc item in dp, converted to pixels for setChildSize.
     */
    private final int arcMenuSizeDp = 42;
    private void createRayMenu(){

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.imageDetailFragmentId);
        final ArcMenu arcMenu = new ArcMenu(getBaseContext());

        for (int i = 0; i < ITEM_DRAWABLES.length; i++) {
            ImageView item = new ImageView(this);
            item.setImageResource(ITEM_DRAWABLES[i]);
            // A final copy of the loop index, so each anonymous listener keeps its own item
            // position.
            final int menuPosition = i;
            arcMenu.addItem(item, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean showMessage = false;
                    String msg = null;
                    try {
                        final int position = mPager.getCurrentItem();
                        //possible filenotfoundexception because of delete. do a check
                        String filename = Images.getSingleton().getPosition(position);
                        // Each tool branch starts its activity and then finishes the viewer; the
                        // path goes along as that tool's own extra.
                        if (fileExists(filename)) {
                            //create intent for effect activity
                            if (menuPosition == effect_pos){
                                start2DEffect(filename);
                                finish();
                            }
                            if (menuPosition == effect3d){
                                start3DEffect(filename);
                                finish();
                            }
                            if (menuPosition == distort_pos){
                                startDistortActivity(filename);
                                finish();
                            }
                            if (menuPosition == filter_pos){
                                startFilters(filename);

                                finish();
                            }
                            if (menuPosition == edit_pos){
                                startPhotoAdjustment(filename);
                                finish();
                            }

                            if (showMessage){
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            //move to next position
                            if (position < Images.getSingleton().getCount() -1 ){
                                mPager.setCurrentItem(position + 1);
                                shareAdapter.setFilename(Images.getSingleton().getPosition(position +1));
                            }
                            else{
                                mPager.setCurrentItem(0);
                                shareAdapter.setFilename(Images.getSingleton().getPosition(0));
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception from the lookup or the launch is printed, and the click
                        // has no other effect.
                        ex.printStackTrace();
                    }
                }
            });
        }
        rootLayout.addView(arcMenu);

        final ArcLayout mArcLayout = (ArcLayout) findViewById(R.id.item_layout);
        // Sets the arc to run from 36 to 324.
        mArcLayout.setArc(36f, 324f);
        mArcLayout.setChildSize(ComputeSize.pxFromDp(arcMenuSizeDp));
        //push the menu below the action bar
        TypedValue tv = new TypedValue();
        // This height only sets the menu's top margin. It stays 0 when the theme defines no
        // actionBarSize.
        int actionBarHeight = 0;
        // resolveAttribute returns false when the theme has no such attribute, and the margin then
        // stays 0.
        if (getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
            // Converts the dimension data to pixels for the current density; for example, 48 dp at
            // density 2.0 gives 96 px.
            actionBarHeight =  TypedValue.complexToDimensionPixelSize(tv.data, getBaseContext().getResources().getDisplayMetrics());
        }

        // The cast relies on the menu holding RelativeLayout params after it has been added to
        // rootLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arcMenu.getLayoutParams();
        params.setMargins(0, actionBarHeight, 0, 0);
        arcMenu.setLayoutParams(params);
        // The menu opens expanded, so the tools show without a first tap.
        arcMenu.setExpanded(true);
    }

    private void startFilters(String filename) {
        final Intent intent = new Intent(
                getApplicationContext(),
                FiltersActivity.class);

        // Each tool receives the file path under its own extra key.
        intent.putExtra("FiltersActivityFileName", filename);
        startActivity(intent);
    }
    private void startPhotoAdjustment(String filename) {
        final Intent intent = new Intent(
                getApplicationContext(),
                EditPhoto.class);

        intent.putExtra("EditPhotoFilePath", filename);
        startActivity(intent);
    }
    private void start2DEffect(String fName){
        final Intent intent = new Intent(
                getApplicationContext(),
                Mask2DActivity.class);
        intent.putExtra("Mask2DActivityFileName", fName);

        // The 2D, 3D and distort tools are started with NEW_TASK and CLEAR_TOP; setFlags replaces
        // any earlier flags and addFlags adds to them. Filters and the edit screen are started
        // without flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    private void start3DEffect(String fName){
        final Intent intent = new Intent(
                getApplicationContext(),
                Mask3DActivity.class);
        intent.putExtra("Mask3DActivityFileName", fName);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startDistortActivity(String fName){
        final Intent intent = new Intent(
                getApplicationContext(),
                DistortActivity.class);
        intent.putExtra("DistortActivityFileName", fName);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        System.gc();
        System.runFinalization();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()){
            // Home finishes the activity and then falls through to the delete case's break, so it
            // is reported as handled. Delete and share also return true here, because their action
            // views carry their own click listeners.
            case android.R.id.home:
                finish();
            case R.id.deleteaction:
                //do nothing

                break;
            case R.id.shareaction:

                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the confirmation dialog. OK deletes the picture on the current page; Cancel only
     * dismisses the dialog.
     */
    private void showDeleteConfirmation(String title, String alertMessage) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(alertMessage);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                deletePicture();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void deletePicture() {
        try {
            // Uses the same exists-or-advance check as the arc menu, so a file that is already
            // gone moves the pager on instead of being deleted.
            final int position = mPager.getCurrentItem();
            //possible filenotfoundexception because of delete. do a check
            final String filename = Images.getSingleton().getPosition(position);
            if (fileExists(filename)) {
                if (CONSTANTS.deleteFile(filename)) {
                    Uri imgUri = Uri.fromFile(new File(filename));
                    // The pager is detached while the singleton reloads the folder and attached
                    // again afterwards, so it builds its pages from the new list.
                    // setCurrentItem(position) then shows the image that followed the deleted one;
                    // ViewPager clamps the index if the last image was removed.
                    mPager.setAdapter(null);
                    Images.getSingleton().loadFolderImages(CameraActivity.CURRENT_PHOTO_FOLDER);

                    mAdapter.notifyDataSetChanged();
                    mPager.setAdapter(mAdapter);
                    mPager.setCurrentItem(position);
                    shareAdapter.setFilename(Images.getSingleton().getPosition(position));

                    // Drops Picasso's cached copy for this file. The scan broadcast asks the media
                    // scanner to update its record of the path.
                    PicassoUtil.getPicasso(getApplicationContext()).invalidate(imgUri);
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(imgUri);
                    this.sendBroadcast(scanIntent);
                }
            }
            else{
                //move to next position
                if (position < Images.getSingleton().getCount() -1 ){
                    mPager.setCurrentItem(position + 1);
                    shareAdapter.setFilename(Images.getSingleton().getPosition(position +1));
                }
                else{
                    mPager.setCurrentItem(0);
                    shareAdapter.setFilename(Images.getSingleton().getPosition(0));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sizes the delete and share action views to the home icon, wires delete to the confirmation
     * dialog, and creates the share adapter for the current image.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.imagedetail_menu, menu);
        final View back = findViewById(android.R.id.home);
        //keep the previous size while the home view has no size, or there is none
        if (back != null && back.getHeight() != 0 && back.getWidth() != 0){
            mActionBarHeight = back.getHeight();
            mActionBarwidth = back.getWidth();
        }

        final MenuItem itemDelete = menu.findItem(R.id.deleteaction);
        final View deleteView = itemDelete.getActionView().findViewById(R.id.action_delete_button);

        ViewGroup.LayoutParams deleteLayout = deleteView.getLayoutParams();
        deleteLayout.width = mActionBarwidth;
        deleteLayout.height = mActionBarHeight;
        deleteView.setLayoutParams(deleteLayout);
        deleteView.setEnabled(true);

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmation("Delete", "Delete the selected picture?");
            }
        });

        final MenuItem item = menu.findItem(R.id.shareaction);
        final View shareView = item.getActionView().findViewById(R.id.action_share_button);
        ViewGroup.LayoutParams shareLayout = shareView.getLayoutParams();
        shareLayout.width = mActionBarwidth;
        shareLayout.height = mActionBarHeight;
        shareView.setLayoutParams(shareLayout);
        shareView.setEnabled(true);

        String filename = null;
        // If there is no pager yet, the share adapter is created with a null filename.
        if (mPager != null){
            final int position = mPager.getCurrentItem();
            filename = Images.getSingleton().getPosition(position);
        }
        shareAdapter = new SocialAuthAdapter(new ResponseListener(), filename);
        shareAdapter.enable(shareView);

        return true;
    }

    /**
     * Returns false both for a missing path and for a directory, so only a regular existing entry
     * counts.
     */
    private boolean fileExists(String filePath) {
        boolean state = true;
        File f = new File(filePath);
        if (!f.exists() || f.isDirectory()) {
            state = false;
        }
        return state;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onClick(View v) {
        // Switches between low-profile and visible system UI, based on the flag bits currently set
        // on the pager.
        int vis = mPager.getSystemUiVisibility();
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
        System.runFinalization();
    }

    /**
     * Creates the page fragments on demand from the singleton's list. Being a state adapter, it
     * does not keep every page fragment in memory.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return Images.getSingleton().getCount();
        }

        @Override
        public Fragment getItem(int position) {
           // Each page gets a fragment built from the path at its index.
           return ImageDetailFragment.newInstance(Images.getSingleton().getPosition(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageDetailFragment fragment = (ImageDetailFragment) object;
            // Stops the fragment's pending image work before the base class removes it.
            fragment.cancelWork();
            super.destroyItem(container, position, object);
        }
    }
    /**
     * Share callbacks; only errors have any effect, and they are printed.
     */
    private final class ResponseListener implements DialogListener {
        public void onComplete(Bundle values) {
        }

        @Override
        public void onBack() {}

        public void onError(SocialAuthError error) {
            error.printStackTrace();
        }

        public void onCancel() {}
    }
}
