package com.dravolio.PhotoMask.Commons;

/**
 * Base of every effect and distortion. A sketch drives the current effect from its draw()
 * (setupEffectEnv, then effectNarrative each frame, and saveAfterEffect on save) and hands it the
 * touches and swipes; every hook does nothing unless the effect overrides it.
 */
public abstract class BaseEffect {

    /** Prefix of the saved file's name. */
    private String name = "Effect";

    public BaseEffect() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setupEffectEnv() throws Exception {
    }

    public void effectNarrative() throws Exception {
    }

    public void saveAfterEffect() throws Exception {
    }

    /** Frees what the effect holds before another one takes its place. */
    public void clear() {
    }

    public void mousePressed() {
    }

    public void mouseReleased() {
    }

    public void mouseMoved() {
    }

    public void mouseDragged() {
    }

    public void swipeUp() {
    }

    public void swipeDown() {
    }

    public void swipeLeft() {
    }

    public void swipeRight() {
    }
}
