package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.DottedMask;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.GrowCircles;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Worms;

import java.io.File;
import java.util.ArrayList;

import oldprocessing.core.PApplet;
import oldprocessing.core.PGraphics;
import oldprocessing.core.PImage;
import oldprocessing.core.PVector;

public class Mask2DPApplet extends PApplet {

	private BaseEffect effect;

	private PImage previewImg;// the selected image

	private int xMinPic;

	private int yMinPic;

	private boolean killCrtEffect = false;

	int circles = 20;



	public void setWorms(String backGroundPath)
	{
		// previewImg must already be loaded here, because the fields below read its width and
		// height when this object is built, not when the effect starts.
		effect = new Worms() {

			int larg = previewImg.width;
			int haut = previewImg.height;
			PVector vise = new PVector(); // la cible (toujours normalisée)
			int amplitudeTest;
			boolean limite;
			int locTaX, locTaY;
			int brightnessTemp;
			float briMax;
			public boolean dessine = true;// drawing switch
			int nbePoints;
			ArrayList<Seeker> seekersArray;// tableau des points
			int hasard;// modul pas hasard (0 désactive)

			public int modeCouleur,// detection seuil (0=canal R, 1=brillance,
			// 2=Dichrome)
			seuilBrillanceMaxi, // seuil de brillance maxi
			seuilBrillanceMini, // seuil de brillance mini
			maxLength;// longueur max vecteurs
			public float inertia, // inertie
			myweight;// epaisseur mini par défaut
			int buffer[];// on crée un buffer ici
			float seekX, seekY;// pour raccourcir l'ecriture
			int maxLayers;// superpositions maxi avant dé-dessin
			float devMax, // déviation Maxi (pas d’angle devient alors fixe -> grille!)
			vMax;// vitesse (distance max d’un pas)


			@Override
			public void setupEffectEnv() throws Exception {
				limite = false;
				fill(0);
				initialiser();
			}


			@Override
			public void effectNarrative() throws Exception {

				if(dessine){//since the drawing is done on the canvas we need not redraw everything at everyframe

					// This is an indexed loop bounded by nbePoints rather than an iterator,
					// because dessin may append seekers and raise nbePoints; those new seekers are
					// drawn in this same pass.
					for (int i = 0; i < nbePoints; i++) {
						Seeker mSeeker = seekersArray.get(i);
						if(!killCrtEffect)
							dessin(mSeeker);
						else break;
						if (mSeeker.isDeplace()) {
							mSeeker.setDeplace(false);
						}
					}
				}

			}


			/**
			 * Will save the image with the effect and also broadcast
			 * a new picture taken so that it will show up in the gallery app
			 */
			@Override
			public void saveAfterEffect() throws Exception {

				// Only the picture-sized region at xMinPic, yMinPic is saved, so drawing outside
				// the picture is left out.
				String path = genPathAndNameForImage(effect.getName());

				get(xMinPic, yMinPic, previewImg.width, previewImg.height)
				.save(path);
				
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
		
			}


			// One step of a worm. The neighbour scan and the overlap count use the old position,
			// and the line runs from the old position to the new one.
			void dessin(Seeker mySeeker) {
				vise.x = 0;
				vise.y = 0;
				seekX = mySeeker.getP().x; // on crée les variables ici
				seekY = mySeeker.getP().y;

				// on crée un index de position..
				int pixelsPosition = floor(seekX) + floor(seekY) * larg;

				// réaffectations et reconversions en entier!
				int locTestX = floor(seekX);
				int locTestY = floor(seekY);

				for (int i = -amplitudeTest; i < amplitudeTest + 1; i++) {
					for (int j = -amplitudeTest; j < amplitudeTest + 1; j++) {

						if(killCrtEffect)return;

						locTaX = locTestX + i;
						locTaY = locTestY + j;

						if ((locTaX > 0) && (locTaY > 0)
								&& (locTaX < larg - 1) && (locTaY < haut - 1)) {

							brightnessTemp = (int) brightness(previewImg.pixels[locTaX
							                                              + larg * locTaY]);

							// Subtracting offsets weighted by brightness points vise away from
							// bright neighbours and toward darker ones.
							vise.sub(new PVector(i * brightnessTemp, j
									* brightnessTemp));
						}

					}
				}

				vise.normalize();
				// Seeker inertia is 6 plus random(-2, 2), so this pull is between 12.5 and 25
				// before v is normalized again.
				vise.mult(100 / mySeeker.inertia);

				mySeeker.getV().add(new PVector(vise.x, vise.y));
				PVector deviation = mySeeker.getV().get();
				deviation.normalize();
				deviation.mult(devMax);

				mySeeker.getV().normalize();
				mySeeker.getV().mult(vMax);
				// The position moves by deviation, whose length is devMax (4). v is rescaled to
				// vMax and only carries the heading to the next step.
				mySeeker.getP().add(deviation);

				mySeeker.setLongueur(mySeeker.getLongueur() + 1);

				float positionBrightness = brightness(mySeeker.getImgPixel());

				// Si trop long, on dé-dessine et on recommence
				if (mySeeker.getLongueur() > maxLength) {
					deplacePoint(mySeeker);
				}

				// Out-of-frame seekers skip the overlap count, so buffer is only indexed from a
				// position that passed this check or came from deplacePoint.
				if ((mySeeker.getP().x < 1) || (mySeeker.getP().y < 1)
						|| (mySeeker.getP().x > larg - 1)
						|| (mySeeker.getP().y > haut - 1)) {
					mySeeker.setDeplace(true);
					deplacePoint(mySeeker);
				} else {

					// on compte le nombre de superpositions
					buffer[pixelsPosition]++;
					// si superpositions trop grandes, on dé-dessine le trait et on
					// recommence
					if (buffer[pixelsPosition] > maxLayers) {
						deplacePoint(mySeeker);
					}

					// en mode limite, on limite l'écriture
					if ((limite && (positionBrightness <= seuilBrillanceMaxi && positionBrightness >= seuilBrillanceMini) && (mySeeker
							.getLimiteDown() != 0))) {
						mySeeker.setLimiteDown(mySeeker.getLimiteDown() - 2);
					}

					if ((limite && ((positionBrightness > seuilBrillanceMaxi) || (positionBrightness < seuilBrillanceMini)))) {
						if (mySeeker.getLimiteDown() == 0) {
							mySeeker.setLimiteDown(2);
						}
						mySeeker.setLimiteDown(mySeeker.getLimiteDown() + 4);
						// With myweight 0.2 the limit is 760, so a seeker starting from 0 must
						// spend 190 steps outside the brightness band before it is moved.
						if (mySeeker.getLimiteDown() >= 152 / myweight) {
							mySeeker.setLimiteDown(0);
							deplacePoint(mySeeker);
						}

					}

					// on avance dans le sens de la balise si un angle existe
					if ((deviation.x == 0) && (deviation.y == 0)) {
						mySeeker.setLimiteDown(0);
						deplacePoint(mySeeker);
					} else {
						briMax = brightness(previewImg.pixels[pixelsPosition]);
					}

					// on calcule la transparence du trait!! et l’épaisseur
					mySeeker.setDia(myweight
							* (1 - cos((mySeeker.getLongueur() * PI * 2)
									/ maxLength)));

					// For example, at length 150 dia is 0.4, giving 127 × 2 = 254; over a pixel of
					// brightness 100, alpha is 254 − 50 = 204. Brighter spots give fainter lines.
					mySeeker.setAlpha(max(0,
							round(127 * mySeeker.getDia() / myweight)
							- (int) briMax / 2));

				

					// If deplacePoint ran earlier in this step, it reset seekX and seekY to the
					// new spot, so this segment starts and ends at the same point.
					stroke(0, mySeeker.getAlpha());

					strokeWeight(mySeeker.getDia());
					line(xMinPic + seekX, yMinPic + seekY, xMinPic
							+ mySeeker.getP().x, yMinPic + mySeeker.getP().y);

					// The chance of branching per step is (255 − briMax) / (count × 500). With 6
					// seekers over black it is 255 / 3000, about 8.5%, and it shrinks as seekers
					// are added.
					if (random(1) > 1 - (255 - briMax)
							/ (seekersArray.size() * 500)) {
						seekersArray.add(new Seeker(new PVector(seekX, seekY),
								new PVector(
										mySeeker.getV().x * random(-3, 3),
										mySeeker.getV().x * random(-3, 3)),
										inertia));
						nbePoints++;
					}

				}

			}

			// Loops until it lands on a pixel inside the brightness band. It never returns if the
			// image has no such pixel, and it does not check killCrtEffect.
			void deplacePoint(Seeker seeker) {// point de départ du vecteur

				seeker.setLongueur(0);
				seeker.setP(random(1, larg - 1), random(1, haut - 1));

				while ((brightness(seeker.getImgPixel()) > seuilBrillanceMaxi)
						|| (brightness(seeker.getImgPixel()) < seuilBrillanceMini)) {
					seeker.setP(random(1, larg - 1), random(1, haut - 1));
				}

				seekX = seeker.getP().x; // on crée les variables ici
				seekY = seeker.getP().y;
			}

			// Resets all tuning values. The canvas goes black with a white rectangle over the
			// picture area, on which the worms draw in black.
			public void initialiser() {
				dessine = true;
				nbePoints = 6; // nombre de points au départ

				fill(255);   //fond blanc
				stroke(255);
				background(0);//noir
				rect(xMinPic,yMinPic,larg,haut);

				buffer = new int[haut * larg];

				smooth();
				inertia = 6;
				maxLayers = 10; // par défaut = 10 ici !
				myweight = .2f;
				seuilBrillanceMaxi = 200;
				seuilBrillanceMini = 0;
				amplitudeTest = 1;
				maxLength = 300;
				// mode Limite ou Dessine=0/255
				limite = true;
				hasard = 0; // on arrête le pas hasardeux
				devMax = 4; // déviation maxi
				vMax = 50; // vitesse = jusqu'au prochain test
				modeCouleur = 1; // seuil comparé au brillance/=0 seuil comparé à R/=2
				strokeJoin(2);

				seekersArray = new ArrayList<Seeker>();
				for (int i = 0; i < nbePoints; i++) {
					Seeker mSeeker = new Seeker(new PVector(random(larg),
							random(haut)), new PVector(random(-3, 3),
									random(-3, 3)), inertia);
					// on replace le point tant que sa brillance sort des seuils
					while ((brightness(mSeeker.getImgPixel()) > seuilBrillanceMaxi)
							|| (brightness(mSeeker.getImgPixel()) < seuilBrillanceMini)) {
						mSeeker.setP((int) random(larg),
								(int) random(haut));
					}
					seekersArray.add(mSeeker);// et on envoie mSeeker dans
					// le tableau
				}
			}

			/**
			 * The seeker for each individual worm
			 */
			class Seeker {
				private PVector p = new PVector();
				private PVector v = new PVector();
				private int red = (int) random(0, 100);
				private int limiteDown;
				private float longueur, dia;
				private int alpha, couleur;
				private float inertia;
				private boolean deplace;

				public Seeker(PVector P, PVector V, float Inertia) {
					p = P;
					v = V;
					limiteDown = 0;
					longueur = 0;
					setInertia(random(-2, 2) + Inertia);
					setDeplace(false);
				}

				public float getLongueur() {
					return longueur;
				}

				public void setLongueur(float longueur) {
					this.longueur = longueur;
				}

				public PVector getP() {
					return p;
				}

				public void setP(PVector p) {
					this.p = p;
				}

				public void setP(float x, float y) {
					p.x = x;
					p.y = y;
				}

				public PVector getV() {
					return v;
				}

				public void setV(PVector v) {
					this.v = v;
				}

				public int getLimiteDown() {
					return limiteDown;
				}

				public void setLimiteDown(int limiteDown) {
					this.limiteDown = limiteDown;
				}

				public boolean isDeplace() {
					return deplace;
				}

				public void setDeplace(boolean deplace) {
					this.deplace = deplace;
				}

				public float getDia() {
					return dia;
				}

				public void setDia(float dia) {
					this.dia = dia;
				}

				public int getAlpha() {
					return alpha;
				}

				public void setAlpha(int alpha) {
					this.alpha = alpha;
				}

				public void setInertia(float inertia) {
					this.inertia = inertia;
				}

				public int getImgPixel() {
					int randomPixel;

					if	((getP().x > 0) && (getP().x < larg)
							&& (getP().y > 0) && (getP().y < haut)) {
						randomPixel = (previewImg.pixels[floor(getP().x) + floor(getP().y)
						                              * larg]);
					} else {
						randomPixel = 0;
					}

					return randomPixel;

				}

			}


		};
	}

	/**
	 * GROWING CIRCLES FX
	 * @param backGroundPath
	 */
	public void setGrowCircles(String backGroundPath) 
	{
		effect = new GrowCircles() {

			private ArrayList circles;

			@Override
			public void setupEffectEnv() throws Exception {
				// circles is created here, so setupEffectEnv must run before mousePressed or
				// effectNarrative. clear sets it back to null.
				circles = new ArrayList();
				colorMode(HSB, 100);
				noStroke();
				smooth();
				displayImage(previewImg);
			}


			@Override
			public void effectNarrative() throws Exception {
				if(!killCrtEffect)
				{
					//RESET THE PICTURE ALL TIMES
					displayImage(previewImg);

					// draw circles
					for(int i = circles.size() - 1 ; i >=0 ; i--) {
						GrowCircle now = (GrowCircle) circles.get(i);
						now.grow();
						if(now.a == 0) {
							circles.remove(i);
						} else {
							circles.set(i, now);
						}
					}

					for(int i = 0 ; i < circles.size() ; i++) {
						GrowCircle now = (GrowCircle) circles.get(i);
						now.display();
					}
				}
			}

			@Override
			public void mousePressed() {
				if(!killCrtEffect && isMouseOverPic())//only add circles over the picture
					circles.add(new GrowCircle(color(random(100), 100, 100),
							mouseX, mouseY, 0.8f));
			}

			@Override
			public void saveAfterEffect() throws Exception 
			{
				String path = genPathAndNameForImage(effect.getName());

				get(xMinPic, yMinPic, previewImg.width, previewImg.height)
					.save(path);
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
			}


			class GrowCircle {
				float prog, a=70;
				int orgnx, orgny, shade;
				float speed;

				GrowCircle(int shade, int orgnx, int orgny, float speed) {
					this.orgnx = orgnx;
					this.orgny = orgny;
					this.shade = shade;
					this.speed = speed;
				}

				/**
				 * Alpha starts at 70 and loses 0.1 per frame, so a circle lives 700 frames and
				 * reaches a radius of 560 at speed 0.8.
				 */
				void grow() {
					prog += speed;
					a = max(a - 0.1f, 0);
				}

				void display() {
					noStroke();
					ellipseMode(RADIUS);
					fill(shade, a);
					ellipse(orgnx, orgny, prog, prog);

				}
			}

			@Override
			public void clear() {
				if(circles != null)
					circles.clear();
				circles = null;
			}

		};
	}

	public void setDottedMask(String backGroundPath) {
		effect = new DottedMask() {

			PImage source, bg, masked;
			PGraphics pg_alpha;
			float tolerance = 100;
			boolean firstFrame = true; // use this flag to compute the required
			// quadtree resolution in the first frame

			int[] backgrounds = { THRESHOLD, GRAY, INVERT, POSTERIZE };
			// The first incrementFilter call wraps to index 0, so the first frame always uses
			// THRESHOLD, which needs no extra argument.
			int pointer = backgrounds.length - 1; // make the first call pick the first filter

			@Override
			public void setupEffectEnv() throws Exception {
				pg_alpha = createConvenientSizePGraphics(previewImg.width, previewImg.height);
			}

			@Override
			public void effectNarrative() throws Exception {
				final int filterBackground = incrementFilter();

				if (firstFrame) {

					// prepare masked source image
					source = previewImg.get(); // have a copy of the source image to
					// be masked
					source.filter(11, 2);
					// This first call consumes firstFrame and sets tolerance just below the whole
					// image's variation, so the root region always splits.
					quadtree(0, 0, previewImg.width, previewImg.height, true);
					if(killCrtEffect) return;

					// prepare alternative background
					masked = previewImg.get();
					// Built only after quadtree has finished drawing into pg_alpha.
					masked.mask(pg_alpha);

					bg = previewImg.get(); // initial background
					bg.filter(filterBackground);

				} else {
					// a new background at each mouse click
					bg.delete(); // free the previous background
					bg.getBitmap().recycle();
					bg = previewImg.get();
					// POSTERIZE needs a level count, so it is the one filter given a second
					// argument.
					if (filterBackground == POSTERIZE)
						bg.filter(POSTERIZE, 2);
					else
						bg.filter(filterBackground);
				}

				// Draw
				displayImage(bg);
				image(masked, width / 2, height / 2);
				// Each mouseReleased calls loop() for one more frame, which moves the cycle on:
				// THRESHOLD, GRAY, INVERT, POSTERIZE.
				noLoop();// stop drawing until the next mouse release
			}

			/**
			 * Choose the next filter in the filter's array
			 * 
			 * @return the next filter
			 */
			private int incrementFilter() {
				pointer = (pointer + 1) % backgrounds.length;
				return backgrounds[pointer];
			}

			@Override
			public void mouseReleased() {
				loop();// redraw with the next background
			}

			/**
			 * Build a quadtree Recursively divides the space into quadrants while the area of interest (bounded by x,y,w,h) has large Euclidean distance among the pixel's color values
			 * 
			 * @param x view to be processed
			 * @param y
			 * @param w
			 * @param h
			 * @param mask if true, draws ellipses with variation lower than the global tolerance. These regions will be hidden to compose the resulting image
			 */
			private void quadtree(int x, int y, int w, int h, boolean mask) {
				float[][] rgb = readPixels(x, y, w, h); // read pixel data of the
				// image, return null if killed
				if(rgb != null){
					float[] m = mean(rgb); // compute the mean for each of the r,g,b
					// channels, m can be null if killed
					if(m!=null)
					{
						float v = variation(rgb, m); // compute the variation of the selected view, -1 if killed
						if(v!=-1)
						{
							if(firstFrame){ // on the first frame the threshold is taken from the whole image
								firstFrame = false;//dont be in the first frame anymore
								tolerance = v-1;
							}
							// A 1-pixel region divides 0 by 0 in variation, giving NaN. NaN >
							// tolerance is false, so recursion stops there. Integer halving drops
							// the last column or row of odd sizes, for example w = 5 covers only 4
							// columns.
							if (v > tolerance) { // in case the image has large variations, then subdivide the
								int _w = w / 2, _h = h / 2;// image into 4 quadrants
								quadtree(x, y, _w, _h, mask);
								quadtree(x + _w, y, _w, _h, mask);
								quadtree(x, y + _h, _w, _h, mask);
								quadtree(x + _w, y + _h, _w, _h, mask);
							} else if (mask) { // if image has no large variations
								// and mask == true then
								// this quadrant withholds the lower
								// frequencies > BLUR
								pg_alpha.beginDraw();
								pg_alpha.noStroke();
								pg_alpha.fill(255);
								pg_alpha.ellipseMode(CORNER);
								pg_alpha.ellipse(x, y, w - 1, h - 1);
								pg_alpha.endDraw();
							} 
						}
					}
				}
			}

			/**
			 * Read pixel data of a specific view of source
			 * 
			 * @param x
			 *            view from x to x+w, y to y+h
			 * @param y
			 * @param w
			 * @param h
			 * @return a float matrix of 3xlen where each line corresponds to the
			 *         r,g,b channels respectively, null if killed
			 */
			private float[][] readPixels(int x, int y, int w, int h) {
				float[][] rgb = new float[3][w * h];
				// Fills column by column. The order does not matter because only the mean and
				// variation are taken. Killing is checked once per column.
				for (int i = x, k = 0; i < x + w; i++) {
					if (killCrtEffect) {
						rgb = null;
						break;
					}
					for (int j = y; j < y + h; j++) {
						rgb[0][k] = (source.pixels[i + j * source.width] >> 16)
								& 0xFF;
						rgb[1][k] = (source.pixels[i + j * source.width] >> 8)
								& 0xFF;
						rgb[2][k] = source.pixels[i + j * source.width] & 0xFF;
						k++;
					}
				}
				
				return rgb;
			}

			/**
			 * Compute the mean value for each channel in rgb
			 * 
			 * @param rgb
			 *            float matrix of 3xlen
			 * @return each value corresponds to the mean for the r,g,b channels, null if killed
			 */
			private float[] mean(float[][] rgb) {
				float[] m = new float[3];
				for (int h = 0; h < m.length; h++) {
					if (killCrtEffect) {
						m = null;
						break;
					}
					m[h] = 0;
					for (int i = 0; i < rgb[h].length; i++) {
						m[h] += rgb[h][i];
					}
					m[h] /= rgb[h].length;
				}
				
				return m;
			}

			/**
			 * Compute variations for each channel on rgb given its corresponding mean
			 * @param rgb
			 * @param m
			 * @return -1 if this is killed
			 */
			private float variation(float[][] rgb, float[] m) {
				float[] sd = new float[3];
				float ret;
				for (int h = 0; h < sd.length; h++) {
					if (killCrtEffect) {
						ret = -1;
						return ret;
					}
					for (int i = 0; i < rgb[h].length; i++) {
						sd[h] += sq(rgb[h][i] - m[h]);
					}
					// Sample standard deviation per channel, dividing by n − 1.
					sd[h] /= rgb[h].length - 1;
					sd[h] = sqrt(sd[h]);
				}
				
				// The three channel deviations combine as a Euclidean length; for example 10, 20
				// and 20 give 30.
				ret = dist(0, 0, 0, sd[0], sd[1], sd[2]);
				return ret;
			}


			/**
			 * Will save the image with the effect and also broadcast
			 * a new picture taken so that it will show up in the gallery app
			 */
			@Override
			public void saveAfterEffect() throws Exception {

				String path = genPathAndNameForImage(effect.getName());

				get(xMinPic, yMinPic, previewImg.width, previewImg.height)
				.save(path);
				
				CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
		
			}

			/**
			 * Recycle all the bitmaps
			 */
			@Override
			public void clear() {
				try {
					if (bg != null) {
						bg.delete();

						if (bg.getBitmap() != null)
							bg.getBitmap().recycle();
					}

					if (pg_alpha != null) {
						pg_alpha.delete();
						if (pg_alpha.getBitmap() != null)
							pg_alpha.getBitmap().recycle();

					}

					if (masked != null) {
						masked.delete();

						if (masked.getBitmap() != null)
							masked.getBitmap().recycle();
					}

					if (source != null) {
						source.delete();
						if (source.getBitmap() != null)
							source.getBitmap().recycle();

					}
				} catch (Exception e) {}

			}


	};

	
	}
}
