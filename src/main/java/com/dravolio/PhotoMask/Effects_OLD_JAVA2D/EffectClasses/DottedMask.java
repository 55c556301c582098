/*
 * Holds the "PatternMask" effect's display name, icon file and its tap instruction about changing
 * the overlay.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class DottedMask extends BaseEffect{
  
  public static String effectIconFileName="dottedmask.png";
  public static String instruction="Tap the screen to change the overlay.";
  
public DottedMask(){
	super();
	super.setName("PatternMask");
	
}

}
