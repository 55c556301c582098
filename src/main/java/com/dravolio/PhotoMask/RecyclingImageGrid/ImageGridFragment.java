/*
 * Shows the current album as a grid of square thumbnails and opens the tapped photo in
 * ImageDetailActivity. onCreate settles the album folder, from the shared
 * CameraActivity.CURRENT_PHOTO_FOLDER or from preferences while that is still null, and loads it
 * into the Images singleton. The adapter reads its count and paths from that singleton, so the
 * grid and the detail screen index the same list.
 */
package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dravolio.PhotoMask.Camera.CameraActivity;
import com.dravolio.PhotoMask.Commons.ComputeSize;
import com.dravolio.PhotoMask.Commons.PicassoUtil;
import com.dravolio.PhotoMask.R;

import java.io.File;

/**
 * Grid of thumbnails of the current album. The album is loaded each time the fragment is
 * created; a tap opens the photo in ImageDetailActivity.
 */
public class ImageGridFragment extends Fragment {

    /**
     * 100 dp in pixels, used both as the row height and as the resize target; for example, 300 px
     * at density 3.0.
     */
    private final int thumbnailSize = ComputeSize.pxFromDp(100);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The album chosen in an earlier run is read only while none is set in this one.
        if (CameraActivity.CURRENT_PHOTO_FOLDER == null) {
            // With no saved preference the folder stays null, which CameraActivity defines as the
            // DCIM/Camera folder.
            CameraActivity.CURRENT_PHOTO_FOLDER = getActivity()
                    .getSharedPreferences("PhotoAlbumSettings", Context.MODE_PRIVATE)
                    .getString("user_album_path", null);
        }
        // Runs before onCreateView sets the adapter, whose getCount reads the loaded list.
        Images.getSingleton().loadFolderImages(CameraActivity.CURRENT_PHOTO_FOLDER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
        final GridView gridView = (GridView) v.findViewById(R.id.gridView);
        gridView.setAdapter(new ImageAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent i = new Intent(getActivity(), ImageDetailActivity.class);
                // Only the index goes along; the detail screen has to find the photo at the same
                // position in the Images list.
                i.putExtra(ImageDetailActivity.IMAGE_POSITION, position);
                startActivity(i);
            }
        });
        return v;
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return Images.getSingleton().getCount();
        }

        @Override
        public Object getItem(int position) {
            return Images.getSingleton().getPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ImageView imageView = (ImageView) convertView;
            // A recycled view keeps its scale type and layout params; Picasso drops an earlier
            // request on the same ImageView when into is called again.
            if (imageView == null) {
                imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // AbsListView.LayoutParams because the parent is the GridView; the width fills the
                // column and the height is fixed.
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, thumbnailSize));
            }
            // Resizing to the square and cropping centred keeps the decoded thumbnail small and
            // matches the view's CENTER_CROP.
            PicassoUtil.getPicasso(getActivity())
                    .load(new File(Images.getSingleton().getPosition(position)))
                    .resize(thumbnailSize, thumbnailSize).centerCrop()
                    .into(imageView);
            return imageView;
        }
    }
}
