/*
 * Runs a fullscreen screen with a strip of circular filter thumbnails above a FiltersPApplet
 * fragment that shows the picture whose path arrives in the intent. The thumbnails come from the
 * asset files listed in the filters folder, and tapping one passes that file name to the sketch's
 * changeFilter. Both areas get heights as percentages of the active window height, with a minimum
 * for the strip. The picture path must be read before initGalleryAndProcessing, which hands it to
 * a new sketch, and an orientation change closes and removes that sketch and runs the whole setup
 * again.
 */
package com.dravolio.PhotoMask.Filters;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravolio.PhotoMask.Commons.ComputeSize;
import com.dravolio.PhotoMask.Commons.Dimensions;
import com.dravolio.PhotoMask.Commons.PicassoUtil;
import com.dravolio.PhotoMask.R;
import com.dravolio.PhotoMask.RecyclingImageGrid.PhotoMaskUtils;

import java.io.IOException;
import java.io.InputStream;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;

public class FiltersActivity extends Activity {
	/**
	 * Key of the intent extra holding the picture path; an intent with no extras makes
	 * getMyIntentPicture throw a NullPointerException.
	 */
	public final static String FILE_NAME_INFO= "FiltersActivityFileName";
	private String filtersAssetFolder, myPicture;
	private String[] filters = null;
	private FiltersPApplet filtersProcessing = null;
	/**
	 * Defaults give the processing area 85 percent, leaving 3 percent as a gap; with a 1000 px
	 * window the strip gets 120 px and the sketch 850 px.
	 */
	private int galleryPercentageHeight = 12, padding = 3, processingPercentageHeight = 100 - galleryPercentageHeight - padding;
	private int galleryHeight;
	private final int minEffGalleryHeight = 64;

	private String getFiltersFolder() {
		return getString(R.string.filtersFolder);
	}

	private String[] getAssetImages() throws IOException {
		final AssetManager assetManager = getAssets();
		return assetManager.list(filtersAssetFolder);
    }
	
	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(PhotoMaskUtils.StrictModeEnabled) PhotoMaskUtils.enableStrictMode();
		
		// Requesting the window feature has to happen before setContentView, which
		// initGalleryAndProcessing calls later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

        getMyIntentPicture();

		//Loading all list of images.
		filtersAssetFolder = getFiltersFolder();
		// If the folder cannot be listed, finish() is requested, but onCreate still runs the
		// remaining steps.
		try {
			filters = getAssetImages();
		}catch (IOException e) {
			/*The asset folder could not be listed*/
			finish();
		}

		initGalleryAndProcessing(getActiveWindowHeight());

        PicassoUtil.clearCache();
	}

    private void getMyIntentPicture() {
        Intent intent = getIntent();
        myPicture = intent.getExtras().getString(FILE_NAME_INFO);
    }

    private int getActiveWindowHeight() {
		Dimensions dim = ComputeSize.calculateActiveWindowDimensions(getWindowManager().getDefaultDisplay());
		return dim.getHeight();
	}

	private void initGalleryAndProcessing(int activeWindowHeight) {

        setContentView(R.layout.filters_activity);
		EcoGallery gallery = (EcoGallery) findViewById(R.id.filters_gallery);
        gallery.setSpacing(ComputeSize.pxFromDp(16));

        // Example: a 400 px window gives a 48 px strip; if the minimum converts to 96 px, the
        // percentage becomes 96*100/400 = 24 (integer division, so Math.round has nothing to
        // round) and the processing share 73. The changed percentage is kept for later orientation
        // changes.
        galleryHeight = calculateGalleryHeight(activeWindowHeight);
		int minGalleryHeight = ComputeSize.pxFromDp(minEffGalleryHeight);
		if (galleryHeight < minGalleryHeight) {
			galleryHeight = minGalleryHeight;
			galleryPercentageHeight = Math.round(galleryHeight * 100 / activeWindowHeight);
			processingPercentageHeight = 100 - galleryPercentageHeight - padding;
		}
		android.view.ViewGroup.LayoutParams galleryLayout = gallery.getLayoutParams();
		galleryLayout.height = galleryHeight;
		gallery.setLayoutParams(galleryLayout);
		// The adapter sizes thumbnails from galleryHeight, so it is attached only after the height
		// is final.
		gallery.setAdapter(new ImageAdapter(getBaseContext()));

        // The path must be handed over before the fragment is added, because the sketch's setup
        // loads the picture from it.
        filtersProcessing = new FiltersPApplet();//instantiate new one anyway
        filtersProcessing.selectedPicture(myPicture);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.processing_filters, filtersProcessing, "filtersprocessing");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
		// This uses processingPercentageHeight, which the clamp above may have lowered.
		FrameLayout processingFrame = (FrameLayout) findViewById(R.id.processing_filters);
		android.view.ViewGroup.LayoutParams processingLayout = processingFrame.getLayoutParams();
		processingLayout.height = calculateProcessingHeight(activeWindowHeight);
		processingFrame.setLayoutParams(processingLayout);

		gallery.setOnItemClickListener(new EcoGalleryAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(EcoGalleryAdapterView<?> parent, View v, int position, long id) {
				// The position indexes the same filters array the adapter displays, so the name
				// matches a FilterParams gallery picture.
				filtersProcessing.changeFilter(filters[position]);
			}
		});

        ImageButton galleryBackBtn = (ImageButton) findViewById(R.id.backToGallery);
        galleryBackBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (filtersProcessing != null) filtersProcessing.close();
                finish();
            }
        });

        ImageButton saveButton = (ImageButton)findViewById(R.id.saveModifiedPicture);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    // This only sets the SAVE state; the sketch writes the file on its next draw,
                    // so the toast appears before the write and a failure is reported from draw.
                    if (filtersProcessing.saveModifiedPicture())
                        Toast.makeText(getApplicationContext(), "Saving the picture...", Toast.LENGTH_LONG).show();
                }catch(Exception ex){ex.printStackTrace();}
            }
        });
	}

	private int calculateGalleryHeight(int activeWindowHeight) {
        //find percentage out of 100, maps it onto absolute pixel values
		return (int) ComputeSize.map(galleryPercentageHeight, 0, 100, 0, activeWindowHeight);
	}

	/**
	 * Example: 85 percent of a 1000 px window gives 850 px.
	 */
	private int calculateProcessingHeight(int activeWindowHeight) {
		return (int) ComputeSize.map(processingPercentageHeight, 0, 100, 0, activeWindowHeight);
	}

    /*this is necessary to modify layout params while changing orientation*/
	   @Override
	   public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	      // The running sketch is closed and removed, since a new one is added for the new layout.
	      if (filtersProcessing != null) {
	          filtersProcessing.close();
	          getFragmentManager().beginTransaction().remove(filtersProcessing).commit();
	      }
	      // Builds a new layout and sketch for the same picture, sized from the new window height.
	      initGalleryAndProcessing(getActiveWindowHeight());
	   }
	   
	   /**
	    * Reads the activity's filters array and galleryHeight directly, so both must be set before
	    * the gallery asks for views.
	    */
	   public class ImageAdapter extends BaseAdapter {
			private Context context;

			public ImageAdapter(Context c) {
				context = c;
			}

			// returns the number of images
			@Override
			public int getCount() {
				return filters.length;
			}

			// returns the position of an item
			@Override
			public Object getItem(int position) {
				return position;
			}

			// returns the ID of an item
			@Override
			public long getItemId(int position) {
				return position;
			}

			// returns an ImageView view
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is ignored, so each call decodes and crops its thumbnail again.
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				setImageFileToImageView(imageView, filters[position]);
				return imageView;
			}
			
			/* Scales an asset image to the gallery height
			 * and crops it into a circle for display.
			 */
			private void setImageFileToImageView(ImageView imageView, String imgFile) {
				// If an asset cannot be opened, the whole activity is finished.
				try 
				{ 
					//0. Open file
					InputStream source = getAssets().open(filtersAssetFolder + "/" + imgFile);
					
					//1. Decode Stream into bitmap object.
					Bitmap bMap = BitmapFactory.decodeStream(source, null, null);
					source.close();
					
					//2. Create circular mask for bitmap, recycle bMap unless it is the scaled one
		    		Bitmap bMapScaled = Bitmap.createScaledBitmap(bMap, galleryHeight, galleryHeight, true);
					if (bMap != bMapScaled) bMap.recycle();

				    Bitmap output = Bitmap.createBitmap(galleryHeight, galleryHeight, bMapScaled.getConfig());
				    Canvas canvas = new Canvas(output);
				 
				    final Paint paint = new Paint();
				    // With the scaled bitmap as shader, the circle fills with the picture's pixels
				    // while the corners of the square stay undrawn.
				    final BitmapShader shader = new BitmapShader(bMapScaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				    paint.setShader(shader);
				    paint.setAntiAlias(true);
				    // Example: a 120 px strip gives a circle centred at (60, 60) with radius 60,
				    // touching all four edges.
				    float r = galleryHeight / 2f;
				    canvas.drawCircle(r, r, r , paint);
				    
					imageView.setImageBitmap(output); 
					// The circle has been drawn into output, so the scaled source is no longer
					// needed.
					bMapScaled.recycle();
				}
				catch (IOException e)
				{
					/* Not able to unpack a single picture from the directory */ 
					finish();
				}
			   
			 } //setImageFileToImageView
		}//ImageAdapter
}
