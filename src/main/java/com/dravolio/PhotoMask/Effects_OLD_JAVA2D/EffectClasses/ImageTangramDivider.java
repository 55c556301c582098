/*
 * Breaks an image into a mosaic of triangles and quadrilaterals that get smaller where the picture
 * has edges. startComputeTangram resets the shape queue to one rectangle covering the image and
 * fills points with edge samples from EdgeDetector. Each divide call then makes one pass over a
 * polygon queue, cutting any polygon whose test circle holds enough edge points with a randomly
 * picked triangle or square Divider. Polygon.center gives the centre of that circle, so edge-rich
 * regions keep splitting while flat regions stay large. The points list is shared between the two
 * steps, so startComputeTangram must run before divide.
 */
package com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class ImageTangramDivider extends BaseEffect {
    //----- CONSTANTS
    public static String effectIconFileName = "btangram.png";
    public static String instruction = "Swipe horizontally to change the granularity.\n" +
            "Swipe vertically to change density.";

    /**
     * This is compared with a squared distance, so a polygon is no longer cut once its centre lies
     * within 4 pixels of its first vertex.
     */
    final float sizeLimit = 16;

    /**
     * A queue of polygons, each a vertex array in image pixel coordinates; the code here only adds
     * arrays of 3 or 4 vertices.
     */
    public LinkedList<PVector[]> shapes = new LinkedList<PVector[]>();

    //----- main params
    public int operator = 0;
    /**
     * A sample counts as an edge when the absolute kernel sum over its R+G+B totals is above this
     * value.
     */
    public int treshold = 200;
    /**
     * The step in pixels between sampled positions in both directions; it is passed to
     * extractPoints as res.
     */
    public int edgeGranularity = 6;
    /**
     * The edge-point count that divide must pass before it cuts a polygon.
     */
    public int granularity = 4;

    /**
     * Edge points found by EdgeDetector, appended in row-major scan order.
     */
    ArrayList<PVector> points = new ArrayList<PVector>();
    //---------------

    private PApplet app;
    private PImage img;

    public ImageTangramDivider(PApplet app, PImage img) {
        this.app = app;
        this.img = img;
        setName("Geometry");
    }

    /*-----  PUBLIC METHODS  -------------*/

    public void startComputeTangram(int operator, int treshold, int edgeGranularity, int granularity) {
        // reset runs first, so points from an earlier run are dropped and division starts again
        // from a single rectangle.
        reset();
        // The value -1 keeps the current field, so startComputeTangram(-1, 150, -1, -1) changes
        // only the threshold.
        if (operator != -1) this.operator = operator;
        if (treshold != -1) this.treshold = treshold;
        if (edgeGranularity != -1) this.edgeGranularity = edgeGranularity;
        if (granularity != -1) this.granularity = granularity;
        // The fields are passed rather than the arguments, so any -1 argument has already been
        // replaced by the stored value.
        EdgeDetector.extractPoints(points, img, this.operator, this.treshold, this.edgeGranularity);
    }

    /*-----  PRIVATE METHODS  ----------***/

    private void reset() {
        CONSTANTS.clearLinkedList(shapes);
        CONSTANTS.clearArrayList(points);
        // The seed is the image rectangle (0,0), (0,h), (w,h), (w,0); it has four vertices, so the
        // first cut always uses a square divider.
        shapes.add(new PVector[]{new PVector(0, 0), new PVector(0, img.height), new PVector(img.width, img.height), new PVector(img.width, 0)});
    }


    //-------  SOLID SUBDIVISION METHODS

    public boolean divide(LinkedList<PVector[]> pols) {
        // Polygons polled in this pass that were not cut; they are re-queued behind the new
        // pieces.
        LinkedList<PVector[]> kept = new LinkedList<PVector[]>();
        // The size is fixed before the loop, so only polygons present at the start of the pass are
        // visited; pieces offered during the pass wait for the next call.
        int S = pols.size();
        for (int i = 0; i < S; i++) {
            PVector[] p = pols.poll();
            PVector c = Polygon.center(p);
            // The test circle is centred on the polygon's centre and passes through its first
            // vertex; D is its squared radius.
            float D = sqDist(c, p[0]);
            // The first polygon at or below sizeLimit ends the pass with false, and the polygons
            // not yet polled stay ahead of it in the queue.
            if (!(D > this.sizeLimit)) {
                // The polled polygon and those kept so far in this pass go back on the queue.
                kept.add(p);
                pols.addAll(kept);
                return false;
            }
            boolean subdivided = false;
            int inside = 0;
            for (PVector point : points) {
                if (sqDist(point, c) < D) {
                    // Because of the post-increment, the test sees the count before this point, so
                    // the cut happens on the (granularity + 2)-th point inside; with granularity 4
                    // that is the sixth point.
                    if (inside++ > granularity) {
                        PVector[][] pieces;
                        // triangle or square sub-division, picked at random
                        if (p.length == 3)
                            pieces = this.triangle[(int) app.random(3)].divide(p);
                        else
                            pieces = this.square[(int) app.random(4)].divide(p);
                        // put on line
                        for (int j = 0; j < pieces.length; j++)
                            pols.offer(pieces[j]);
                        // The break stops the point scan once the polygon is cut, so it cannot be
                        // cut twice in one pass.
                        subdivided = true;
                        break;
                    }
                }
            }
            if (!subdivided)
                kept.add(p);
        }
        // Uncut polygons go in after the new pieces, so the queue order changes on every pass.
        for (PVector[] current : kept)
            pols.offer(current);
        // True means the whole pass ran without reaching a polygon at the size limit.
        return true;
    }

    /**
     * A strategy for cutting one polygon; each returned row is a new vertex array of 3 or 4
     * vertices.
     */
    abstract class Divider {
        abstract PVector[][] divide(PVector[] v);
    }

    /**
     * The triangle dividers, chosen by (int) app.random(3), which yields an index from 0 to 2.
     */
    Divider[] triangle = {
            new Divider() {
                // Cuts along the line from v[0] to the midpoint of v[1]v[2], which gives two
                // triangles built from copied corner vertices.
                @Override
                PVector[][] divide(PVector v[]) {
                    if (v.length != 3) throw new IllegalArgumentException("Oops! This is a triangle subdivision method!");
                    PVector x[][] = new PVector[2][3];
                    x[0] = new PVector[]{midPoint(v[1], v[2]), new PVector(v[0].x, v[0].y), new PVector(v[1].x, v[1].y)};
                    x[1] = new PVector[]{midPoint(v[1], v[2]), new PVector(v[2].x, v[2].y), new PVector(v[0].x, v[0].y)};
                    return x;
                }
            },
            new Divider() {
                // Makes four triangles: x[3] joins the three edge midpoints, and x[0] to x[2] are
                // corner triangles that reuse those same midpoint objects.
                @Override
                PVector[][] divide(PVector v[]) {
                    if (v.length != 3) throw new IllegalArgumentException("Oops! This is a triangle subdivision method!");
                    PVector x[][] = new PVector[4][3];
                    x[3] = new PVector[]{midPoint(v[1], v[2]), midPoint(v[0], v[2]), midPoint(v[0], v[1])};
                    x[2] = new PVector[]{x[3][1], x[3][0], v[2]};
                    x[1] = new PVector[]{x[3][2], v[1], x[3][0]};
                    x[0] = new PVector[]{v[0], x[3][2], x[3][1]};
                    return x;
                }
            },
            new Divider() {
                // Cuts a four-vertex piece v[0], mid01, mid12, mid02 plus triangles at v[1] and
                // v[2]; on a later pass the four-vertex piece goes to the square dividers.
                @Override
                PVector[][] divide(PVector v[]) {
                    if (v.length != 3) throw new IllegalArgumentException("Oops! This is a triangle subdivision method!");
                    PVector x[][] = new PVector[3][];
                    x[2] = new PVector[]{v[0], midPoint(v[0], v[1]), midPoint(v[1], v[2]), midPoint(v[0], v[2])};
                    x[1] = new PVector[]{x[2][1], v[1], x[2][2]};
                    x[0] = new PVector[]{x[2][3], x[2][2], v[2]};
                    return x;
                }
            }
    };

    /**
     * The square dividers, chosen by (int) app.random(4); each expects four vertices given in
     * order around the shape.
     */
    Divider[] square = {
            new Divider() {
                // Splits along diagonal v[0]v[2] or v[1]v[3], each with even odds, into two
                // triangles built from copied vertices.
                @Override
                PVector[][] divide(PVector v[]) {
                    if (v.length != 4) throw new IllegalArgumentException("Oops! This is a square subdivision method!");
                    PVector x[][] = new PVector[2][3];
                    int a, b, c, d;
                    if (app.random(1) < 0.5) {
                        a = 0;
                        b = 1;
                        c = 2;
                        d = 3;
                    } else {
                        a = 1;
                        b = 2;
                        c = 3;
                        d = 0;
                    }
                    x[0] = new PVector[]{new PVector(v[b].x, v[b].y), new PVector(v[c].x, v[c].y), new PVector(v[a].x, v[a].y)};
                    x[1] = new PVector[]{new PVector(v[d].x, v[d].y), new PVector(v[a].x, v[a].y), new PVector(v[c].x, v[c].y)};
                    return x;
                }
            },
            new Divider() {
                // Makes four quadrilaterals that meet at c, the midpoint of diagonal v[0]v[2]; a
                // is the next vertex and b the previous one, so for i = 0 the piece is v[0],
                // mid(v[0],v[1]), c, mid(v[0],v[3]).
                @Override
                PVector[][] divide(PVector v[]) {
                    if (v.length != 4) throw new IllegalArgumentException("Oops! This is a square subdivision method!");
                    PVector x[][] = new PVector[4][4];
                    PVector c = midPoint(v[0], v[2]);
                    for (int i = 0, a = 1, b = 3; i < 4; i++, a = (a + 1) % 4, b = (b + 1) % 4)
                        x[i] = new PVector[]{v[i], midPoint(v[i], v[a]), c, midPoint(v[i], v[b])};
                    return x;
                }
            },
            new Divider() {
                // Makes a fan of four triangles from c, one to each edge v[i]v[i+1], with v[3]
                // wrapping round to v[0].
                @Override
                PVector[][] divide(PVector v[]) {
                    if (v.length != 4) throw new IllegalArgumentException("Oops! This is a square subdivision method!");
                    PVector x[][] = new PVector[4][3];
                    PVector c = midPoint(v[0], v[2]);
                    for (int i = 0, a = 1; i < 4; i++, a = (a + 1) % 4)
                        x[i] = new PVector[]{c, v[i], v[a]};
                    return x;
                }
            },
            new Divider() {
                // x[4] is the inner shape made of the edge midpoints, where x[4][i] lies between
                // v[i] and v[i+1]; each corner triangle joins v[i] to x[4][i] and to x[4][b],
                // where b is the previous index.
                @Override
                PVector[][] divide(PVector v[]) {
                    if (v.length != 4) throw new IllegalArgumentException("Oops! This is a square subdivision method!");
                    PVector x[][] = new PVector[5][];
                    x[4] = new PVector[4];
                    for (int i = 0, a = 1; i < 4; i++, a = (a + 1) % 4)
                        x[4][i] = midPoint(v[i], v[a]);
                    for (int i = 0, b = 3; i < 4; i++, b = (b + 1) % 4)
                        x[i] = new PVector[]{v[i], x[4][i], x[4][b]};
                    return x;
                }
            }
    };

    /**
     * Returns a new vector, so the inputs are left unchanged.
     */
    PVector midPoint(PVector a, PVector b) {
        return new PVector(0.5f * (a.x + b.x), 0.5f * (a.y + b.y));
    }

    /**
     * The square root is skipped because the result is only compared with other squared distances
     * and with sizeLimit.
     */
    float sqDist(PVector a, PVector b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }


    @Override
    public void clear() {
        // Clears the same two lists as reset but does not add the seed rectangle back.
        CONSTANTS.clearLinkedList(shapes);
        CONSTANTS.clearArrayList(points);
    }

    // -------    H E L P   C L A S S E S

    static class LineIntersector {
        /**
         * Tests segment a against segment b and writes the crossing into p only when it returns
         * true. d is the cross product of the two directions, and a near-zero d counts as no hit;
         * ma and mb are the positions along each segment and must both lie in [0,1]. Example: a
         * (0,0)-(2,2) and b (0,2)-(2,0) give d = -8, na = nb = -4, ma = mb = 0.5 and p = (1,1).
         */
        static boolean intersect(float a_x1, float a_y1, float a_x2, float a_y2, float b_x1, float b_y1, float b_x2, float b_y2, PVector p) {
            float d = (b_y2 - b_y1) * (a_x2 - a_x1) - (b_x2 - b_x1) * (a_y2 - a_y1);
            if (Math.abs(d) < 0.0001f) return false;
            float na = (b_x2 - b_x1) * (a_y1 - b_y1) - (b_y2 - b_y1) * (a_x1 - b_x1);
            float nb = (a_x2 - a_x1) * (a_y1 - b_y1) - (a_y2 - a_y1) * (a_x1 - b_x1);
            float ma = na / d;//Ua
            float mb = nb / d;//Ub
            if (ma < 0 || ma > 1 || mb < 0 || mb > 1) return false;
            p.x = a_x1 + ma * (a_x2 - a_x1);
            p.y = a_y1 + ma * (a_y2 - a_y1);
            return true;
        }

        /**
         * Uses the same formula on the infinite lines through the two segments, with no range or
         * parallel test, so the point may lie beyond either segment.
         */
        static PVector simpleIntersect(float a_x1, float a_y1, float a_x2, float a_y2, float b_x1, float b_y1, float b_x2, float b_y2) {
            float na = (b_x2 - b_x1) * (a_y1 - b_y1) - (b_y2 - b_y1) * (a_x1 - b_x1);
            float d = (b_y2 - b_y1) * (a_x2 - a_x1) - (b_x2 - b_x1) * (a_y2 - a_y1);
            float ma = na / d;
            return new PVector(a_x1 + ma * (a_x2 - a_x1), a_y1 + ma * (a_y2 - a_y1));
        }
    }

    static class Polygon {

        /**
         * Vertex i lies at angle + i*2π/sides on a circle of the given radius around (cx, cy).
         */
        static PVector[] createPolygon(int sides, float cx, float cy, float radius, float angle) {
            // create the polygon
            float angleStep = (float) (2 * Math.PI) / sides;
            float currentAngle;
            PVector[] vertices = new PVector[sides];
            for (int i = 0; i < sides; i++) {
                currentAngle = angle + i * angleStep;
                vertices[i] = new PVector((float) (cx + Math.cos(currentAngle) * radius),
                        (float) (cy + Math.sin(currentAngle) * radius));
            }
            return vertices;
        }

        /**
         * For a triangle (odd count, m = 1) it crosses the median v[0]→mid(v[1],v[2]) with the
         * median v[1]→mid(v[2],v[0]), which gives the centroid. For a quadrilateral (m = 2) it
         * crosses the diagonals v[0]v[2] and v[1]v[3].
         */
        static PVector center(PVector v[]) {
            int l = v.length;
            int m = l / 2;
            if (l % 2 != 0)
                return LineIntersector.simpleIntersect(v[0].x, v[0].y, 0.5f * (v[m].x + v[m + 1].x), 0.5f * (v[m].y + v[m + 1].y), v[1].x, v[1].y, 0.5f * (v[m + 1].x + v[(m + 2) % l].x), 0.5f * (v[m + 1].y + v[(m + 2) % l].y));
            else
                return LineIntersector.simpleIntersect(v[0].x, v[0].y, v[m].x, v[m].y, v[1].x, v[1].y, v[(m + 1) % l].x, v[(m + 1) % l].y);
        }
    }

    public static class EdgeDetector {
        //----- Image operators
        public static final int SOBEL = 0;
        public static final int SCHARR = 1;
        /**
         * Diagonal gradient kernels indexed [operator][x+1][y+1]; the entries of each kernel sum
         * to zero, so a flat area gives 0 and yields no point.
         */
        static final int[][][] K = {
                // SOBEL
                {{2, 2, 0},
                        {2, 0, -2},
                        {0, -2, -2}
                },
                // SCHARR
                {{6, 10, 0},
                        {10, 0, -10},
                        {0, -10, -6}
                }
        };

        /**
         * Samples every res pixels from (1,1) up to, but not including, the last row and column,
         * so the 3x3 window stays inside the image. Each pixel's R+G+B total (0 to 765) is
         * weighted by the kernel. Matches are appended to vertices, and the list is not cleared
         * here.
         */
        static void extractPoints(List<PVector> vertices, PImage img, int operator, int treshold, int res) {
            int col = 0;
            int colSum = 0;
            int W = img.width - 1;
            int H = img.height - 1;
            for (int Y = 1; Y < H; Y += res) {
                for (int X = 1; X < W; X += res) {
                    // kernel 3x3 around (X, Y)
                    for (int y = -1; y <= 1; y++)
                        for (int x = -1; x <= 1; x++) {
                            col = img.get(X + x, Y + y);
                            // The shifts and masks take the red, green and blue bytes out of the
                            // packed int colour.
                            colSum += K[operator][x + 1][y + 1] * (((col >> 16) & 0xFF) + ((col >> 8) & 0xFF) + (col & 0xFF));
                        }
                    if (Math.abs(colSum) > treshold)
                        vertices.add(new PVector(X, Y));
                    // The sum is reset for each sample.
                    colSum = 0;
                }
            }
        }
    }
}
