package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;
import android.graphics.Point;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Etching;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.ImageTangramDivider;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.ImageTiles;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.MaintainSpot;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Pixelate;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.SliceImage;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.TextPainting;

import java.io.File;

import oldprocessing.core.PApplet;
import oldprocessing.core.PGraphics;
import oldprocessing.core.PImage;
import oldprocessing.core.PVector;

/**
 * Hosts the photo effects. Each setter replaces effect with an inline subclass, and its field
 * initializers read previewImg, so previewImg must be set before any setter is called.
 */
public class Mask2DPApplet extends PApplet {

	private	BaseEffect effect;
	
	private PImage previewImg;
	
	private float r;
	 
	/**
	 * Top-left of the picture on screen. It is used to turn pointer coordinates into picture
	 * coordinates and to place drawing.
	 */
	private int xMinPic, yMinPic;
	
	private PGraphics loadingScreen = null; 
	/**
	 * Polled inside the long loops so a running effect can stop early.
	 */
	private boolean killCrtEffect = false;
	
	BackgroundWorkerThread blurredImage = null;
	

	private void setEtching(String effectFile) {
		effect = new Etching(){
			private PGraphics canvas = createConvenientSizePGraphics(previewImg.width, previewImg.height);
					
			@Override
			public void setupEffectEnv() throws Exception {
				
				colorMode(HSB, 255);
				noStroke();
				
				canvas.colorMode(HSB, 255);
				canvas.smooth();
				canvas.noStroke();
				
				canvas.loadPixels();
				
			}

			@Override
			public void effectNarrative() throws Exception {
				
				canvas.beginDraw();
				canvas.background(0); //TODO: color bg pic by values in Effect
				canvas.endDraw();
				
				generateEtchingAlgorithm(previewImg, canvas);
				
				if (!killCrtEffect){
					displayImage(canvas);
					// The etching is static, so drawing stops until a swipe calls loop().
					noLoop();
				}
			}
			
			private void generateEtchingAlgorithm(PImage image, PGraphics graphics) {

				int W = image.width;
			  	int H = image.height;
			  	int color = color(getCrtRed(), getCrtGreen(), getCrtBlue());
			  	
				for (int x=0; x < W-1; x++) {
					for (int y=0; y < H; y++) {
			      		int loc = x + y * W;
			      		// At x = 0, abs(-1) = 1, so the left neighbour is taken from column 1. The
			      		// x < W-1 bound keeps rightLoc inside the same row, so the last column is
			      		// never written.
			      		int leftLoc = abs(x-1) + y *W;
			      		int rightLoc = x+1 + y * W;
			      		
						int leftColor = image.pixels[leftLoc];
						int rightColor = image.pixels[rightLoc];
					
						// Checked per pixel so a switch of effect stops the long scan at once and
						// shows the loading screen instead.
						if (killCrtEffect){
					    	displayImage(loadingScreen);
					    	return;
						}
						
						float diff = abs(brightness(rightColor) - brightness(leftColor));
					  	if (diff < threshold) { // If low contrast, draw the effect color, otherwise black
					    	graphics.pixels[loc] = color;
					  	} else {
					  		graphics.pixels[loc] = color(0);
					  	}
					}
			  	}
			  	graphics.updatePixels();
			}

			@Override
			public void saveAfterEffect() throws Exception {
				
				String path = genPathAndNameForImage(effect.getName());
				canvas.save(path);
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));				
			}

			@Override
			public void clear() {
				// Any failure while releasing resources is swallowed, so clear() never throws.
				try	{
					canvas.delete();
					if (canvas.getBitmap() != null)
						canvas.getBitmap().recycle();
						
					canvas = null;
				} catch (Exception e) {}
			}
			
			@Override
			public void swipeUp() {
				// Each swipe moves threshold by 2 and clamps it to thresholdMin..thresholdMax
				// before redrawing.
				threshold = max(threshold -2, thresholdMin);
				loop();
			}

			@Override
			public void swipeDown() {
				threshold = min(threshold +2, thresholdMax);
				loop();
			}
			
			@Override
			public void swipeLeft() {
				incrementColId();
				loop();
				
			}

			@Override
			public void swipeRight() {
				decrementColId();
				loop();
			}

		};
	}


	private void setPixelate(String effectFile) {
		effect = new Pixelate(previewImg.width, previewImg.height, previewImg.width, previewImg.height){
			
			private PGraphics screenImg = createConvenientSizePGraphics(previewImg.width, previewImg.height);
			
			@Override
			public void setupEffectEnv() throws Exception {	
				
				displayImage(previewImg);
					
				colorMode(HSB, 255);
				noStroke();
				
				screenImg.colorMode(HSB, 255);
				screenImg.noStroke();
				screenImg.smooth();
				
				screenImg.beginDraw();
				screenImg.background(previewImg);
				screenImg.endDraw();

				mouseX = 0;
				mouseY = 0;
			}

			@Override
			public void effectNarrative() throws Exception {
				
				if (!isMouseOverPic() || killCrtEffect){
					return;
				}
				
				int mouseXPic = mouseX - xMinPic;
				int mouseYPic = mouseY - yMinPic;
				
				// Snaps to the cell's top-left corner. With a scale of 10, a pointer at 37 paints
				// the cell starting at 30.
				int posx = mouseXPic - mouseXPic % pixelScaleXPreview;
				int posy = mouseYPic - mouseYPic % pixelScaleYPreview;
				int pixel = previewImg.get(mouseXPic, mouseYPic);

				screenImg.beginDraw();
				screenImg.noStroke();
				screenImg.fill(pixel);
				screenImg.rect(posx, posy, pixelScaleXPreview, pixelScaleYPreview);
				screenImg.endDraw();
				
				displayImage(screenImg);
			}


			@Override
			public void saveAfterEffect() throws Exception {
				String path = genPathAndNameForImage(effect.getName());
				screenImg.save(path);
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));				
			}
			
			@Override
			public void clear() {
				try	{
					screenImg.delete();
					screenImg.getBitmap().recycle();
					screenImg = null;
				} catch (Exception e) {}
			}
		};	
	}

	
	private void setImageTiles(String effectFile) {
		effect = new ImageTiles(this, previewImg.width, previewImg.height){
			private PGraphics offscreen = createConvenientSizePGraphics(previewImg.width, previewImg.height);

			@Override
			public void setupEffectEnv() throws Exception {
				
				noStroke();
				offscreen.imageMode(CORNER);
			}

			@Override
			public void effectNarrative() throws Exception {
				if (!killCrtEffect){
					restart(offscreen);		
					drawTiles(offscreen, previewImg);
					displayImage(offscreen);
					// Tiles are drawn once per loop(). A press restarts the layout and resumes
					// drawing.
					noLoop();
				}
			}
			
			@Override
			public void mousePressed() {
				restart(offscreen);
				loop();
			}

			@Override
			public void saveAfterEffect() throws Exception {
				String path = genPathAndNameForImage(effect.getName());
				offscreen.save(path);
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));
				
			}

			@Override
			public void clear() {
				try	{
					for (int i=0; i<grid.length; i++){
						grid[i] = null;
					}
					grid = null;
					offscreen.delete();
					offscreen.getBitmap().recycle();
					offscreen = null;
				} catch (Exception e) {}
			}
			
			
		};
		
	}


	private void setMaintainSpot(String assetFile) {
		effect = new MaintainSpot(assetFile){
		
			private PImage screenImg = createImage(previewImg.width, previewImg.height, RGB);
			private PImage filteredPreviewImg = previewImg.get();
			
            private Point lastPox = new Point(0,0);
                        
            private float spotRatio = 1.8f;
            private float spotSize = Math.min(previewImg.width, previewImg.height)/spotRatio;
                       
			
			@Override
			public void setupEffectEnv() throws Exception {
						
				colorMode(RGB, 255);
				noStroke();
									
				g.beginDraw(); //Draw PGraphics context
				displayImage(loadingScreen);
				g.endDraw(); 
				
				if (crtFilter == 4){ //background filtering
					
					// Filter 4 comes from the background worker. Poll every 200 ms until it is
					// ready, giving up if the effect is killed meanwhile.
					while((!blurredImage.ready)){
						if (killCrtEffect)
							return;
											
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {}
					}
					
					filteredPreviewImg = blurredImage.canvas.get();
				}else {
					applyCrtFilter(filteredPreviewImg);
				}
				
				filteredPreviewImg.loadPixels();
				screenImg.loadPixels();
				
			}

			@Override
			public void effectNarrative() throws Exception {
				
				if (killCrtEffect){
					return;
				}
				if (isMouseOverPic()){
	                // addSpot walks every pixel, so it is redone only when the pointer has moved.
	                if ((mouseX != lastPox.x) || (mouseY != lastPox.y)) { 
	                    lastPox.set(mouseX, mouseY);
	                    addSpot(mouseX, mouseY);
                }         
				} else {
					// Off the picture, the spot is centred on the sketch, and it is redrawn every
					// frame.
					lastPox.set(mouseX, mouseY);
                    addSpot(width/2, height/2);
                }
				
			}
			
			private void addSpot(int whereX, int whereY){
				screenImg = filteredPreviewImg.get();
				
				for (int x = 0; x < previewImg.width; x++) {
                    for (int y = 0; y < previewImg.height; y++) {
						if (killCrtEffect)
							return;
							
                       final int locRel = x + previewImg.width * y ;
                        
                       // The pointer is in screen coordinates, so the picture origin is subtracted
                       // to compare it with picture pixels.
                       float distance = dist(x, y, whereX - xMinPic, whereY - yMinPic);
                       // With spotSize 500 (a 900 px short side / 1.8), frac stays 1 out to about
                       // 222 px, then fades linearly to 0 at 500 px.
                       float frac = constrain(1.8f*(spotSize-distance)/spotSize, 0, 1);
                                    
                       final int pxImg = previewImg.pixels[locRel];
                       final int pxFilter = filteredPreviewImg.pixels[locRel];
                                        
                       float r = red(pxImg)*frac + (1-frac)*red(pxFilter);
                       float g = green(pxImg)*frac + (1-frac)*green(pxFilter);
                       float b = blue(pxImg)*frac + (1-frac)*blue(pxFilter);
                                        
                       screenImg.pixels[locRel] = color(r, g, b);
					}
				}
				displayImage(screenImg);
			}

			@Override
			public void saveAfterEffect() throws Exception {
				String path = genPathAndNameForImage(effect.getName());
				
				// screenImg is copied into a PGraphics of the same size so it can be saved like
				// the other effects.
				PGraphics canvas = createConvenientSizePGraphics(screenImg.width, screenImg.height);
				canvas.colorMode(RGB, 255);
				canvas.beginDraw();
				canvas.background(screenImg);
				canvas.endDraw();
				
				canvas.save(path);
				
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));
				
				canvas.delete();
			}		
			
			@Override
			public void clear() {
				try	{
					screenImg.delete();
					filteredPreviewImg.delete();
					
					screenImg.getBitmap().recycle();
					filteredPreviewImg.getBitmap().recycle();
					
					lastPox = null;
					screenImg = null; //TODO: stop and join threads
					filteredPreviewImg = null;
				} catch (Exception e) {}
			}
		};
	}

	private void setSliced(String effectFile) {
		effect = new SliceImage(this, previewImg.width){
			
			@Override 
			public void setupEffectEnv() throws Exception{
				colorMode(RGB, 255);
				noStroke();
				fill(0);
			}
			
			@Override
			public void effectNarrative() throws Exception{
				background(0);  //TODO: bg color in effect fields
				if (!killCrtEffect){
					for (int i = 0; i < previewImg.width; i+=sliceSize){
						// Picks a random start so that a crop of sliceSize always fits inside the
						// picture width.
						int x = (int)random(previewImg.width - sliceSize);
						PImage crop = previewImg.get(x, 0, sliceSize, previewImg.height); 
						image(crop, xMinPic + i + crop.width/2,yMinPic + crop.height/2);
					}
					// Draws one random arrangement and then waits until mouseReleased resumes the
					// loop.
					noLoop();
				}
			}
			
			@Override
			public void mouseReleased(){
				loop();
			}
			
			@Override
			public void saveAfterEffect() throws Exception {				 
				
				String path = genPathAndNameForImage(effect.getName());				
				get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
				
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));
			}
		};
	}


	private void setText(String effectFile) {
		effect = new TextPainting(previewImg.width, previewImg.height){
			
			@Override
			public void setupEffectEnv() throws Exception {
				colorMode(RGB, 255);
				noStroke();
				
			}

			@Override
			public void effectNarrative() throws Exception {

				drawTextDirect();
			
				if (!killCrtEffect)
					noLoop();
			}
			
			private void drawTextDirect() {
				        
				font = createFont("AdvoCut", fontSize);
				background(0);
	
				float x = 0;
				float y = 0;
	
				// Text on a grid
				while (y < previewImg.height) {
					if (killCrtEffect){
						displayImage(loadingScreen);
						return;
					}
					
					int imgX = (int) x;
					int imgY = (int) y;
					
					// The grid position is used directly as a pixel index and must stay below
					// width and height.
					int c = previewImg.pixels[previewImg.width * imgY + imgX];
	
					// weighted luminance
					int greyscale = round(0.222f*red(c) + 0.707f*green(c) + 0.071f*blue(c));					
					
					
					pushMatrix();
					translate(xMinPic + x, yMinPic + y);
					textFont(font, fontSize);
					fill(c);
					// Maps grey 0..255 to a rotation of 0..PI. For example, grey 128 turns the
					// text about 90 degrees.
					rotate(greyscale/255.0f * PI);
					text("words...", 0, 0);
	
					x += tileSize;
					popMatrix();
					
					// Wraps before a tile would reach the right edge, so imgX stays inside the row
					// when indexing pixels.
					if (x + tileSize >= previewImg.width) {
						x = 0;
						y += tileSize;
					}
				}
			}
			
			@Override
			public void swipeUp() {
				incrTileSize();
				loop();
			}

			@Override
			public void swipeDown() {
				decrTileSize();
				loop();
			}
			
			@Override
			public void swipeLeft() {
				decrFontSize();
				loop();
			}

			@Override
			public void swipeRight() {
				incrFontSize();
				loop();
			}

			@Override
			public void saveAfterEffect() throws Exception {
								
				String path = genPathAndNameForImage(effect.getName());
				get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
				
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));
			}
		};
	}

	
	private void setTangram(String effectFile) {
		effect = new ImageTangramDivider(this, previewImg){
			
			int alpha = 30, strokeW = 1;
			
			@Override 
			public void setupEffectEnv() throws Exception{
			
				colorMode(RGB, 255);
				
				int min = Math.min(previewImg.width, previewImg.height);
				if (min > 800){
					alpha = 35;
					strokeW = 1;
				} else {
					alpha = 30;
					strokeW = 1;
				}
					
				strokeWeight(strokeW);
				stroke(0x50FFFFFF, alpha); //TODO: make dinamic
				noFill();
				
				startComputeTangram(0, 200, 6, 4);

				displayImage(previewImg);
			}
			
			@Override
			public void effectNarrative() throws Exception{
				// Shapes are offset by the picture origin because the tangram coordinates are
				// relative to the picture.
				divide(shapes);
				for (PVector[] current : shapes){
					if (!killCrtEffect){
						beginShape();
		                    for (int v = 0; v < current.length; v++) {
		                        vertex(current[v].x + xMinPic, current[v].y + yMinPic);
		                    }
		                endShape(CLOSE);
					}
				}	
			}
			
			@Override
			public void swipeUp() {
				// Redraws the plain picture first so the low-alpha outlines of the previous
				// division do not pile up.
				displayImage(previewImg);
				treshold += 10;
				startComputeTangram(operator, treshold, edgeGranularity, granularity);
			}

			@Override
			public void swipeDown() {
				displayImage(previewImg);
				// Keeps treshold at least 1. Swiping up has no upper bound.
				treshold = Math.max(treshold - 10, 1);
				startComputeTangram(operator, treshold, edgeGranularity, granularity);
			}
			
			@Override
			public void swipeLeft() {
				displayImage(previewImg);
				granularity++;
				startComputeTangram(operator, treshold, edgeGranularity, granularity);
			}

			@Override
			public void swipeRight() {
				displayImage(previewImg);
				// Keeps granularity at least 1.
				granularity = Math.max(granularity - 1, 1);
				startComputeTangram(operator, treshold, edgeGranularity, granularity);
			}

			@Override
			public void saveAfterEffect() throws Exception {
				String path = genPathAndNameForImage(effect.getName());
				get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new 	  File(path));
				
			}
		};
	}
		
}
