/*
 * Loads a picture whose path comes in the launching intent, decoded down to fit the screen and the
 * GPU texture limit, and shows it in a GPUImageView. The user picks filters from colour and tools
 * dialogs, tunes them with a seek bar, crops through the CropImage activity, and saves the
 * filtered result as a JPEG beside the original. Every chosen filter passes through
 * switchFilterTo, which installs it and builds a FilterAdjuster. Seek bar moves go either to a
 * per-title entry in configuredFilterValues, a map shared with the tools dialog, or to that
 * adjuster. onCreate must set folderPath before saveImage can build its output path.
 */
package com.dravolio.PhotoMask.Edit;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Commons.ComputeSize;
import com.dravolio.PhotoMask.Crop.CropImage;
import com.dravolio.PhotoMask.Edit.GPUImageFilterTools.FilterAdjuster;
import com.dravolio.PhotoMask.R;
import com.dravolio.PhotoMask.Share.CustomTypefaceSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageView.OnPictureSavedListener;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class EditPhoto extends Activity
		implements
		OnSeekBarChangeListener, OnClickListener, OnPictureSavedListener
{
	/**
	 * Intent extra key for the absolute path of the picture to edit.
	 */
	public final static String INTENT_FILE_PATH = "EditPhotoFilePath";
	/**
	 * Request code and result codes exchanged with CropImage; onActivityResult acts on
	 * EditPhotoSelfClose and EditPhotoRestartWithCroppedImage.
	 */
	public final static int EditPhotoRequestCode = 0;
	public final static int EditPhotoStayOpen = 1;
	public final static int EditPhotoSelfClose = 2;
	public final static int EditPhotoRestartWithCroppedImage = 3;

	/**
	 * Size applied to every menu action button, starting at 32dp and replaced in
	 * onCreateOptionsMenu once the home view has been measured.
	 */
	public static int mActionBarHeight = ComputeSize.pxFromDp( 32 );
	public static int mActionBarwidth = ComputeSize.pxFromDp( 32 );
	/**
	 * Upper bound for the decode target, so the bitmap fits in one GPU texture.
	 */
	private final int textureSize = ComputeSize.getMaxTextureSize();
	private GPUImageView mGPUImageView;
	private GPUImageFilter mFilter;
	private FilterAdjuster mFilterAdjuster;
	private Point screenSize = new Point();
	private TextView filterName = null;
	private String picturePath = null;
	private String folderPath;	
	private SeekBar seekBar = null;
	/**
	 * Keyed by the filter title shown in filterName; the tools dialog receives this map, and
	 * onProgressChanged and restoreSeekBarValue read it.
	 */
	private Map< String, CumulativeFiltersInfo > configuredFilterValues = new HashMap< String, CumulativeFiltersInfo >();

	/**
	 * Keeps the path up to and including the last slash as folderPath. For "/sdcard/DCIM/a.jpg"
	 * the last segment is "a.jpg", found at index 13, so folderPath becomes "/sdcard/DCIM/". If
	 * the name is found at index 0, folderPath is left unchanged.
	 */
	private void extractFilePathAndName( String fileName )
	{

		String myPictureName = null;

		String[] splits = fileName.split( "/" );
		if ( splits.length >= 2 )
		{
			myPictureName = splits[ splits.length - 1 ];
		}
		assert myPictureName != null;

		int index = fileName.lastIndexOf( myPictureName );
		if ( index > 0 )
		{
			folderPath = fileName.substring( 0, index );
		}
	}

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		// The fullscreen flag is added before the content view is set, so the first layout already
		// has no status bar.
		getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		super.onCreate( savedInstanceState );
		setContentView( R.layout.adjust_photo );

		createActionBar( );

		// The seek bar stays hidden until an adjustable filter is chosen
		seekBar = ( SeekBar ) findViewById( R.id.seekBar );
		seekBar.setOnSeekBarChangeListener( this );
		seekBar.setVisibility( View.GONE );

		// Place the filter name below the action bar
		int aHeight = 0;
		final TypedValue tv = new TypedValue( );
		// Converts the theme's action bar height to pixels and uses it as the top margin, so the
		// filter name sits below the transparent action bar that overlays the picture.
		if ( getBaseContext( ).getTheme( ).resolveAttribute( android.R.attr.actionBarSize, tv, true ) )
		{
			aHeight = TypedValue.complexToDimensionPixelSize( tv.data, getBaseContext( ).getResources( ).getDisplayMetrics( ) );
		}

		filterName = ( TextView ) findViewById( R.id.adjustment_name );

		final LinearLayout.LayoutParams txtLayoutParams = ( LinearLayout.LayoutParams ) filterName.getLayoutParams( );
		txtLayoutParams.setMargins( 0, aHeight, 5, 0 );

		filterName.setText( "" );
		filterName.setTypeface( Typeface.createFromAsset( getAssets( ), "Fonts/ocraextended.ttf" ) );
		// setBackground exists only from API 16; older devices fall back to setBackgroundDrawable.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			filterName.setBackground( new ColorDrawable( Color.argb( 120, 0, 0, 0 ) ) );
		}
		else
		{
			filterName.setBackgroundDrawable( new ColorDrawable( Color.argb( 120, 0, 0, 0 ) ) );
		}

		mGPUImageView = ( GPUImageView ) findViewById( R.id.gpuimage );

		String photoPath = getIntent( ).getExtras( ).getString( INTENT_FILE_PATH );
		picturePath = photoPath;

		extractFilePathAndName( photoPath );

		Bitmap screenBitmap;

		try
		{
			Display display = getWindowManager( ).getDefaultDisplay( );
			display.getSize( screenSize );

			// Decodes at screen size. The aspect ratio is set before the image so the view sizes
			// itself to the picture; a 4000x3000 photo gives a ratio of about 1.333.
			screenBitmap = loadContrainedSizePicture( photoPath, screenSize.x, screenSize.y, true );
			float ratio = ( float ) screenBitmap.getWidth( ) / ( float ) screenBitmap.getHeight( );

			mGPUImageView.setRatio( ratio );
			mGPUImageView.setImage( screenBitmap );
		}
		catch ( Exception e )
		{
			// Any failure while loading the picture closes the activity.
			e.printStackTrace( );
			finish( );
		}
	}

	/**
	 * Gives the activity a transparent action bar titled "Gallery" in the OCR font; the home icon
	 * finishes the activity through onOptionsItemSelected.
	 */
	private void createActionBar( )
	{
		ActionBar actionBar = getActionBar( );

		actionBar.setDisplayShowTitleEnabled( true );
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		actionBar.setIcon( R.drawable.to_gallery_from_image );

		SpannableStringBuilder SS = new SpannableStringBuilder( "Gallery" );

		SS.setSpan( new CustomTypefaceSpan( "Gallery", Typeface.createFromAsset( getAssets( ), "Fonts/ocraextended.ttf" ) ), 0,
				SS.length( ), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		actionBar.setTitle( SS );
		actionBar.show( );
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		switch ( item.getItemId( ) )
		{
			case android.R.id.home:
				this.finish( );
				return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater( ).inflate( R.menu.edit_menu, menu );

		View back = findViewById( android.R.id.home );
		// The home view has a size only after layout. Until then the 32dp defaults are used. These
		// fields are static, so a measured size carries over to later instances. An action bar
		// without a home view keeps the defaults too.
		if ( back != null && back.getHeight( ) != 0 && back.getWidth( ) != 0 )
		{
			mActionBarHeight = back.getHeight( );
			mActionBarwidth = back.getWidth( );
		}

		// Each of the four menu items has an action view whose inner button is sized to the stored
		// action bar size and given its own click handler.
		MenuItem itemColor = menu.findItem( R.id.edit_color );
		View itemColorLayout = itemColor.getActionView( );
		View colorImg = itemColorLayout.findViewById( R.id.adjust_color_button );

		LayoutParams params = colorImg.getLayoutParams( );
		params.width = mActionBarwidth;
		params.height = mActionBarHeight;

		colorImg.setLayoutParams( params );
		colorImg.setEnabled( true );
		colorImg.setOnClickListener( new OnClickListener( )
		{

			@Override
			public void onClick( View v )
			{
				// A filter from the colour dialog is applied and the seek bar is hidden again.
				GPUImageFilterTools.showDialogColor( EditPhoto.this, new GPUImageFilterTools.OnGpuImageFilterChosenListener( )
				{

					@Override
					public void onGpuImageFilterChosenListener( final GPUImageFilter filter, String FilterTitle )
					{
						switchFilterTo( filter );
						mGPUImageView.requestRender( );
						filterName.setText( FilterTitle );
						seekBar.setVisibility( View.GONE );
					}
				}, Typeface.createFromAsset( getAssets( ), "Fonts/Roboto-Thin.ttf" ), picturePath );
			}
		} );

		MenuItem itemSelect = menu.findItem( R.id.edit_tools );
		View itemSelectLayout = itemSelect.getActionView( );
		View selectImg = itemSelectLayout.findViewById( R.id.adjust_select_button );

		params = selectImg.getLayoutParams( );
		params.width = mActionBarwidth;
		params.height = mActionBarHeight;

		selectImg.setLayoutParams( params );
		selectImg.setEnabled( true );
		selectImg.setOnClickListener( new OnClickListener( )
		{

			@Override
			public void onClick( View v )
			{
				// The tools dialog receives the shared map; after a pick, the seek bar is shown
				// again with the progress stored for that title.
				GPUImageFilterTools.showDialogTools( EditPhoto.this, configuredFilterValues, new GPUImageFilterTools.OnGpuImageFilterChosenListener( )
				{

					@Override
					public void onGpuImageFilterChosenListener( final GPUImageFilter filter, String filterTitle )
					{
						switchFilterTo( filter );
						mGPUImageView.requestRender( );
						filterName.setText( filterTitle );
						restoreSeekBarValue( filterTitle );
					}

				} );
			}
		} );

		MenuItem itemCrop = menu.findItem( R.id.edit_crop );
		View itemCropLayout = itemCrop.getActionView( );
		View cropImg = itemCropLayout.findViewById( R.id.edit_crop_select_button );

		LayoutParams cropParams = cropImg.getLayoutParams( );
		cropParams.width = mActionBarwidth;
		cropParams.height = mActionBarHeight;

		cropImg.setLayoutParams( cropParams );
		cropImg.setEnabled( true );
		cropImg.setOnClickListener( new OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				// Cropping starts only once a path is known; the result comes back to
				// onActivityResult under EditPhotoRequestCode.
				if ( picturePath != null )
					startCropImageIntent( picturePath );
			}
		} );

		MenuItem itemSave = menu.findItem( R.id.edit_save_image );
		View itemSaveLayout = itemSave.getActionView( );
		View saveImg = itemSaveLayout.findViewById( R.id.save_image );

		params = saveImg.getLayoutParams( );
		params.width = mActionBarwidth;
		params.height = mActionBarHeight;

		saveImg.setLayoutParams( params );
		saveImg.setEnabled( true );
		saveImg.setOnClickListener( new OnClickListener( )
		{

			@Override
			public void onClick( View v )
			{
				saveImage( );
			}
		} );

		return true;
	}

	private void startCropImageIntent( String filename )
	{
		Intent intent = new Intent( getApplicationContext( ), CropImage.class );
		// CropImage reads the path under the "filename" key.
		intent.putExtra( "filename", filename );
		startActivityForResult( intent, EditPhotoRequestCode );
	}

	/**
	 * Decodes in two passes. The first pass reads only the bounds. The target is then capped at
	 * textureSize; with a 1080x1920 screen and a 4096 limit it stays 1080x1920. The sample size
	 * helper chosen by isHighQuality then picks the subsampling.
	 */
	private Bitmap loadContrainedSizePicture( String myPicturePath, int screenWidth, int screenHeight, boolean isHighQuality )
			throws Exception
	{
		// Get the dimensions of the bitmap
		BitmapFactory.Options bfo = new BitmapFactory.Options( );
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( myPicturePath, bfo );

		// Limit the target size to the maximum texture size
		int W = screenWidth < textureSize ? screenWidth : textureSize;
		int H = screenHeight < textureSize ? screenHeight : textureSize;
		if ( isHighQuality == true )
			bfo.inSampleSize = ComputeSize.calculateInSampleSizeForBitmapHighQuality( bfo, W, H );
		else
			bfo.inSampleSize = ComputeSize.calculateInSampleSizeForBitmapLowQuality( bfo, W, H );

		Bitmap pic;

		// With a sample size above 1 the file is decoded subsampled. Otherwise it is decoded at
		// full resolution through the content resolver.
		if ( bfo.inSampleSize > 1 )
		{
			bfo.inJustDecodeBounds = false;
			// inPurgeable is set only below Lollipop.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
				bfo.inPurgeable = true;
			pic = BitmapFactory.decodeFile( myPicturePath, bfo );
		}
		else
		{
			Uri uri = Uri.fromFile( new File( myPicturePath ) );
			InputStream imageStream = getContentResolver( ).openInputStream( uri );
			pic = BitmapFactory.decodeStream( imageStream );
			imageStream.close( );
		}

		return pic;
	}

	@Override
	public void onClick( final View v )
	{
		switch ( v.getId( ) )
		{}

	}

	/**
	 * Reached on the UI thread from saveImage once the JPEG has been written.
	 */
	@Override
	public void onPictureSaved( final Uri uri )
	{
		Toast.makeText( this, "Picture Saved.", Toast.LENGTH_SHORT ).show( );
	}

	private class ImageUpload extends AsyncTask< String, Void, Void >
	{

		@Override
		protected Void doInBackground( String... params )
		{

			return null;
		}
	}

	/**
	 * Writes to folderPath + "Edit" + timestamp + ".jpg", which needs folderPath from onCreate.
	 * Capturing the filtered picture runs on a background thread. Errors are only printed, so no
	 * toast appears on failure.
	 */
	private void saveImage( )
	{

		final File edited = new File( folderPath + "Edit" + CONSTANTS.timeStamp( ) + ".jpg" );

		// saveToPictures would write under Pictures/<folder>, so the filtered picture is captured
		// (which must not run on the UI thread) and written here.
		AsyncTask.execute( new Runnable( )
		{
			@Override
			public void run( )
			{
				try
				{
					FileOutputStream out = new FileOutputStream( edited );
					// capture returns the rendered picture with the current filter, compressed
					// here at JPEG quality 80.
					mGPUImageView.capture( ).compress( Bitmap.CompressFormat.JPEG, 80, out );
					out.close( );
					// Announces the new file so that other apps can find it.
					CONSTANTS.broadcastNewPicture( getBaseContext( ), edited );
					runOnUiThread( new Runnable( )
					{
						@Override
						public void run( )
						{
							onPictureSaved( Uri.fromFile( edited ) );
						}
					} );
				}
				catch ( Exception e )
				{
					e.printStackTrace( );
				}
			}
		} );
	}

	/**
	 * Replaces the filter only when none is set yet or the new one is of a different class.
	 * Picking another instance of the same class keeps the current filter and its adjuster, so
	 * adjustments already made are not reset.
	 */
	private void switchFilterTo( final GPUImageFilter filter )
	{
		if ( mFilter == null || filter != null && !mFilter.getClass( ).equals( filter.getClass( ) ) )
		{
			mFilter = filter;
			mGPUImageView.setFilter( mFilter );
			mFilterAdjuster = new FilterAdjuster( mFilter );
		}
	}

	@Override
	public void onStartTrackingTouch( SeekBar seekBar )
	{}

	@Override
	public void onStopTrackingTouch( SeekBar seekBar )
	{}

	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
	{
		// The displayed title is the lookup key into configuredFilterValues.
		String currentFilterName = ( String ) filterName.getText( );
		// When the title has a stored entry, its progress is recorded, and the entry's own
		// adjustment is applied only for values above 0. Otherwise the current filter's adjuster
		// takes the value.
		if ( !configuredFilterValues.isEmpty( ) && configuredFilterValues.containsKey( currentFilterName ) )
		{

			CumulativeFiltersInfo entry = configuredFilterValues.get( currentFilterName );
			entry.setProgress( progress );
			if ( progress > 0 )
			{
				entry.setProgress( progress );
				entry.getFilterAdjustment( ).adjust( progress );
			}

		}
		else if ( mFilterAdjuster != null )
			mFilterAdjuster.adjust( progress );

		// Re-renders after every change so the preview follows the bar.
		mGPUImageView.requestRender( );
	}

	/**
	 * Shows the seek bar at the stored progress for the title. When there is none, or it is 0, the
	 * bar goes to its midpoint, 50 for a maximum of 100. setProgress calls onProgressChanged when
	 * the value changes, which applies it to the filter.
	 */
	private void restoreSeekBarValue( String currentFilterName )
	{
		int progress = 0;
		if ( currentFilterName != null )
		{
			if ( configuredFilterValues.containsKey( currentFilterName ) )
				progress = configuredFilterValues.get( currentFilterName ).getProgress( );
		}

		seekBar.setVisibility( View.VISIBLE );

		if ( progress > 0 )
			seekBar.setProgress( progress );
		else
			seekBar.setProgress( seekBar.getMax( ) / 2 );

	}

	@Override
	protected void onDestroy( )
	{
		super.onDestroy( );
		try
		{
			// Drops the per-filter state together with the activity.
			configuredFilterValues.clear( );
			configuredFilterValues = null;

		}
		catch ( Exception e )
		{}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// EditPhotoSelfClose closes this editor too. For a cropped picture, the returned intent is
		// started as a new activity and this one finishes, so editing continues on the cropped
		// file.
		if ( requestCode == EditPhotoRequestCode )
		{
			if ( resultCode == EditPhotoSelfClose )
				finish( );
			if ( resultCode == EditPhotoRestartWithCroppedImage )
			{
				data.getExtras( ).getString( INTENT_FILE_PATH );
				startActivity( data );
				finish( );
			}
		}
	}

}
