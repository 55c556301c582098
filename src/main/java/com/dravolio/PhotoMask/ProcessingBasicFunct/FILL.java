package com.dravolio.PhotoMask.ProcessingBasicFunct;

/**
 * One recorded fill(v1, v2, v3, alpha) call, in the colour mode it was made in.
 */
public class FILL extends BASE {

    public final float v1;
    public final float v2;
    public final float v3;
    public final float alpha;

    public FILL(float v1, float v2, float v3, float alpha) {
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
        this.alpha = alpha;
    }
}
