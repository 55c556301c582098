/*
 * Holds the "Rainbow" effect's state: the window width split into 32 bars, the last bar touched
 * and a list of BASE steps to apply. After clear() that list is null.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.ProcessingBasicFunct.BASE;

import java.util.LinkedList;

public class ColourStripes extends BaseEffect {
  
  public final int green_val=100;
  
  public static String effectIconFileName="dcolourStripes.png";
  public static String instruction="Swipe horizontally to create colour stripes.";
  /**
   * Starts at -1, outside the bar indices 0 to 31.
   */
  public int lastBar=-1;
  public int nofBars=32;
  public int barWidth=0;
  public float alphaOpacity=28;
  
  public LinkedList<BASE> sequenceToApply;

public ColourStripes(int windowWidth) {
	super();
	sequenceToApply=new LinkedList<BASE>();
	this.lastBar=-1;
	
	this.nofBars=32;
	// Integer division: a 1080-pixel width gives 33-pixel bars, leaving 24 pixels uncovered, and
	// any width below 32 gives 0.
	barWidth=windowWidth/nofBars;
	super.setName("Rainbow");
	
}

@Override
public void clear(){
  // The list is emptied before its reference is dropped.
  CONSTANTS.clearLinkedList(sequenceToApply);
  sequenceToApply=null;
}

}
