/*
 * Defines the Map3D distortion effect by name, icon file and a touch instruction.
 */
package com.dravolio.PhotoMask.Distort.DistortClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

public class Map3D extends BaseEffect{
	public static String effectIconFileName = "amap3d.png";
	public static String instruction = "Change the roation/ distortion with a touch";
	public Map3D(){
		super.setName("Map3D");
	}
}
