package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * Fills a cols x rows grid with randomly sized rectangles cropped from random spots of the
 * picture, each inset by margin pixels.
 */
public class ImageTiles extends BaseEffect {
    //----- CONSTANTS
    public static String effectIconFileName = "rimageTiles.png";
    private PApplet app;

    //---- I N T E R F A C E
    public boolean[][] grid; //the grid - whichever has been filled or not
    public static int cols = 6; //how many columns
    public static int rows = 6; //how many rows
    /**
     * These are static and set by every constructor, so all instances share the last W and H.
     * Integer division drops the remainder: W 1000 gives 166.
     */
    public static int colwidth; //how wide are the columns
    public static int rowheight; //how tall are the rows

    public static int margin = 5;

    //total cycles how many to do
    public static int cycles;
    public static int maxCycles;

    public static String instruction = "Touch the surface to change the tile composition.";

    public ImageTiles(PApplet app, int W, int H) {
        // Indexed [column][row].
        grid = new boolean[cols][rows];
        this.app = app;
        colwidth = W / cols;
        rowheight = H / rows;
        setName("PhotoTile");
    }

    /*-----  PUBLIC METHODS  ---------*/

    public void drawTiles(PGraphics buff, PImage picture) {
        int x, y, c, r, cmin, rmin, cmax, rmax, reccols, recrows;
        buff.beginDraw();
        buff.background(0);
        for (y = 0; y < rows; y++) {
            for (x = 0; x < cols; x++) {
                //for current PGrraphics col, row; 'search subsequent PGraphics columns' to see how many are not occupied
                if (!grid[x][y]) {
                    boolean broke = false;
                    cmin = x;
                    rmin = y;
                    for (c = x; c < cols; c++) {
                        if (grid[c][y]) {
                            broke = true;
                            break;
                        } //broke early
                    }
                    // c stops at the first occupied column or at cols.
                    if (!broke) c = cols; //got to the end
                    cmax = c;
                    for (r = rmin; r < rows; r++) {
                        if (grid[x][r]) {
                            broke = true;
                            break;
                        } //broke early
                    }
                    if (!broke) r = rows;
                    rmax = r;
                    reccols = (int) app.random(1, cmax - cmin + 1); //how many rectangle columns are free
                    recrows = (int) app.random(1, rmax - rmin + 1);
                    buff.fill(255);
                    // The crop is the tile span minus a margin on each side. For example,
                    // 2 columns of 166 with margin 5 give 322.
                    int partWidth = colwidth * reccols - margin * 2;
                    int partHeight = rowheight * recrows - margin * 2;
                    int partX = (int) app.random(0, picture.width - partWidth);
                    int partY = (int) app.random(0, picture.height - partHeight);
                    PImage part = picture.get(partX, partY, partWidth, partHeight);
                    buff.image(part, colwidth * cmin + margin, rowheight * rmin + margin);
                    // Marks the covered cells so later scan positions skip them.
                    for (c = cmin; c < (cmin + reccols); c++) {
                        for (r = rmin; r < (rmin + recrows); r++)
                            grid[c][r] = true; //fill up the grid bits
                    }
                }
            }
        }
        buff.endDraw();
    }

    /**
     * Discards all filled cells, so the next drawTiles starts from an empty grid.
     */
    public void restart(PGraphics buff) {
        grid = new boolean[cols][rows];
    }
}
