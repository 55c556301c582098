package com.dravolio.PhotoMask.Crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;

import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Commons.ComputeSize;
import com.dravolio.PhotoMask.Edit.EditPhoto;
import com.dravolio.PhotoMask.R;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops the photo given in extra "filename". Save writes the crop as a new JPEG beside the photo
 * and hands EditPhoto an Intent to restart on it. Back returns RESULT_CANCELED, so the editor
 * stays as it was.
 */
public class CropImage extends Activity
{
	private CropImageView cropImageView;
	private String folderPath;

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.crop_scrollview );

		String picturePath = getIntent( ).getStringExtra( "filename" );
		folderPath = picturePath.substring( 0, picturePath.lastIndexOf( '/' ) + 1 );

		// Decode no larger than the screen (and the texture limit) needs
		Point screenSize = new Point( );
		getWindowManager( ).getDefaultDisplay( ).getSize( screenSize );
		int textureSize = ComputeSize.getMaxTextureSize( );
		BitmapFactory.Options bfo = new BitmapFactory.Options( );
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( picturePath, bfo );
		bfo.inSampleSize = ComputeSize.calculateInSampleSizeForBitmapHighQuality( bfo, Math.min( screenSize.x, textureSize ),
				Math.min( screenSize.y, textureSize ) );
		bfo.inJustDecodeBounds = false;

		cropImageView = ( CropImageView ) findViewById( R.id.CropImageView );
		cropImageView.setImageBitmap( BitmapFactory.decodeFile( picturePath, bfo ) );

		findViewById( R.id.Button_rotate ).setOnClickListener( new OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				cropImageView.rotateImage( 90 );
			}
		} );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater( ).inflate( R.menu.crop_menu, menu );

		View saveImg = menu.findItem( R.id.save_crop ).getActionView( ).findViewById( R.id.crop_save_button );
		saveImg.setOnClickListener( new OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				saveCroppedImage( );
			}
		} );
		return true;
	}

	private void saveCroppedImage( )
	{
		File cropped = new File( folderPath + "Crop" + CONSTANTS.timeStamp( ) + ".jpg" );
		try
		{
			FileOutputStream out = new FileOutputStream( cropped );
			cropImageView.getCroppedImage( ).compress( Bitmap.CompressFormat.JPEG, 90, out );
			out.close( );
		}
		catch ( Exception e )
		{
			// Nothing was written: the crop screen stays open
			e.printStackTrace( );
			return;
		}
		CONSTANTS.broadcastNewPicture( getBaseContext( ), cropped );

		// EditPhoto starts this Intent as it is and closes itself
		Intent editCropped = new Intent( this, EditPhoto.class );
		editCropped.putExtra( EditPhoto.INTENT_FILE_PATH, cropped.getAbsolutePath( ) );
		setResult( EditPhoto.EditPhotoRestartWithCroppedImage, editCropped );
		finish( );
	}
}
