/*
 * Holds the settings of a text-painting effect: a tile size and a font size, each held within
 * limits by small increment and decrement steps, plus the effect's icon file and its gesture
 * instruction.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

import processing.core.PApplet;
import processing.core.PFont;

public class TextPainting extends BaseEffect {
    final static public String text = "words...";

    static public String effectIconFileName = "ctextPainting.png";
    static public String instruction = "Swipe vertically to change density.\nSwipe horizontally to change text size.";

    public PFont font;
    public int maxFontSize = 24;
    public int minFontSize = 6;

    public int tileSize;
    public int fontSize;

    public int minTileSize;
    public int maxTileSize;

    public TextPainting(int canvasWidth, int canvasHeight) {
        // The tile size is 7 per mille of the canvas width in landscape and 12 per mille in
        // portrait, and the font size is taken from it before the tile is incremented. Example: a
        // landscape width of 1000 gives tile 7 and font 70/8 + 1 = 9; the tile then becomes 8,
        // with a range of 8 to 48.
        if (canvasWidth >= canvasHeight) {
            tileSize = (int) PApplet.map(7, 0, 1000, 0, canvasWidth);
        } else {
            tileSize = (int) PApplet.map(12, 0, 1000, 0, canvasWidth);
        }
        fontSize = tileSize * 10 / 8 + 1;

        tileSize++;

            minTileSize = tileSize ;
            maxTileSize = tileSize + 40;

        setName("Words");
    }

    public void incrTileSize() {
        tileSize = tileSize + 2;
        if (tileSize > maxTileSize) {
            tileSize = maxTileSize;
        }
    }

    public void decrTileSize() {
        tileSize = tileSize - 2;
        if (tileSize < minTileSize) {
            tileSize = minTileSize;
        }
    }

    public void incrFontSize() {
        fontSize = fontSize + 1;
        if (fontSize > maxFontSize) {
            fontSize = maxFontSize;
        }
    }

    public void decrFontSize() {
        fontSize = fontSize - 1;
        if (fontSize < minFontSize) {
            fontSize = minFontSize;
        }
    }

}
