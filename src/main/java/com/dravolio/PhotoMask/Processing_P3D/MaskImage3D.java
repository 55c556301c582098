package com.dravolio.PhotoMask.Processing_P3D;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Commons.ComputeSize;

import java.io.File;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class MaskImage3D extends PApplet {
	private boolean kill = false; 
	private PImage previewImg;
	private PImage imageHighRes = null;
	private PImage imageLowRes = null;
	
	/**
	 * Caps the decode target so the preview never exceeds the largest texture the GPU accepts.
	 */
	private int textureSize=ComputeSize.getMaxTextureSize();
	private int minCellSize = 3;
	private int maxCellSize = 13;
	/**
	 * 0 means no grid size chosen yet; setup() sets minCellSize before switching to EXECUTE.
	 */
	private int crtCellSize = 0;
	private EFFECT_STATE effectStatus = EFFECT_STATE.DEFAULT;

	// file path stuff
	private String myPicturePath;
	private String folderPath; //folder which contains the selected picture
	String saveNameANdPath; //the path and name of the saved picture

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overrides the field defaults (3 and 13) with a screen-dependent base; the coarse size is
		// always 10 pixels larger, for example 4 and 14.
		minCellSize=cellSizeBasedOnScreenInch(); 
		maxCellSize = minCellSize+10;
	}
	
    @Override
	public String sketchRenderer() {
		// The 3D renderer is needed for the z translation and depth test in drawGridding.
		return "processing.opengl.PGraphics3D";
	}
	
    
	@Override
	public void setup() {
		imageMode(CENTER);
		colorMode(RGB);
		noStroke();
		smooth();
		background(0);		
		frameRate(120);
		
        try{
            int max = Math.max(width, height);
            // Integer scale for the loading animation, at least 1: a 1920 px long side gives 1,
            // 2560 gives 2.
            factorLoading =  (max/1280) ==0 ? 1 : (max/1280);
        }catch(Exception e){
            factorLoading=1;
        }

		try{
            // Drawn once before the slow decode so the screen is not blank meanwhile.
            loadingScreenPopulate();
			saveNameANdPath = genPathAndNameForImage("3Dimensions");
			loadPreviewImage();
			calcPicPositionOnCanvas();
			setNewCellSize(minCellSize);
            
		}catch(Exception e){
			e.printStackTrace();
		}

		// Switches to EXECUTE even if loading failed; draw() catches what follows.
		effectStatus=EFFECT_STATE.EXECUTE;
	}

	// ************************* PREVIEW *************************************************
    private int xMinPic,yMinPic;
    private void calcPicPositionOnCanvas(){
        // Offsets that centre the preview, e.g. canvas width 1080 and preview width 1000 give 40.
        xMinPic = (width-previewImg.width)/2;
        yMinPic = (height-previewImg.height)/2;
    }

	private int cellSizeBasedOnScreenInch(){
		final DisplayMetrics dm = new DisplayMetrics();
		final WindowManager wm = (WindowManager) getActivity().getApplicationContext()
		.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		
		// Diagonal in inches, e.g. 1080x1920 px at 400 dpi: sqrt(2.7² + 4.8²) ≈ 5.5, rounds to 6,
		// so 3.
		double xTerm =  Math.pow(dm.widthPixels/dm.xdpi,2);
		double yTerm =  Math.pow(dm.heightPixels/dm.ydpi,2);
		
		double screenInches= Math.sqrt(xTerm+yTerm);
		int roundOff = (int) Math.round(screenInches); //for rounding off
		if (roundOff <= 7) return 3; //screens up to about 7 inches use a 3 pixel grid
		else return 4; //larger screens use a 4 pixel grid
	}
	
	
	public void selectedPicture(String fileName) {
		//fileName is the full path of the picture
		extractFilePathAndName(fileName);
	}

	
	private void extractFilePathAndName(String fileName) {
		this.myPicturePath = fileName;
		
		String myPictureName = null; //the file name without its folder
		// For "/sdcard/DCIM/a.jpg" this yields the name "a.jpg" and folderPath "/sdcard/DCIM/",
		// trailing slash included.
		String[] splits = fileName.split("/");
		if (splits.length >= 2)
			myPictureName = splits[splits.length - 1];
		int index = fileName.lastIndexOf(myPictureName);
		if (index > 0)
			this.folderPath = fileName.substring(0, index);
	}
	
	// ************************* EFFECT ********************************************
	enum EFFECT_STATE {
		EXECUTE, SAVE, DEFAULT, CLOSE
	}

	private void displayImage(PImage img) {
		try {
			background(0);
			image(img, width / 2, height / 2);
		} catch (Exception e) {
		}
	}
	
	private void loadPreviewImage() throws Exception {
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		// First pass reads only the dimensions, so the sample size is picked before any pixels are
		// allocated.
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(myPicturePath, bfo);
		bfo.inSampleSize = ComputeSize.calculateInSampleSizeForBitmapHighQuality(bfo, width<textureSize ? width: textureSize, height <textureSize ? height : textureSize);
		Bitmap pic = null;
		// A sample size of 1 means the file already fits, so it is decoded at full size.
		if (bfo.inSampleSize > 1) {
			bfo.inJustDecodeBounds = false;
			bfo.inPurgeable = true; //marks that bitmap is purgable at system's request
			pic = BitmapFactory.decodeFile(myPicturePath, bfo);
		} else
			pic = BitmapFactory.decodeFile(myPicturePath, null);
		
        previewImg = new PImage(scaleToFitFragment(pic));
		previewImg.loadPixels();
	}
	
    
    private Bitmap scaleToFitFragment(Bitmap bitmap) {
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();

        // figure out scale to use, in order to fit canvas width
        float scale;
        // Scales to fit inside the canvas with aspect kept, e.g. 4000x3000 on 1080x1920: 1080/4000
        // = 0.27 gives 1080x810, which fits.
        if (width >= height) {
        		//landscape preferred
            scale = ((float) height) / origHeight;
            if (origWidth * scale > width) { // if at height, the width exceeds canvas width
                scale = ((float) width) / origWidth;
            }
        }
        else {
            //portrait preferred
        		scale = ((float) width) / origWidth;
            if (origHeight * scale > height) { // if at width, the height not fitting canvas height
                scale = ((float) height) / origHeight;
            }
        }
        
        // now we have a scale factor.   
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        
        // Apply scale to original bitmap, in order to make the bitmap canvas-sized:
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, origWidth, origHeight, matrix, true);
        return resizedBitmap;
    }
   
	// ************************* DRAW ********************************************
	@Override
	public void draw() {
		try {
			// DEFAULT idles until setup() ends; SAVE writes the cached render then moves to CLOSE;
			// CLOSE shuts the sketch down and finishes the activity.
			switch (effectStatus) {
			case EXECUTE:
				// Reuses a finished render for the min or max size instead of redrawing.
				if (crtCellSize == minCellSize && imageHighRes != null)
					displayImage(imageHighRes);
				else if (crtCellSize == maxCellSize && imageLowRes != null)
					displayImage(imageLowRes);
				else
					drawGridding(crtCellSize);
				break;
			case SAVE:
				boolean saved = false;
				if (crtCellSize == minCellSize && imageHighRes != null)	
					saved = imageHighRes.save(saveNameANdPath);
                else if (crtCellSize == maxCellSize && imageLowRes != null) 
                    saved = imageLowRes.save(saveNameANdPath);
				// The screen said "Saving the picture...", so a picture not written is told too.
				if (!saved)
					CONSTANTS.tellSaveFailed(getActivity());
				else
					CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(saveNameANdPath));
				effectStatus = EFFECT_STATE.CLOSE;
				break;
			case CLOSE:
				close();
				getActivity().finish(); // Close the Processing activity
				break;
			case DEFAULT:
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Draws the picture as a grid of circles pushed back in depth by their brightness;
	// the finished render is cached for the min and max cell sizes
	public boolean drawGridding(int cell) {
		boolean done = false;
		if (kill == false) {
			// Depth testing lets nearer circles hide those pushed farther back.
			hint(ENABLE_DEPTH_TEST);
			background(0);
			try {
				// Samples one pixel every cell pixels, each drawn as a circle of that diameter.
				for (int x = cell; x < previewImg.width; x += cell) {
					for (int y = cell; y < previewImg.height; y += cell) {
						// Checked per cell so setKill() aborts a long render almost at once.
						if (kill == true)
							return done;
						int imgFill = color(previewImg.pixels[y * previewImg.width + x]);
						// Range -255 to 0: black is pushed back 255 units, white stays at the
						// image plane.
						float zOffset = brightness(previewImg.pixels[y* previewImg.width + x]) - 255;
						pushMatrix();
						translate(xMinPic+x, yMinPic+y, zOffset);//xMinPic, yMinPic are needed to position the image in the center, otherwise they are 0,0
						fill(imgFill);
						noStroke();
						smooth();
						ellipse(0, 0, cell, cell);
						popMatrix();
					}
					// Checked once per column; setNewCellSize() may change crtCellSize mid-render,
					// which abandons this pass unfinished.
					if (cell != crtCellSize) return done; //a new cell size has been chosen, abort current rendering
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Only a fully finished pass reaches here, so the caches never hold a partial grid.
			if (cell==minCellSize)
				imageHighRes=g.get(xMinPic, yMinPic, previewImg.width,previewImg.height);
			else if (cell==maxCellSize)
				imageLowRes=g.get(xMinPic, yMinPic, previewImg.width,previewImg.height);
			done=true;// to know when sketch draw is finished
		}
		return done;
	}

	public String genPathAndNameForImage(String name) {
		// Relies on folderPath ending with a slash.
		return folderPath + name + CONSTANTS.timeStamp() + ".jpg";
	}

	// ************************************ LOADING  ********************************************
    float r,theta; //atributes for drawing loading screen
    int num = 4, circles = 20, steps = 120,factorLoading=1;

	private void loadingScreenPopulate() {
		// Tracks the innermost ring so the label ends just left of it; with factor 1 the rings sit
		// at 30, 80, 130, 180, giving 30.
		int xmin=width;
		background(0x00);
		noStroke();
		
		translate(  (width / 2), (height / 2));
				
		      pushMatrix();
		      rotate(r);
		      for (int i=0; i<num; i++) {
		         // Alternates rotation direction between neighbouring rings.
		         int direction = i%2==0 ? -1 : 1;
		         int x = (factorLoading*30)+i*50*factorLoading; //the loading amplitude grows with the screen size
		         createCircle(x, direction, i);
		        xmin = min(xmin,x);
		      }
		      popMatrix();
	    
		   	  theta += TWO_PI/steps;
		      r = theta/circles;
		     
		      int fontSize = 50*factorLoading;
			  PFont myFont = createFont("Georgia",fontSize);
			  textFont(myFont, fontSize);
			  textAlign(RIGHT, BOTTOM);
			  fill(255, 255, 255, 80);
			  text("Loading...", xmin, 0);
	}
	
	void createCircle(int x, int dir, int col) {
		   for (int i=0; i<circles; i++) {
		      pushMatrix();
		      float offSet = TWO_PI/circles*i;
		      rotate(offSet);
		      // Circle size grows with ring radius, mapping 0..width/2 to 5..60 pixels, times
		      // factorLoading.
		      float max = map(x, 0, width/2, 5*factorLoading, 60*factorLoading);
		      float min = max/10;
		      float sz = map(sin(r+theta*dir+offSet), -1, 1, min, max);
		      float alpha= map(sin(r+theta*dir+offSet), -1, 1, 100, 255);
		      fill(255, alpha);
		      ellipse(x, 0, sz, sz);
		      popMatrix();
		   } 
		}
	
	// ************************* RELEASING MEMORY ****************

	@Override
	public void onDestroy() {
		super.onDestroy();
		// close() can also run from the CLOSE state, so it may run twice; clearGraphics()
		// tolerates already-null images.
		close(); 
	}
	
	
	private void clearGraphics(){
        try{
            // Each image is released in its own try so one failure does not skip the rest.
            if (previewImg != null){previewImg.delete(); previewImg.getBitmap().recycle();}
        }catch(Exception e){}
        try{
            if (imageHighRes != null){imageHighRes.delete(); imageHighRes.getBitmap().recycle();}
        }catch(Exception e){}
        try{
            if (imageLowRes != null){imageLowRes.delete(); imageLowRes.getBitmap().recycle();}
        }catch(Exception e){}
        previewImg = null; imageLowRes = null; imageHighRes = null;
	}
	
	public void close() {
		// The loop is stopped before destroy(), and bitmaps are freed only after the thread ends.
		stop(); //stop a loop inside thread
		wake(); // interrupts the thread if it is paused/sleeping
		destroy(); //kills the thread
		clearGraphics();
	}

	public boolean saveModifiedPicture() {
		// draw() writes the cached render on its next frame, then closes the sketch.
		effectStatus = EFFECT_STATE.SAVE;
		wake();
		return true;
	}

	/**
	 * kill aborts drawGridding, CLOSE makes the next frame shut down, and wake() lets a paused
	 * sketch run that frame.
	 */
	public void setKill() {
		effectStatus  = EFFECT_STATE.CLOSE;
		kill = true;
		wake(); 
	}
	
	/**
	 * Synchronized because the menu calls this from the UI thread while draw() reads crtCellSize;
	 * an unchanged size keeps the current render.
	 */
	public synchronized  void  setNewCellSize(int newCellSize){
		if (crtCellSize != newCellSize){
			crtCellSize = newCellSize;
			effectStatus = EFFECT_STATE.EXECUTE;
		}
	}

	public int getMinCellSize(){return minCellSize;}
	public int getMaxCellSize(){return maxCellSize;}
}
