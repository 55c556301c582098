/*
 * Turns an image into a mosaic of flat-coloured triangles drawn into an offscreen buffer. The
 * constructor fixes the buffer, the image and the allowed triangle sizes. initSetup then empties
 * the three lists, and createDots lays a staggered grid of points spaced triangleSize apart.
 * createTriangles joins neighbouring points into TrianglePixel objects coloured from the image.
 * drawTriangles must follow initSetup, because it walks tt and applies the zoom that initSetup
 * derives, and each stage returns early when killCrtEffect is true.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;

import java.util.ArrayList;

import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class TriangularPixels  extends BaseEffect{
    static public String effectIconFileName = "ptrianglePixels.png";
    static public String instruction = "Swipe the surface up to increase the triangles.\n" +
            "Swipe the surface down to decrease the triangles.";

    /**
     * dots holds grid positions in pixels, and ids holds the (column, row) of the point at the
     * same index; tt holds the triangles built from them.
     */
    public ArrayList<PVector> dots;
    public ArrayList<PVector> ids;
    public ArrayList<TrianglePixel> tt;
    public PGraphics offscreen = null;
    /**
     * After createDots, W is the x of the last column slot and H the y of the last row visited,
     * which are the right and bottom edges of the grid.
     */
    public int H, W;
    public PImage image = null;
    /**
     * A value of 0 draws filled triangles without an outline; any other value draws outlines only.
     */
    public int displayMode = 0;

    public float zoom = 1.0f;

    public int triangleSize;

    private int width, height;
    public int triangleSizeMin;
    public int triangleSizeMax;
    private int step;

    public TriangularPixels(PGraphics buffer, PImage img) {
        triangleSize = triangleSizeMin;

        width = buffer.width;
        height = buffer.height;

        image = img;
        image.loadPixels();

        offscreen = buffer;
        offscreen.smooth();
        offscreen.strokeJoin(2);
        offscreen.colorMode(PConstants.RGB, 255);
        offscreen.loadPixels();

        // Set the minimum/maximum triangle size according to the ratio of the canvas
        double ratio = 1.0 * width / height;
        // Example: a 1080x1920 buffer gives a ratio of 0.5625, so the minimum is 3, the maximum 33
        // and the start 7; a 1920x1080 buffer gives 10, 40 and 14.
        triangleSizeMin = (int) (6 * ratio);
        triangleSizeMin = Math.max(triangleSizeMin, 2);
        triangleSizeMax = triangleSizeMin + 30;

        step = 2;

        triangleSize = triangleSizeMin + 4;

        setName("Triangles");
    }

    /**
     * A new size takes effect only at the next initSetup, which rebuilds the grid from
     * triangleSize.
     */
    public void incrementTriangleSize(){
        triangleSize += step;
        if (triangleSize > triangleSizeMax) {
            triangleSize = triangleSizeMax;
        }
    }

    public void decreaseTriangleSize(){
        triangleSize -= step;
        if (triangleSize < triangleSizeMin) {
            triangleSize = triangleSizeMin;
        }
    }

    /**
     * Draws the whole mesh as a single shape after scaling the buffer by zoom; each TrianglePixel
     * adds its three corners with its own fill or stroke.
     */
    public void drawTriangles(boolean killCrtEffect) throws Exception {
        offscreen.scale(zoom);

        offscreen.strokeWeight(1.5f);
        offscreen.beginShape(9);
        for (int i=0; i<tt.size(); i++){
            if (killCrtEffect) return;
            tt.get(i).drawVertex(displayMode);
        }

        offscreen.endShape();
    }

    public void initSetup(boolean killCrtEffect) throws Exception {

        // The lists are reused when present and created when clear() has set them to null.
        if (dots != null) dots.clear();
        else dots = new ArrayList<PVector>();

        if (ids != null) ids.clear();
        else ids = new ArrayList<PVector>();

        if (tt != null) tt.clear();
        else tt = new ArrayList<TrianglePixel>();

        if (!killCrtEffect) {
            createDots(triangleSize, width, height, killCrtEffect);

            if (!killCrtEffect) {
                createTriangles(image.pixels, width, height, killCrtEffect);

                // whiteX and whiteY are the strips at the right and bottom that the grid does not
                // reach, and the zoom stretches the grid along the axis with the wider strip.
                // Example: width 100 with W 98 gives 2, and height 200 with H 196 gives 4, so zoom
                // is 200/196, about 1.02.
                int whiteX = width - W;
                int whiteY = height - H;
                if (whiteX > whiteY) {
                    zoom = (float)width / (float)W;
                } else {
                    zoom = (float)height / (float)H;
                }
            }
        }
    }

    /**
     * For each dot, found by its column j and row i, builds up to two triangles plus edge fillers,
     * then colours every triangle from c, a row-major pixel array w wide. A missing neighbour
     * (last row, end of a row, column -1) makes findIndex return -1, which skips the rest for that
     * dot.
     */
    void createTriangles(int c[], int w, int h, boolean killCrtEffect){

        for (int k=0; k<dots.size(); k++) {
            if (killCrtEffect) return;

            int i = (int) ids.get(k).y;
            int j = (int) ids.get(k).x;

            // Even rows are unshifted, so (j, i+1) lies below-right and the first triangle points
            // down; the second points up, between the below-left and below-right dots. Example
            // with spacing 7: dot (7,0) gives (7,0),(10,7),(14,0) and then (7,0),(3,7),(10,7).
            if (i % 2 == 0){//downFacing
                PVector p1 = new PVector(dots.get(k).x, dots.get(k).y);

                int index = findIndex(ids, k, j, i + 1);

                if (index == -1) continue;

                PVector p2 = new PVector(dots.get(index).x, dots.get(index).y);

                index = findIndex(ids, k, j + 1, i);

                if (index == -1) continue;

                PVector p3 = new PVector(dots.get(index).x, dots.get(index).y);

                // On column 0 a filler reaches to x = 0, so the half-shifted row below leaves no
                // gap at the left edge.
                if (j == 0){
                    tt.add(new TrianglePixel(p1, new PVector(0, p2.y), p2));//leftSide
                }
                tt.add(new TrianglePixel(p1, p2, p3));
                // When the right neighbour sits at W, the last column slot, a filler closes the
                // right edge down to x = W.
                if( p3.x == W) {
                    tt.add(new TrianglePixel(p3, p2, new PVector(W, p2.y)));
                }
                PVector p11 = new PVector(dots.get(k).x, dots.get(k).y);

                index = findIndex(ids, k, j - 1, i + 1);

                if (index == -1) continue;

                PVector p21 = new PVector(dots.get(index).x, dots.get(index).y);

                index = findIndex(ids, k, j, i + 1);

                if (index == -1) continue;

                PVector p31 = new PVector(dots.get(index).x, dots.get(index).y);
                tt.add(new TrianglePixel(p11, p21, p31));

            }
            else{//upFacing
                // Odd rows are shifted right by half the spacing, so (j, i+1) and (j+1, i+1) lie
                // below-left and below-right and the first triangle points up; the second points
                // down, using the previous dot in this row. Example with spacing 7: dot (10,7)
                // gives (10,7),(7,14),(14,14) and then (10,7),(3,7),(7,14).
                PVector p1 = new PVector(dots.get(k).x, dots.get(k).y);

                int index = findIndex(ids, k, j, i + 1);

                if (index == -1) continue;

                PVector p2 = new PVector(dots.get(index).x, dots.get(index).y);

                index = findIndex(ids, k, j + 1, i + 1);

                if (index == -1) continue;

                PVector p3 = new PVector(dots.get(index).x, dots.get(index).y);

                if (j == 0){
                    tt.add(new TrianglePixel(p1, new PVector(0, p1.y), new PVector(0, p2.y)));//leftSide
                }
                tt.add(new TrianglePixel(p1, p2, p3));
                if( p3.x == W) {
                    tt.add(new TrianglePixel(p1, p3, new PVector(W, p1.y)));
                }
                PVector p11 = new PVector(dots.get(k).x, dots.get(k).y);

                // The left neighbour in the same row is stored just before k, so the search starts
                // at k-1; for j = 0 no id has x -1, so the result is -1.
                index = findIndex(ids, k - 1, j - 1, i );

                if (index == -1) continue;

                PVector p21 = new PVector(dots.get(index).x, dots.get(index).y);

                index = findIndex(ids, k, j , i + 1);

                if (index == -1) continue;

                PVector p31 = new PVector(dots.get(index).x, dots.get(index).y);
                tt.add(new TrianglePixel(p11, p21, p31));
            }
        }

        // Each triangle takes the image colour at the centre of its bounding box, truncated to
        // whole pixels: a centre of (10.5, 3.5) reads c[3*w + 10].
        for (int count=0; count<tt.size(); count++){
            PVector p1 = tt.get(count).getCendoid();

            tt.get(count).setColor(c[(int)p1.y * w + (int)p1.x]);
        }
    }

    /**
     * Searches linearly from startIndex for the first id equal to (lookupX, lookupY), and returns
     * -1 when nothing matches. Because ids are stored row by row, starting at the current dot
     * skips earlier rows.
     */
    int findIndex(ArrayList<PVector> ids, int startIndex, float lookupX, float lookupY){
        int p = -1;
        for (int i= startIndex; i < ids.size(); i++) {
            PVector id = ids.get(i);

            if (id.y == lookupY ) {
                if  (id.x == lookupX) {
                    return i;
                }
            }
        }
        return p;
    }

    /**
     * Fills dots and ids row by row, with rows padd apart. Odd rows shift right by padd/2 and drop
     * any point at or past w, while idX still advances so that columns keep their numbers. Example
     * with w 100 and padd 7: W ends at 98, and the odd-row point at 98 + 3 = 101 is dropped.
     */
    private void createDots(int padd, int w, int h, boolean killCrtEffect){
        int idY=0, idX;

        for (int i=0; i<h; i+=padd){
            idX = 0;
            for (int j=0; j<w; j+=padd){

                if (killCrtEffect) return;

                int x = ((i/padd)%2 == 0) ? j:j+padd/2;
                if (x < w) {
                    dots.add(new PVector(x, i));
                    ids.add(new PVector(idX, idY));
                }
                W = j;
                idX ++;
            }

            H = i;
            idY ++;
        }
    }

    /**
     * Each list is cleared and set to null in its own try, so a missing list does not stop the
     * others; the last block also releases the offscreen buffer and its bitmap.
     */
    public void clear() {
        try{
            for (PVector v: dots) {}
            dots.clear();
            dots=null;
        } catch (Exception e) {}

        try{
            for (TrianglePixel v: tt) {}
            tt.clear();
            tt=null;
        } catch (Exception e) {}

        try{
            for (PVector v: ids) {}
            ids.clear();
            ids=null;

            offscreen.delete();
            offscreen.getBitmap().recycle();
        } catch (Exception e) {}
    }

    /**
     * One cell of the mosaic: t[0..2] are its corners and t[3] the centre of its bounding box, c
     * is the colour drawn and sampledColor the colour sampled from the image. It reads offscreen
     * from the enclosing effect, so it exists only inside a TriangularPixels instance.
     */
    public class TrianglePixel{
        PVector[] t;
        /**
         * Until setColor is called, c is offscreen's one-argument colour of a value from
         * CONSTANTS.randInt(0, 120).
         */
        int c = offscreen.color(CONSTANTS.randInt(0, 120));
        int sampledColor = c;

        public  TrianglePixel(PVector p1, PVector p2, PVector p3){
            initVectors(p1, p2, p3);
        }

        /**
         * Copies the coordinates into four new vectors, so a triangle never shares PVector objects
         * with dots. It sets t[3] halfway between the leftmost and rightmost x and halfway between
         * the topmost and bottommost y.
         */
        public void initVectors(PVector p1, PVector p2, PVector p3){
            t = new PVector[4];

            for (int i=0; i<t.length; i++){
                t[i] = new PVector(0, 0);
            }

            t[0].x = p1.x;
            t[0].y = p1.y;
            t[0].z = 0;

            t[1].x = p2.x;
            t[1].y = p2.y;
            t[1].z = 0;

            t[2].x = p3.x;
            t[2].y = p3.y;
            t[2].z = 0;

            t[3].x = t[getLeft()].x + Math.abs(t[getRight()].x - t[getLeft()].x) * 0.5f;
            t[3].y = t[getTop()].y + Math.abs(t[getBottom()].y - t[getTop()].y)* 0.5f ;
            t[3].z = 0;
        }

        //------------------------------------------------

        private int getLeft() {
            // Returns the index among t[0..2] of the smallest x, with ties going to the lower
            // index; getRight, getTop and getBottom do the same for the largest x, the smallest y
            // and the largest y.
            if (t[0].x <= t[1].x && t[0].x <= t[2].x) {
                return 0;
            } else if (t[1].x <= t[0].x && t[1].x <= t[2].x) {
                return 1;
            } else if (t[2].x <= t[0].x && t[2].x <= t[1].x) {
                return 2;
            }
            return 0;
        }

        private int getRight() {
            if (t[0].x >= t[1].x && t[0].x >= t[2].x) {
                return 0;
            } else if (t[1].x >= t[0].x && t[1].x >= t[2].x) {
                return 1;
            } else if (t[2].x >= t[0].x && t[2].x >= t[1].x) {
                return 2;
            }
            return 0;
        }

        //------------------------------------------------

        private int getTop() {
            if (t[0].y <= t[1].y && t[0].y <= t[2].y) {
                return 0;
            } else if (t[1].y <= t[0].y && t[1].y <= t[2].y) {
                return 1;
            } else if (t[2].y <= t[0].y && t[2].y <= t[1].y) {
                return 2;
            }
            return 0;
        }

        private int getBottom() {
            if (t[0].y >= t[1].y && t[0].y >= t[2].y) {
                return 0;
            } else if (t[1].y >= t[0].y && t[1].y >= t[2].y) {
                return 1;
            } else if (t[2].y >= t[0].y && t[2].y >= t[1].y) {
                return 2;
            }
            return 0;
        }

        //------------------------------------------------

        public void setColor(int c){
            // sampledColor keeps the sampled colour so setColor() and lerpTheColor can return to it.
            this.c = sampledColor = c;
        }

        /**
         * Restores the colour last sampled by setColor(int), undoing lerpTheColor.
         */
        public void setColor(){
            c = sampledColor;
        }

        /**
         * Keeps the hue and saturation of c with the brightness of sampledColor, then switches the colour
         * mode back to RGB.
         */
        public void lerpTheColor(int c){
            offscreen.colorMode(PConstants.HSB);
            this.c = offscreen.color(offscreen.hue(c), offscreen.saturation(c), offscreen.brightness(sampledColor));
            offscreen.colorMode(PConstants.RGB);
        }

        /**
         * Returns the stored centre vector itself, so changes to it alter this triangle.
         */
        public PVector getCendoid(){
            return t[3];
        }

        /**
         * Returns true when any of the four points, the centre included, lies outside the box;
         * doLimit clamps every point into the same box.
         */
        public boolean checkLimit(float minX, float maxX, float minY, float maxY){
            for (int i = 0; i<t.length; i++){
                if ( (t[i].x < minX) || (t[i].x > maxX) || (t[i].y < minY) || (t[i].y > maxY) ) return true;
            }
            return false;
        }

        public void doLimit(float minX, float maxX, float minY, float maxY){
            for (int i = 0; i<t.length; i++){
                if ( t[i].x < minX ){
                    t[i].x = minX ;
                }

                if ( t[i].x > maxX ){
                    t[i].x = maxX ;
                }

                if ( t[i].y < minY ){
                    t[i].y = minY ;
                }

                if ( t[i].y > maxY ){
                    t[i].y = maxY ;
                }
            }
        }

        /**
         * Sets the fill or stroke from c and emits only t[0..2], since the bound t.length - 1
         * leaves out the centre; the vertices go into the shape opened by drawTriangles.
         */
        public void drawVertex(int MODE){
            if (MODE == 0){
                offscreen.noStroke();
                offscreen.fill(c);
            }
            else{
                offscreen.stroke(c);
                offscreen.noFill();
            }

            for (int i=0; i<t.length - 1; i++)
                offscreen.vertex(t[i].x, t[i].y);
        }

    }
}
