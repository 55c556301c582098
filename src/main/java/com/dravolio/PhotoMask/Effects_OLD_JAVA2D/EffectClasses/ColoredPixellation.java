/*
 * Holds the "ColoredPixels" effect's display name, icon file, tap instruction and a two-flag
 * transformation sequence.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class ColoredPixellation extends BaseEffect {
  public final static int[] transformation=new int[]{16,1024};
  /**
   * Unlike BackgroundGradient's static id, each instance has its own id.
   */
  public int id=0;
  public static String effectIconFileName="dcoloredpixels.png";
  public static String instruction="Tap to change the pixel mask.";
  
public ColoredPixellation() {
	super();
	
	super.setName("ColoredPixels");
	
}


}
