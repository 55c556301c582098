/*
 * Holds the "Pointillism" effect's display name, icon file and its touch instruction about
 * changing point direction.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Fibonacci extends BaseEffect{
 
  public static String effectIconFileName="rfibonacci.png";
  public static String instruction="Touch the surface to change point direction.";

public Fibonacci(){
	super();
	super.setName("Pointillism");
}

}
