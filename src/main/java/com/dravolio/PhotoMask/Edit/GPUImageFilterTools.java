/*
 * Builds the editor's two pick lists of GPUImage filters and turns a slider position into filter
 * parameters. Titles and classes sit in parallel arrays, so the row index a dialog reports picks
 * both the name and the class, and newFilter makes the filter by reflection. Colour presets are
 * made fresh on every pick. The tools dialog stores each tool's filter and FilterAdjuster in the
 * caller's map under its title, so a tool comes back with its last setting. FilterAdjuster maps
 * 0..100 linearly, through ComputeSize.map, onto a range chosen per filter class.
 */
package com.dravolio.PhotoMask.Edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;

import com.dravolio.PhotoMask.Commons.ComputeSize;
import com.dravolio.PhotoMask.Share.CustomTypefaceSpan;

import java.util.Map;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCGAColorspaceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

/**
 * The editor's two dialogs of GPUImage filters, and the adjuster that maps the slider onto a
 * filter's parameter.
 * Every entry is its own filter class (the editor swaps filters by class), and no class is in both
 * lists.
 */
public class GPUImageFilterTools
{
	/**
	 * Same length (10) and order as COLOR_FILTERS; entry i of one names entry i of the other, so
	 * adding or moving an entry means changing both arrays.
	 */
	private static final String[] COLOR_TITLES = { "Sepia", "Grayscale", "Invert", "Monochrome", "False Color", "Toon", "Sketch",
			"CGA Colorspace", "Emboss", "Posterize" };
	private static final Class< ? >[] COLOR_FILTERS = { GPUImageSepiaToneFilter.class, GPUImageGrayscaleFilter.class,
			GPUImageColorInvertFilter.class, GPUImageMonochromeFilter.class, GPUImageFalseColorFilter.class, GPUImageToonFilter.class,
			GPUImageSketchFilter.class, GPUImageCGAColorspaceFilter.class, GPUImageEmbossFilter.class, GPUImagePosterizeFilter.class };

	/**
	 * Same length (15) and order as TOOL_FILTERS; each title is also the key of the caller's
	 * configured map, so renaming one gives that tool a new key.
	 */
	private static final String[] TOOL_TITLES = { "Brightness", "Contrast", "Saturation", "Exposure", "Gamma", "Hue", "Sharpen",
			"Highlights / Shadows", "White Balance", "Vignette", "Blur", "Pixelation", "Swirl", "Bulge", "Haze" };
	private static final Class< ? >[] TOOL_FILTERS = { GPUImageBrightnessFilter.class, GPUImageContrastFilter.class,
			GPUImageSaturationFilter.class, GPUImageExposureFilter.class, GPUImageGammaFilter.class, GPUImageHueFilter.class,
			GPUImageSharpenFilter.class, GPUImageHighlightShadowFilter.class, GPUImageWhiteBalanceFilter.class,
			GPUImageVignetteFilter.class, GPUImageGaussianBlurFilter.class, GPUImagePixelationFilter.class, GPUImageSwirlFilter.class,
			GPUImageBulgeDistortionFilter.class, GPUImageHazeFilter.class };

	/**
	 * Receives the picked filter and the title of its row.
	 */
	public interface OnGpuImageFilterChosenListener
	{
		void onGpuImageFilterChosenListener( GPUImageFilter filter, String title );
	}

	/**
	 * The colour presets, their names in labelFont. A choice hands a new filter and its title to
	 * the listener.
	 */
	public static void showDialogColor( final Context context, final OnGpuImageFilterChosenListener listener, final Typeface labelFont,
			final String picturePath )
	{
		// Each label is a SpannableString with the typeface span over its whole text, so the
		// dialog rows are drawn in labelFont.
		CharSequence[] labels = new CharSequence[ COLOR_TITLES.length ];
		for ( int i = 0; i < labels.length; i++ )
		{
			SpannableString label = new SpannableString( COLOR_TITLES[ i ] );
			label.setSpan( new CustomTypefaceSpan( "", labelFont ), 0, label.length( ), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
			labels[ i ] = label;
		}

		new AlertDialog.Builder( context ).setTitle( "Colour filters" ).setItems( labels, new DialogInterface.OnClickListener( )
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				// which is the row index; it picks both class and title, and a new filter each
				// time means nothing from an earlier pick carries over.
				listener.onGpuImageFilterChosenListener( newFilter( COLOR_FILTERS[ which ] ), COLOR_TITLES[ which ] );
			}
		} ).show( );
	}

	/**
	 * The adjustable filters. configured keeps one entry per title: a tool chosen for the first
	 * time gets a new filter set to the slider's start value (50); a tool chosen again hands back
	 * the same filter, with the value it was left at.
	 */
	public static void showDialogTools( final Context context, final Map< String, CumulativeFiltersInfo > configured,
			final OnGpuImageFilterChosenListener listener )
	{
		// Tool rows are plain strings, without the label font the colour dialog uses.
		new AlertDialog.Builder( context ).setTitle( "Tools" ).setItems( TOOL_TITLES, new DialogInterface.OnClickListener( )
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				String title = TOOL_TITLES[ which ];
				if ( !configured.containsKey( title ) )
				{
					GPUImageFilter filter = newFilter( TOOL_FILTERS[ which ] );
					FilterAdjuster adjuster = new FilterAdjuster( filter );
					// 50 is the midpoint of each range; for example, brightness -1..1 gives 0 and
					// contrast 0..2 gives 1.
					adjuster.adjust( 50 );
					configured.put( title, new CumulativeFiltersInfo( filter, adjuster ) );
				}
				// A repeated choice returns the same filter object kept in the map, so later
				// slider changes to it are what the next choice returns.
				listener.onGpuImageFilterChosenListener( configured.get( title ).getFilter( ), title );
			}
		} ).show( );
	}

	/**
	 * Needs a no-argument constructor that reflection can reach; any reflection failure becomes an
	 * unchecked IllegalStateException, so the dialog callbacks declare no exceptions.
	 */
	private static GPUImageFilter newFilter( Class< ? > filterClass )
	{
		try
		{
			return ( GPUImageFilter ) filterClass.getDeclaredConstructor( ).newInstance( );
		}
		catch ( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Maps a slider percentage (0..100) onto the filter's own range. It does nothing for a filter
	 * without one.
	 */
	public static class FilterAdjuster
	{
		private final GPUImageFilter filter;

		public FilterAdjuster( final GPUImageFilter filter )
		{
			this.filter = filter;
		}

		/**
		 * The percentage is not clamped, so a value outside 0..100 goes past the range's ends; for
		 * example, 150 gives a brightness of 2.0.
		 */
		public void adjust( final int percentage )
		{
			// The first matching class sets its parameters. Some branches write two parameters
			// from the same slider value: at 50, bulge gets radius 0.5 and scale 0, and haze gets
			// distance 0 and slope 0. Posterize truncates the mapped value, so 50 gives 25.5 and
			// then 25 levels. Pixelation at 50 gives 50.5, and hue at 25 gives 90 degrees. Some
			// colour presets, such as sepia, monochrome, emboss, posterize and toon, also have
			// branches here.
			if ( filter instanceof GPUImageBrightnessFilter )
				( ( GPUImageBrightnessFilter ) filter ).setBrightness( range( percentage, -1.0f, 1.0f ) );
			else if ( filter instanceof GPUImageContrastFilter )
				( ( GPUImageContrastFilter ) filter ).setContrast( range( percentage, 0.0f, 2.0f ) );
			else if ( filter instanceof GPUImageSaturationFilter )
				( ( GPUImageSaturationFilter ) filter ).setSaturation( range( percentage, 0.0f, 2.0f ) );
			else if ( filter instanceof GPUImageExposureFilter )
				( ( GPUImageExposureFilter ) filter ).setExposure( range( percentage, -10.0f, 10.0f ) );
			else if ( filter instanceof GPUImageGammaFilter )
				( ( GPUImageGammaFilter ) filter ).setGamma( range( percentage, 0.0f, 3.0f ) );
			else if ( filter instanceof GPUImageHueFilter )
				( ( GPUImageHueFilter ) filter ).setHue( range( percentage, 0.0f, 360.0f ) );
			else if ( filter instanceof GPUImageSharpenFilter )
				( ( GPUImageSharpenFilter ) filter ).setSharpness( range( percentage, -4.0f, 4.0f ) );
			else if ( filter instanceof GPUImageHighlightShadowFilter )
			{
				( ( GPUImageHighlightShadowFilter ) filter ).setShadows( range( percentage, 0.0f, 1.0f ) );
				( ( GPUImageHighlightShadowFilter ) filter ).setHighlights( range( percentage, 0.0f, 1.0f ) );
			}
			else if ( filter instanceof GPUImageWhiteBalanceFilter )
				( ( GPUImageWhiteBalanceFilter ) filter ).setTemperature( range( percentage, 2000.0f, 8000.0f ) );
			else if ( filter instanceof GPUImageVignetteFilter )
				( ( GPUImageVignetteFilter ) filter ).setVignetteStart( range( percentage, 0.0f, 1.0f ) );
			else if ( filter instanceof GPUImageGaussianBlurFilter )
				( ( GPUImageGaussianBlurFilter ) filter ).setBlurSize( range( percentage, 0.0f, 1.0f ) );
			else if ( filter instanceof GPUImagePixelationFilter )
				( ( GPUImagePixelationFilter ) filter ).setPixel( range( percentage, 1.0f, 100.0f ) );
			else if ( filter instanceof GPUImageSwirlFilter )
				( ( GPUImageSwirlFilter ) filter ).setAngle( range( percentage, 0.0f, 2.0f ) );
			else if ( filter instanceof GPUImageBulgeDistortionFilter )
			{
				( ( GPUImageBulgeDistortionFilter ) filter ).setRadius( range( percentage, 0.0f, 1.0f ) );
				( ( GPUImageBulgeDistortionFilter ) filter ).setScale( range( percentage, -1.0f, 1.0f ) );
			}
			else if ( filter instanceof GPUImageHazeFilter )
			{
				( ( GPUImageHazeFilter ) filter ).setDistance( range( percentage, -0.3f, 0.3f ) );
				( ( GPUImageHazeFilter ) filter ).setSlope( range( percentage, -0.3f, 0.3f ) );
			}
			else if ( filter instanceof GPUImageSepiaToneFilter )
				( ( GPUImageSepiaToneFilter ) filter ).setIntensity( range( percentage, 0.0f, 2.0f ) );
			else if ( filter instanceof GPUImageMonochromeFilter )
				( ( GPUImageMonochromeFilter ) filter ).setIntensity( range( percentage, 0.0f, 1.0f ) );
			else if ( filter instanceof GPUImageEmbossFilter )
				( ( GPUImageEmbossFilter ) filter ).setIntensity( range( percentage, 0.0f, 4.0f ) );
			else if ( filter instanceof GPUImagePosterizeFilter )
				( ( GPUImagePosterizeFilter ) filter ).setColorLevels( ( int ) range( percentage, 1.0f, 50.0f ) );
			else if ( filter instanceof GPUImageToonFilter )
				( ( GPUImageToonFilter ) filter ).setThreshold( range( percentage, 0.0f, 1.0f ) );
		}

		/**
		 * 0 gives start and 100 gives end; values in between are linear.
		 */
		private static float range( final int percentage, final float start, final float end )
		{
			return ComputeSize.map( percentage, 0, 100, start, end );
		}
	}
}
