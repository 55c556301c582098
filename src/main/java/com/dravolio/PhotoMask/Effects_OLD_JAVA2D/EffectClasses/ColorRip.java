/*
 * Holds the "ColorRip" effect's display name, icon file and a fixed sequence of thirteen
 * power-of-two transformation flags.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class ColorRip extends BaseEffect {
  //seq of all transformations
  public final static int[] transformation=new int[]{16,32,64,8,2,128,256,512,1024,2048,4096,4,8192};
  
  public static String effectIconFileName="bcolorrip.png";
  /**
   * Null: this effect has no instruction text.
   */
  public static String instruction=null;

 
 public ColorRip(){
	 super();
	super.setName("ColorRip");
	
} 

}
