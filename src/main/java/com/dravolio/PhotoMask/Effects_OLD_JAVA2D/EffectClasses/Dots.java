/*
 * Holds the "Dots" effect's display name, icon file and the touch instruction shown for it.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Dots extends BaseEffect{
 
  public static String effectIconFileName="ldots.png";
  public static String instruction="Touch the screen in different locations to change dots composition.";
  
public Dots(){
	super();
	super.setName("Dots");
	
	
}

}
