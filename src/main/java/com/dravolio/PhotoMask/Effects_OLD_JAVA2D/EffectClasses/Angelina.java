/*
 * Holds the "Psychedelic" effect's display name, icon file, touch instruction and a small
 * per-instance tempo value.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Angelina extends BaseEffect{
 
  public float tempo=0.000053f;
  public static String effectIconFileName="rangelina.png";
  public static String instruction="Touch the screen in different locations to change the pattern.";
  
public Angelina(){
	super();
	super.setName("Psychedelic");
	
}

}
