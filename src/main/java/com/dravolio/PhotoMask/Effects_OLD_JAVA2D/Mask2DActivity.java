package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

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
import android.view.Menu;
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

/**
 * Hosts the effect icon strip above a Mask2DPApplet fragment and rebuilds both whenever the window
 * height changes.
 */
public class Mask2DActivity extends Activity {
	//file to be processed
	private String myPicture;
	private String effectsAssetFolder; //the name of the folder where the effects icons are saved
	public final static String FILE_NAME_INFO="Mask2DActivityFileName";
	private String[] effects=null;  //the effect library
	//the 2D PApplet
	private Mask2DPApplet maskApplet2D=null;
	//layout values
	private int galleryPercentageHeight=12;//effect gallery occupies 12% of the entire activity frame
	private final int minEffGalleryHeight=64;//effect gallery minimum height;
	private int padding=3;
	/**
	 * Percent of window height left for the processing frame: with 12 and 3 this is 85.
	 */
	private int processingPercentageHeight=100-galleryPercentageHeight-padding;//processingFrame occupies the rest of the activity's frame, minus the padding
	private int galleryHeight;


	//the asset folder name of the effects icons
	private String getEffectsFolder(){
		return this.getString(R.string.effectsFolder);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (PhotoMaskUtils.StrictModeEnabled)
			PhotoMaskUtils.enableStrictMode();
		
		// Remove the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before any content is set, so it comes before
		// super.onCreate and setContentView.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		//get the Intent that started this activity and extract the file name
		getMyIntentPicture();

		effectsAssetFolder=getEffectsFolder();
		// A listing failure is only logged, and effects then stays null.
		try {
			effects=getAssetImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		initGalleryAndProcessing(getActiveWindowHeight());
		//clear the Picasso cache
		PicassoUtil.clearCache();
	}
	/**
	 * Orientation stays locked while the old fragment is torn down and the layout is rebuilt for
	 * the new height.
	 */
	@Override
	public void onConfigurationChanged (Configuration newConfig){
		//block changing orientation while processing
		CONSTANTS.lockOrientation(this);
		
		super.onConfigurationChanged(newConfig);
		try{
			if(maskApplet2D!=null){
				closeResiduePApplet(maskApplet2D);
			}
			// A fragment still attached to the container is closed too, since it may not be the
			// instance held in maskApplet2D.
			Fragment frag=this.getFragmentManager().findFragmentById(R.id.processing_effects);
			if(frag!=null){
				closeResiduePApplet((Mask2DPApplet)frag);
			}
		}catch(Exception e){
			
		}

		int newWindowHeight=getActiveWindowHeight();
		this.initGalleryAndProcessing(newWindowHeight);
		
		CONSTANTS.unlockOrientation(this);
	}
	/**
	 * Closes the given applet, then removes whatever fragment currently sits in the container.
	 * Errors are swallowed so a rebuild can still go ahead.
	 */
	private void closeResiduePApplet(Mask2DPApplet app){
		try{
			app.close();//free the resources
			this.getFragmentManager().beginTransaction().remove(this.getFragmentManager().findFragmentById(R.id.processing_effects)).commit();
		}catch(Exception e){

		}
	}
	/**
	 * setContentView replaces the whole view tree, so the adapter, listeners and a new fragment
	 * are attached again on every call.
	 */
	private void initGalleryAndProcessing(int windowHeight){
		//set the layout of both views fragment on the screen
		setContentView(R.layout.effects_activity_layout);

		EcoGallery gallery = (EcoGallery) findViewById(R.id.gallery1);
		gallery.setSpacing(ComputeSize.pxFromDp(16));
		//compute the gallery dimensions
		galleryHeight=calculateGalleryHeight(windowHeight);
		int minHeight=ComputeSize.pxFromDp(minEffGalleryHeight);
		// Raises a short strip to 64dp. The field keeps the raised percentage for later rebuilds.
		// Example: a 400px window at density 1 gives 48px, raised to 64px, so 6400/400 = 16% and
		// the frame gets 81%.
		if(galleryHeight<minHeight){
			galleryHeight=minHeight;
			// The division is integer, so the percentage is truncated before Math.round sees it.
			galleryPercentageHeight=Math.round(galleryHeight*100/windowHeight);
			processingPercentageHeight=100-galleryPercentageHeight-padding;
		}
		ViewGroup.LayoutParams layoutGallery = gallery.getLayoutParams();
		layoutGallery.height=galleryHeight;
		gallery.setLayoutParams(layoutGallery);

		gallery.setAdapter(new ImageAdapter(getBaseContext()));
		
		// Create a new Fragment to be placed in the activity layout
		maskApplet2D = new Mask2DPApplet();
		// The picture path is handed over before the fragment is added.
		maskApplet2D.selectedPicture(myPicture);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.processing_effects, maskApplet2D,"processing2D");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
		FrameLayout processingFrame = (FrameLayout) findViewById(R.id.processing_effects);
		//resize the processing Frame
		ViewGroup.LayoutParams layoutProcessing = processingFrame.getLayoutParams();
		layoutProcessing.height=calculateProcessingHeight(windowHeight);
		processingFrame.setLayoutParams(layoutProcessing);

		gallery.setOnItemClickListener(new EcoGalleryAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
				// position indexes the same effects array that the adapter counts.
				maskApplet2D.changeEffect(effects[position]);
			}
		});

		ImageButton galleryBackBtn = (ImageButton)findViewById(R.id.backToGallery);
		galleryBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(maskApplet2D!=null){
					maskApplet2D.close();//free the resources
				}
				finish();//back to calling activity
			}
		});

		ImageButton saveButton = (ImageButton)findViewById(R.id.saveModifiedPicture);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try{
					// The toast shows only when saveModifiedPicture returns true.
					if(maskApplet2D.saveModifiedPicture()){
						Toast.makeText(getApplicationContext(),
								"Saving the picture...", Toast.LENGTH_LONG).show(); 
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	private int getActiveWindowHeight(){
		//get the active height (excluding notification bar)
		Dimensions dim=ComputeSize.calculateActiveWindowDimensions(getWindowManager().getDefaultDisplay());
		return dim.getHeight();
	}
	private int calculateGalleryHeight(int windowHeight){
		// Turns a percentage into pixels of window height.
		return (int)ComputeSize.map(galleryPercentageHeight,0,100,0,windowHeight);
	}
	private int calculateProcessingHeight(int windowHeight){
		return (int)ComputeSize.map(processingPercentageHeight,0,100,0,windowHeight);
	}
	//get the String of the Picture sent by the previous Activity
	private void getMyIntentPicture(){
		Intent i = getIntent(); //get the Intent that started this activity and extract the string
		// Receiving the data from previous Activity
		myPicture=(i.getExtras()).getString(FILE_NAME_INFO);
	}

	private String[] getAssetImages() throws IOException {
		AssetManager assetManager = getAssets();
		// The gallery order follows the order of the names returned here.
		String [] files = assetManager.list(effectsAssetFolder);
		return files;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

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

		/**
		 * convertView is ignored, so every call builds a new ImageView and decodes the icon again.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView = new ImageView(context);

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			setImageFileToImageView(imageView, effects[position]);

			return imageView;
		}
	}
	//set icons to ImageViews
	private void setImageFileToImageView(ImageView imageView, String imgFile){
		try{
			InputStream ims = getAssets().open(effectsAssetFolder+"/"+imgFile);
			Bitmap bMap=BitmapFactory.decodeStream(ims, null, null);
			// Icons become galleryHeight squares, so galleryHeight must be computed before the
			// adapter is set.
			Bitmap bMapScaled=Bitmap.createScaledBitmap(bMap, galleryHeight, galleryHeight, true);
			ims.close();
			if (bMap != bMapScaled) bMap.recycle();//free the original bitmap (createScaledBitmap returns it when it already has the size)
			Bitmap roundBitmap=Bitmap.createBitmap(galleryHeight, galleryHeight, bMapScaled.getConfig());
			Canvas canvas=new Canvas(roundBitmap);
			Paint paint=new Paint();
			// CLAMP tiling with a circle drawn through the shader crops the square icon to a disc.
			BitmapShader shader=new BitmapShader(bMapScaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setAntiAlias(true);
			// Radius is half the side: a 64px side gives a circle of radius 32 centred at (32,32).
			float r=galleryHeight/2f;
			canvas.drawCircle(r, r, r, paint);
			//properly crop ImageView as circle
			imageView.setImageBitmap(roundBitmap);

			// roundBitmap has its own pixels, so the scaled source can be recycled after drawing.
			bMapScaled.recycle();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	@Override
	protected void onPause(){
		super.onPause();
	}
	@Override
	protected void onDestroy(){
		
		// Errors from close, including a null applet, are ignored so super.onDestroy still runs.
		try{ 
			maskApplet2D.close();
		}catch(Exception e){
			
		}
		super.onDestroy();
		effects=null;
		System.gc();
		System.runFinalization();
		System.gc();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		
	}
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		System.gc();
		System.runFinalization(); 
	}
}
