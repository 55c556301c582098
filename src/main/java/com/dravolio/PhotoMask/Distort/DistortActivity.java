/*
 * Shows the picture named in the starting intent inside a DistortPApplet fragment, above a
 * horizontal gallery of round thumbnails made from the images in the distort asset folder; tapping
 * a thumbnail passes that asset's file name to the applet's changeEffect. initGalleryAndProcessing
 * builds the whole layout and is called from onCreate and again on every configuration change,
 * after the previous applet has been closed and its fragment removed. The gallery gets a
 * percentage of the active window height with a dp floor, and the processing frame gets the rest
 * minus 16dp of spacing. The back button closes the applet and finishes, and the save button asks
 * the applet to save.
 */
package com.dravolio.PhotoMask.Distort;

import android.app.Activity;
import android.app.Fragment;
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

import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Commons.ComputeSize;
import com.dravolio.PhotoMask.Commons.Dimensions;
import com.dravolio.PhotoMask.Commons.PicassoUtil;
import com.dravolio.PhotoMask.R;
import com.dravolio.PhotoMask.RecyclingImageGrid.PhotoMaskUtils;

import java.io.IOException;
import java.io.InputStream;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;

public class DistortActivity extends Activity{
	/**
	 * Intent extra key under which the caller must put the picture file name, read by
	 * getMyIntentPicture during onCreate.
	 */
	public final static String FILE_NAME_INFO = "DistortActivityFileName";
	
	private String distortAssetFolder;
	/**
	 * Asset file names in listing order; a gallery position indexes this array both for its
	 * thumbnail and for the effect sent to the applet.
	 */
	private String[] effects = null;
	private DistortPApplet distortPApplet = null;
	private String myPicture;
	
	/**
	 * Share of the active window height, in percent, given to the gallery.
	 */
	private int galleryPercentageHeight = 12;
	/**
	 * Lower bound for the gallery height in dp, converted to pixels before it is compared.
	 */
	private final int minEffGalleryHeight = 64;
	/**
	 * Gallery height in pixels, also used as the width and height of every thumbnail bitmap.
	 */
	private int galleryHeight;
	
	private String getEffectsFolder(){
		return getString(R.string.distortFolder);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		if(PhotoMaskUtils.StrictModeEnabled)
			PhotoMaskUtils.enableStrictMode();
		
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // Must run before initGalleryAndProcessing, which hands myPicture to the new applet.
        getMyIntentPicture();
        
        distortAssetFolder = getEffectsFolder();
    	
    	// A listing failure is only printed and startup continues.
    	try {
    		effects = getAssetImages();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

        initGalleryAndProcessing(getActiveWindowHeight());
        PicassoUtil.clearCache();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The old applet is torn down and the layout rebuilt between lockOrientation and
		// unlockOrientation.
		CONSTANTS.lockOrientation(this);
		super.onConfigurationChanged(newConfig);
			
		// Both the applet held in the field and any fragment still in the processing container are
		// closed, since each rebuild adds a new fragment; exceptions during teardown are ignored.
		try{
			if(distortPApplet != null)
				closeResiduePApplet(distortPApplet);
			
			Fragment fragment = getFragmentManager().findFragmentById(R.id.processing_distort);
			if(fragment != null){
				DistortPApplet prevApplet = (DistortPApplet)fragment;
				closeResiduePApplet(prevApplet);
			}
		}catch(Exception e){}
		
		// Rebuilding with the new window height recomputes both the gallery and the processing
		// frame heights.
		initGalleryAndProcessing(getActiveWindowHeight());
		CONSTANTS.unlockOrientation(this);
	}
	
	/**
	 * Closes the given applet, then removes whichever fragment currently sits in
	 * processing_distort; any exception is swallowed.
	 */
	private void closeResiduePApplet(DistortPApplet app){
		try{
			app.close();
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.processing_distort)).commit();
		}catch(Exception e){}
	}
	
	private int getActiveWindowHeight(){
		Dimensions dim = ComputeSize.calculateActiveWindowDimensions(getWindowManager().getDefaultDisplay());
		return dim.getHeight();	
	}
	
	private void getMyIntentPicture(){
		Intent i = getIntent();
		myPicture = i.getExtras().getString(FILE_NAME_INFO);
	}
	
	private String[] getAssetImages() throws IOException{
		
		AssetManager assetManager = getAssets();
		// The returned names are relative to the folder, which is why the adapter prefixes the
		// folder when opening them.
		String[] files = assetManager.list(distortAssetFolder);
		return files;
	}
	
	private int calculateGalleryHeight(int windowHeight){
		// Maps the percentage from the range 0..100 onto 0..windowHeight.
		return (int)ComputeSize.map(galleryPercentageHeight, 0, 100, 0, windowHeight);
	}
	
	/**
	 * Initialize activity layer components
	 */
	private void initGalleryAndProcessing(int windowHeight){
		
	   // Replacing the content view discards the previous views, so sizes and listeners below are
	   // applied again on each call.
	   setContentView(R.layout.distort_activity_layout);

		EcoGallery gallery = (EcoGallery) findViewById(R.id.distortGallery);
        gallery.setSpacing(ComputeSize.pxFromDp(16));
        
        galleryHeight = calculateGalleryHeight(windowHeight);
        int minHeight = ComputeSize.pxFromDp(minEffGalleryHeight);
        // Clamps the gallery to its dp minimum on short windows.
        if(galleryHeight < minHeight)
        	galleryHeight = minHeight;
        
        ViewGroup.LayoutParams layoutGallery = gallery.getLayoutParams();
        layoutGallery.height = galleryHeight;
        gallery.setLayoutParams(layoutGallery);
        
        gallery.setAdapter(new ImageAdapter(getBaseContext()));
		
		// A fresh applet is created on every call and must receive the picture before its fragment
		// is added.
		distortPApplet = new DistortPApplet();
		distortPApplet.selectedPicture(myPicture);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Added under the tag "processing2D" into the processing_distort container, where
		// onConfigurationChanged looks it up by id.
		ft.add(R.id.processing_distort, distortPApplet, "processing2D");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
		
	    FrameLayout processingFrame = (FrameLayout)findViewById(R.id.processing_distort);
	    ViewGroup.LayoutParams layoutProcessing = processingFrame.getLayoutParams();
	    // The frame takes what remains after the gallery and 16dp of spacing.
	    layoutProcessing.height = windowHeight - galleryHeight - ComputeSize.pxFromDp(16);
	    processingFrame.setLayoutParams(layoutProcessing);
		
		gallery.setOnItemClickListener(new EcoGalleryAdapterView.OnItemClickListener() {
        public void onItemClick(EcoGalleryAdapterView<?> parent,
        						View v,
                                  int position,
                                  long id) {
        	// The gallery position maps straight to an asset file name.
        	distortPApplet.changeEffect(effects[position]);
        	
            }
    });
		
		ImageButton galleryBackBtn = (ImageButton)findViewById(R.id.backToGalleryDistort);
		galleryBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The applet is closed before the activity finishes.
				if(distortPApplet != null)
					distortPApplet.close();
				finish();
			}
		});
		
		ImageButton saveButton = (ImageButton)findViewById(R.id.saveModifiedPictureDistort);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					// The toast appears only when saveModifiedPicture returns true; exceptions are
					// printed.
					if(distortPApplet.saveModifiedPicture())
						Toast.makeText(getApplicationContext(), "Saving the picture...", Toast.LENGTH_LONG).show();
				}catch(Exception e){ e.printStackTrace(); }
			}
		});

	}
	
    /**
     * One item per effect asset; getItem and getItemId both return the position itself.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return effects.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on each call and convertView is not reused, so thumbnails
            // are decoded again whenever they are shown.
            ImageView imageView = new ImageView(context);
       	    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            setImageFileToImageView(imageView, effects[position]);
            return imageView;
        }
        
        /**
         * Decodes the asset, scales it to a galleryHeight square and draws it as a circle; on
         * IOException the view is left without an image.
         */
        private void setImageFileToImageView(ImageView imageView, String imgFile)
        { 
            try
            {

            	InputStream ims = getAssets().open(distortAssetFolder+ "/"+ imgFile);
            	Bitmap bMap = BitmapFactory.decodeStream(ims,null,null);
            	ims.close();

            	//Now resize to something smaller
                Bitmap bMapScaled = Bitmap.createScaledBitmap(bMap, galleryHeight, galleryHeight, true);
                
                //Dispose the original (createScaledBitmap returns it when it already has the size)
                if (bMap != bMapScaled) bMap.recycle();
				
				// create a bitmap for the result
		        Bitmap roundBitmap =  Bitmap.createBitmap(galleryHeight, galleryHeight, bMapScaled.getConfig());
				Canvas canvas = new Canvas(roundBitmap);

				// Paint is something like a brush to paint drawings to the canvas
				Paint paint = new Paint();
				// CLAMP never takes effect here, because the circle stays inside the square
				// bitmap.
				BitmapShader shader = new BitmapShader (bMapScaled,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				paint.setShader(shader); 
				paint.setAntiAlias(true);
				
				// create a circle that 'cuts' the source bitmap.
				final float radius = galleryHeight / 2.0F;

				// A circle centred at (radius, radius) fills the square; for a 192 px gallery it
				// has radius 96 centred at (96, 96), leaving the corners transparent.
				canvas.drawCircle(radius, radius, radius, paint);

				//Bind the roundBitmap to the ImageView
				imageView.setImageBitmap(roundBitmap);
				
				//Dispose the scaled bitmap to avoid the wasted memory footprint
				bMapScaled.recycle();
            }
            catch(IOException e)
            {
            }
        }
    }
}
