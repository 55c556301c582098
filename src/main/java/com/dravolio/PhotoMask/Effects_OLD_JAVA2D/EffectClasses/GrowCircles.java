/*
 * Holds the "Bubbles" effect's display name, icon file and the instruction to touch the screen to
 * start circles.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class GrowCircles extends BaseEffect{
 
  public static String effectIconFileName="rgrowcircles.png";
  public static String instruction="Touch the screen in different locations to start a circle.";
  
public GrowCircles(){
	super();
	super.setName("Bubbles");
	
}

}
