/*
 * Defines the mirror distortion effect, registered under the name MirrorDistort, with its icon
 * file and touch instruction.
 */
package com.dravolio.PhotoMask.Distort.DistortClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class MirrorDistortion extends BaseEffect{
	public static String effectIconFileName = "bmirrordistortion.png";
	public static String instruction = "Bring mirror distortions with a touch";
	public MirrorDistortion(){
		super.setName("MirrorDistort");
	}
}
