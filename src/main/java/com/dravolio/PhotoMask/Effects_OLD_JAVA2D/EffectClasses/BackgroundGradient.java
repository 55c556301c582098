/*
 * Holds the "Gradient" effect's display name, icon file, tap instruction and a fixed sequence of
 * transformation flags.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class BackgroundGradient extends BaseEffect{
  public static final int[] transformation=new int[]{32,64,8};
  /**
   * Static, so all instances share one id value.
   */
  public static int id=0;
  public static String effectIconFileName="cgradient.png";
  public static String instruction="Tap to change the background";
  
public BackgroundGradient() {
	super();
	super.setName("Gradient");
	
}



}
