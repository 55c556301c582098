package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import java.lang.reflect.Method;

import processing.core.PApplet;
import processing.core.PVector;

/**
 * Tells swipes from the down and up positions of a touch, and calls the applet's method
 * registered for each direction by name (a public method without arguments).
 */
public class GesturesJava2D {

    private final int minLength;   //travel along the swipe, at least
    private final int maxDrift;    //travel across it, at most
    private final PApplet applet;
    private PVector startPos = null;
    private String swipeUp, swipeDown, swipeLeft, swipeRight;

    /**
     * A swipe moves at least minLength pixels along one axis and at most maxDrift along the
     * other.
     */
    public GesturesJava2D(int minLength, int maxDrift, PApplet applet) {
        this.minLength = minLength;
        this.maxDrift = maxDrift;
        this.applet = applet;
    }

    public void setSwipeUp(String method) {
        swipeUp = method;
    }

    public void setSwipeDown(String method) {
        swipeDown = method;
    }

    public void setSwipeLeft(String method) {
        swipeLeft = method;
    }

    public void setSwipeRight(String method) {
        swipeRight = method;
    }

    public void setStartPos(PVector pos) {
        startPos = pos;
    }

    /** Ends the touch: a swipe calls its method; anything else, a tap included, is ignored. */
    public void setEndPos(PVector pos) {
        if (startPos == null)
            return;
        float dx = pos.x - startPos.x;
        float dy = pos.y - startPos.y;
        startPos = null;
        if (Math.abs(dx) >= minLength && Math.abs(dy) <= maxDrift)
            call(dx > 0 ? swipeRight : swipeLeft);
        else if (Math.abs(dy) >= minLength && Math.abs(dx) <= maxDrift)
            call(dy > 0 ? swipeDown : swipeUp);   //y grows downwards
    }

    private void call(String method) {
        if (method == null)
            return;
        try {
            Method m = applet.getClass().getMethod(method);
            m.invoke(applet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
