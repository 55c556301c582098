/*
 * Feeds start and end points to GesturesJava2D as swipes and checks which swipe method they reach,
 * through a sketch that logs each of its swipe methods when it runs. A long swipe that is mostly
 * vertical or horizontal reaches the method named for that direction. A tap, a diagonal, a short
 * move, an end with no start, and a direction whose method name the sketch lacks all reach none.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import processing.core.PApplet;
import processing.core.PVector;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GesturesJava2DTest {

    public static class Sketch extends PApplet {
        final List<String> calls = new ArrayList<String>();

        public void swipeUp() {
            calls.add("up");
        }

        public void swipeDown() {
            calls.add("down");
        }

        public void swipeLeft() {
            calls.add("left");
        }

        public void swipeRight() {
            calls.add("right");
        }
    }

    private final Sketch sketch = new Sketch();
    /**
     * JUnit builds a new test instance for each test, so each test starts with a fresh sketch,
     * call log and detector.
     */
    private final GesturesJava2D gestures = new GesturesJava2D(100, 50, sketch);

    private void swipe(float x1, float y1, float x2, float y2) {
        gestures.setStartPos(new PVector(x1, y1));
        gestures.setEndPos(new PVector(x2, y2));
    }

    @Test
    public void aLongStraightTouchCallsTheMethodOfItsDirection() {
        gestures.setSwipeUp("swipeUp");
        gestures.setSwipeDown("swipeDown");
        gestures.setSwipeLeft("swipeLeft");
        gestures.setSwipeRight("swipeRight");
        // Traced: 10 right and 150 up gives up; 40 left and 160 down gives down; 120 left and 30
        // down gives left; 250 right and 20 up gives right.
        swipe(200, 300, 210, 150);
        swipe(200, 100, 160, 260);
        swipe(300, 200, 180, 230);
        swipe(50, 200, 300, 180);
        assertEquals(Arrays.asList("up", "down", "left", "right"), sketch.calls);

        sketch.calls.clear();
        swipe(200, 200, 205, 203);      // a tap
        swipe(100, 100, 250, 250);      // diagonal
        swipe(100, 100, 100, 40);       // too short
        // This passes only if the previous end used up the start at (100, 100); otherwise it would
        // be a 300-pixel swipe right.
        gestures.setEndPos(new PVector(400, 100));   // no start
        assertEquals(Arrays.asList(), sketch.calls);
    }

    @Test
    public void aDirectionWithoutAMethodCallsNothing() {
        gestures.setSwipeLeft("noSuchMethod");
        swipe(300, 200, 100, 200);
        // Up has no method set in this test, so neither swipe may log anything or throw.
        swipe(200, 300, 200, 100);
        assertEquals(Arrays.asList(), sketch.calls);
    }
}
