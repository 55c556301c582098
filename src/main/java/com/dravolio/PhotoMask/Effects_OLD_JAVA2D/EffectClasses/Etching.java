package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Etching extends BaseEffect {
  public static String effectIconFileName="zetching.png";
  public static String instruction="Swipe up and down to change intensity.\nSwipe left and right to change colour.";
  
  //bright dependent
  public int threshold=8;
  /**
   * Intended range for threshold. Nothing in this class clamps threshold to it.
   */
  public static int thresholdMin=2;
  public static int thresholdMax=20;
  public Colour[] colors={
  new Colour(208, 32, 144),//violet red 
  new Colour(154, 255, 154), //pale green 
  new Colour(30, 144, 255),//dodger blue
  new Colour(84, 255, 159), //sea Green
  new Colour(0, 201, 87),//emerald green 
  new Colour(61, 145, 64), //forest green 
  new Colour(202, 255, 112), //chartreuse 
  new Colour(179, 238, 58), //olive drap 
  new Colour(255, 140, 105), //salmon 
  new Colour(0, 205, 102), // spring green 
  new Colour(255, 114, 86), //coral 
  new Colour(205, 140, 149), //pink 
  new Colour(139, 71, 137), //orchid 
  new Colour(216, 191, 216), //thistle 
  new Colour(125, 38, 205), //purple 
  new Colour(132, 112, 255), //slate blue 
  new Colour(230, 230, 250), //lavender 
  new Colour(72, 118, 255), //royal blue 
  new Colour(99, 184, 255), //steel blue 
  new Colour(135, 206, 250), //light sky blue 
  new Colour(0, 191, 255), //deep sky blue 
  new Colour(0, 245, 255),//cyan 
  new Colour(0, 206, 209), //dark turquoise
  new Colour(0, 205, 205), //turquoise 3
  new Colour(3, 168, 158), //turquoise 4 
  new Colour(64, 224, 208), //turquoise 
  new Colour(0, 199, 140), //aquamarine 3 
  new Colour(102, 205, 170), //aquamarine 4 
  new Colour(240, 128, 128), //light coral 
  };

public int idColour=0;

/**
 * threshold starts at 8, inside the 2 to 20 range.
 */
public Etching() {
	super();
	
	this.threshold=8;
	super.setName("Etching");
	
}

/**
 * Wraps forward: with 29 colours, index 28 goes back to 0.
 */
public void incrementColId() {
	if(idColour==colors.length-1)idColour=0;
	else idColour++;
}

/**
 * Wraps backward: index 0 goes to 28.
 */
public void decrementColId() {
	if(idColour==0)idColour=colors.length-1;
	else idColour--;
}

/**
 * idColour must stay within colors, so change it only through increment and decrement.
 */
public int getCrtRed() {
	return colors[idColour].getR();
}

public int getCrtGreen() {
	return colors[idColour].getG();
}

public int getCrtBlue() {
	return colors[idColour].getB();
}

/**
 * RGB triple, with components given in 0 to 255.
 */
public class Colour{
  
  int r=0;
  int g=0;
  int b=0;
  
  Colour(int red, int green, int blue){
    this.r=red;
    this.g=green;
    this.b=blue;
  }
  
  public int getR(){
    return this.r;
  }
  public int getG(){
    return this.g;
  }
  public int getB(){
    return this.b;
  }
  
}


}
