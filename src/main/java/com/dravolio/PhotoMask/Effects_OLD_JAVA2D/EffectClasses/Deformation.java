/*
 * Holds the "Meltdown" effect's display name, icon file and its instruction to touch to change
 * colour.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Deformation extends BaseEffect {
  public static String effectIconFileName="pdeformation.png";
  public static String instruction="Touch the screen to change colour.";
  
public Deformation() {
	super();
	
	super.setName("Meltdown");
	
}

}
