/*
 * Names the Glass distortion effect, with icon glass.png and no instruction.
 */
package com.dravolio.PhotoMask.Distort.DistortClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Glass extends BaseEffect{
	public static String effectIconFileName = "glass.png";
	public static String instruction = null;
	public Glass(){
		super.setName("Glass");
	}
}
