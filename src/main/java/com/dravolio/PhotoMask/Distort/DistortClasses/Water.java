/*
 * Defines the Water distortion effect by its name, icon file and touch instruction text.
 */
package com.dravolio.PhotoMask.Distort.DistortClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Water extends BaseEffect{
	public static String effectIconFileName = "cwater.png";
	public static String instruction = "Bring water distortions with a touch";
	public Water(){
		super.setName("Water");
	}
}
