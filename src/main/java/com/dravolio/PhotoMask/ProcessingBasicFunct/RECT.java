package com.dravolio.PhotoMask.ProcessingBasicFunct;

/**
 * One recorded stripe rectangle, by the index of its bar.
 */
public class RECT extends BASE {

    public final int index;

    public RECT(int index) {
        this.index = index;
    }
}
