package com.dravolio.PhotoMask.RecyclingImageGrid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravolio.PhotoMask.Commons.PicassoUtil;
import com.dravolio.PhotoMask.R;

import java.io.File;

/**
 * One page of the pager: a photo shown whole. A tap goes to the activity's OnClickListener.
 */
public class ImageDetailFragment extends Fragment {

    private static final String IMAGE_DATA_EXTRA = "extra_image_data";

    private ImageView mImageView;

    /** The path is kept in the arguments, so that a page recreated by the pager keeps it. */
    public static ImageDetailFragment newInstance(String filePath) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, filePath);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = (ImageView) v.findViewById(R.id.imageView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String path = getArguments().getString(IMAGE_DATA_EXTRA);
        if (path != null) {
            PicassoUtil.getPicasso(getActivity()).load(new File(path)).fit().centerInside().into(mImageView);
        }
        if (getActivity() instanceof View.OnClickListener) {
            mImageView.setOnClickListener((View.OnClickListener) getActivity());
        }
    }

    /** Stops a load still under way; the pager calls this when it drops the page. */
    public void cancelWork() {
        if (mImageView != null) {
            PicassoUtil.getPicasso(mImageView.getContext()).cancelRequest(mImageView);
        }
    }
}
