package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.StarDust;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.Synapses;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.WaveGradient;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import oldprocessing.core.PApplet;
import oldprocessing.core.PImage;
import oldprocessing.core.PVector;

/**
 * Applet hosting one photo effect at a time; each set method swaps `effect` for a new anonymous
 * effect that draws over the image area whose top-left corner is (xMinPic, yMinPic).
 */
public class Mask2DPApplet
        extends PApplet {

    int Y_AXIS = 1;
    /** set to stop the current effect's work */
    private boolean killCrtEffect = false;
    /** the image to be used for the effect */
    private PImage previewImg;

    /** the effect currently being applied to the `previewImg` */
    private BaseEffect effect;

    private int xMinPic, yMinPic, xMaxPic;

    private float r;

    public void setSynapses (final String eff) {
        // Particles live in image coordinates and are shifted by xMinPic/yMinPic only when drawn.
        effect = new Synapses() {
            ParticleManager particles;

            private Random generator = new Random();
            boolean initBack = true;

            public int WIDTH = 0;
            public int HEIGHT = 0;

            public int MAX_AGE = 100;
            public int STEPS = 1500;
            public int DIST = 40;
            public int SQD = DIST * DIST;
            public final float SMOOTHNESS = 0.005f;

            int x = 0, y = 0;

            @Override
            public void setupEffectEnv() throws Exception {
                smooth();
                noFill();
                strokeWeight(1);
                colorMode(RGB, 255);

                WIDTH = previewImg.width;
                HEIGHT = previewImg.height;

                // Link distance scales with the image, e.g. 800x600 gives DIST 30 and SQD 900.
                DIST = Math.min(WIDTH, HEIGHT)/20;
                SQD = DIST * DIST;
            }

            @Override
            public void effectNarrative () throws Exception {
                // First frame only: paint the gradient and build the noise tables, which cost one
                // entry per image pixel.
                if(initBack) {
                    background(0);
                    int c1 = color(255);
                    int c2 = color(140);

                    setGradient(xMinPic, yMinPic, previewImg.width, previewImg.height, c1, c2, Y_AXIS);
                    particles = new ParticleManager(previewImg);

                    initBack = false;
                }

                // Mouse position is converted from window to image coordinates.
                if (mousePressed) particles.add(mouseX - xMinPic, mouseY - yMinPic);
                else {
                    x = generator.nextInt(previewImg.width);
                    y = generator.nextInt(previewImg.height);
                    particles.add(x, y);
                    if (x-1 >= 0 && y-1 >= 0) particles.add(x - 1, y - 1);
                    if (x+1 <= xMaxPic && y-1 >= 0) particles.add(x + 1, y - 1);
                    if (x+1 <= xMaxPic && y+1 <= yMinPic) particles.add(x + 1, y + 1);
                    if (x-1 >= 0 && y+1 <= yMinPic) particles.add(x - 1, y + 1);
                }

                particles.update();
                particles.draw();
            }

            @Override
            public void saveAfterEffect () throws Exception {
                String path = genPathAndNameForImage(effect.getName());

                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void clear () {
                // The manager exists only after the first frame.
                if (particles != null) particles.clear();
            }

            class ParticleManager {
                ArrayList<Particle> particles = new ArrayList<Particle>();
                /**
                 * Runs when the manager is built in the first frame, so it uses the DIST that
                 * setupEffectEnv computed.
                 */
                HashGrid hg = new HashGrid(DIST, width, height);

                PImage buffer;
                int[][] INDICES;
                PVector[] DIRECTIONS;

                public void clear () {
                    try {
                        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
                            Particle element = it.next();
                            element.clear();
                            it.remove();
                        }
                        particles.clear();
                    } catch (Exception e) {}

                    try {
                        hg.delete();
                    } catch (Exception e) {}

                    try {
                        for (int i = 0; i < DIRECTIONS.length; i++) DIRECTIONS[i].clear();
                    } catch (Exception e) {}

                    INDICES = null;
                }

                ParticleManager(PImage img) {
                    buffer = img;
                    INDICES = new int[WIDTH][HEIGHT];
                    for (int y = 0; y < HEIGHT; y++) {
                        for (int x = 0; x < WIDTH; x++) {
                            // Noise scaled by STEPS picks a DIRECTIONS index; the small SMOOTHNESS
                            // makes neighbouring pixels pick nearby indices, giving smooth flow.
                            INDICES[x][y] = (int) (noise(x * SMOOTHNESS, y * SMOOTHNESS) * STEPS);
                        }
                    }

                    DIRECTIONS = new PVector[STEPS];
                    for (int i = 0; i < STEPS; i++) {
                        // Unit-circle point at i*0.5 radians, scaled to length 0.1, so successive
                        // indices turn by half a radian.
                        DIRECTIONS[i] = new PVector(cos(i * 0.5f) * 0.1f,  sin(i * 0.5f) * 0.1f);
                    }
                }

                void add(int x, int y) {
                    particles.add(new Particle(x, y));
                }

                void update() {
                    for (int i = 0; i < particles.size(); i++) {
                        Particle p = particles.get(i);
                        p.update();
                        if (p.isDead()) particles.remove(i);
                    }
                    // The grid is rebuilt from scratch every frame because particles move.
                    hg.update((Iterable)particles);
                }

                void draw() {
                    for (Particle p : particles) {
                        for (Locable other : hg.nearElements(p)) {
                            int d = p.sqDistTo(other);
                            if (d <= SQD) {
                                PVector o = other.getLocation();
                                // Alpha fades linearly with squared distance, e.g. SQD 1600 and d
                                // 400 give 18, and d 0 gives 25.
                                int a = (int) map(d, 0, SQD, 25, 0);

                                beginShape(4);
                                // The mask keeps the pixel's RGB and ANDs its alpha with a, so an
                                // opaque source pixel gets alpha a.
                                stroke(buffer.pixels[(int)p.pos.x + (int)p.pos.y*WIDTH] & (a << 24 | 0x00FFFFFF));
                                vertex(xMinPic + p.pos.x, yMinPic + p.pos.y);
                                stroke(buffer.pixels[(int)o.x + (int)o.y*WIDTH] & (a << 24 | 0x00FFFFFF));
                                vertex(xMinPic + o.x, yMinPic + o.y);
                                endShape();
                            }
                        }
                    }
                }

                class Particle implements Locable {
                    PVector pos, vel;
                    int age;

                    public void clear () {
                        if (pos != null) pos.clear();
                        if (vel != null) vel.clear();
                    }

                    public Particle(int x, int y){
                        pos = new PVector(x, y);
                        vel = new PVector();
                        age = MAX_AGE;
                    }
                    @Override
                    public PVector getLocation() {
                        return pos;
                    }
                    boolean isDead(){
                        // Starting from MAX_AGE, a particle dies after 100 updates or on touching
                        // the image border.
                        return (age == 0 ||
                                pos.x <= 0 || pos.x >= WIDTH ||
                                pos.y <= 0 || pos.y >= HEIGHT);
                    }
                    void update(){
                        age--;
                        // The isDead check keeps floor(pos) inside INDICES before the lookup.
                        if (!isDead()) vel.add(DIRECTIONS[INDICES[floor(pos.x)][floor(pos.y)]]);
                        pos.add(vel);
                    }
                    int sqDistTo (Locable other) {
                        PVector o = other.getLocation();
                        return (int)((pos.x - o.x)*(pos.x - o.x) + (pos.y - o.y)*(pos.y - o.y));
                    }
                }
            }

            class HashGrid {
                int bW, bH, rowB, colB;
                ArrayList<Locable>[] buckets;

                HashGrid(float distanceToCheck, int w, int h) {
                    // Smallest divisor of w from DIST-1 upward, so the cells tile the width
                    // exactly, e.g. w 800 with DIST 30 gives 32. DIST must be at least 2, because
                    // a start of 0 would divide by zero.
                    for (int i = (int)distanceToCheck - 1; i < w; i++) if (w % i == 0) { bW = i; break; }
                    for (int i = (int)distanceToCheck - 1; i < h; i++) if (h % i == 0) { bH = i; break; }

                    rowB = w/bW;
                    colB = h/bH;
                    buckets = new ArrayList[rowB * colB];

                    clear();
                }

                void delete () {
                    try {
                        for (int i = 0; i < buckets.length; i++) {
                            buckets[i].clear ();
                        }
                    } catch (Exception e) {}
                }

                void clear() {
                    for (int i = 0; i < buckets.length; i++) buckets[i] = new ArrayList<Synapses.Locable>();
                }

                int getCol (PVector location) { return (int)(location.x/bW); }
                int getRow (PVector location) { return (int)(location.y/bH); }
                /**
                 * Row-major index; rowB is w/bW, the number of cells across.
                 */
                int getInd (PVector location) { return getCol(location) + getRow(location) * rowB; }

                void update (Locable element) {
                    if (element == null) return;
                    buckets[getInd(element.getLocation())].add(element);
                }

                void update (Iterable<Locable> locations) {
                    clear();
                    for (Locable element : locations) update(element);
                }

                // Return the elements in the passed object's bucket (grid box) and in the buckets around it.
                ArrayList<Locable> nearElements(Locable element){
                    ArrayList<Locable> nearest = new ArrayList<Locable> ();
                    PVector l = element.getLocation();
                    int c = getCol(l), r = getRow(l);
                    // Clamp the 3x3 neighbourhood to the grid, so border cells return fewer
                    // buckets.
                    int iC = c-1 > 0 ? c-1 : 0;
                    int iR = r-1 > 0 ? r-1 : 0;
                    int eC = c+1 < rowB ? c+1 : rowB-1;
                    int eR = r+1 < colB ? r+1 : colB-1;

                    // c holds the offset of row r's first bucket.
                    for (r=iR, c=r*rowB; r<=eR; c+=rowB, r++) {
                        for (int rc = iC; rc <= eC; rc++) nearest.addAll(buckets[c+rc]);
                    }
                    return nearest;
                }

                void displayGrid (int col){
                    stroke(col);
                    for (int r = 0, y = 0; r <= colB; r++, y += bH) line(0, y, width, y);
                    for (int c = 0, x = 0; c <= rowB; c++, x += bW) line(x, 0, x, height);
                }
            }
        };
    }

    public void setWaveGradient (final String name)
    {
        effect = new WaveGradient(){

            private int transfIdx = 0;
            private PImage backgrnd;
            private boolean init = true;
            {
                 // Runs at construction, so previewImg must already be set when setWaveGradient is
                 // called.
                 backgrnd = createImage (previewImg.width, previewImg.height, RGB);
            }

            @Override
            public void setupEffectEnv() throws Exception {
                colorMode(RGB, 255f);
                noStroke ();
                frameCount = 0;
            }

            private void generateBackground () {
                float amplitude = 30;
                float angle = 0;
                float frequency = 0;

                float fillGap = 2.5f;
                int c;
                float py;

                int W = previewImg.width;
                int H = previewImg.height;

                // Rows run 75 pixels past each edge so that rows displaced by up to the amplitude
                // still cover the top and bottom.
                for(int i = -75; i < H + 75; i++) {
                    angle = 0;
                    // Frequency grows row by row, so lower rows ripple faster.
                    frequency += 0.002;
                    for(float j = 0; j < W + 75; j += 1) {
                        py = i + sin(radians(angle)) * amplitude;
                        angle += frequency;
                        // Red grows with displacement and green is its complement, e.g. full
                        // displacement of 30 gives red 255 and green 0. Blue ramps with x.
                        c = color(abs(py - i) * 255 / amplitude,
                                255 - abs(py - i) * 255 / amplitude,
                                (float)(j * (255.0D / (W + 50))));

                        // With fillGap 2.5 this runs for filler 0, 1 and 2, thickening each wave
                        // line.
                        for (int filler = 0; filler < fillGap; filler++) {
                            // Checked inside the innermost loop so a long generation stops
                            // promptly.
                            if (killCrtEffect) return;

                            backgrnd.set((int) (j - filler), (int) py - filler, c);
                            backgrnd.set((int) (j), (int) py, c);
                            backgrnd.set((int) (filler + j), (int) py + filler, c);
                        }
                    }
                }
            }

            @Override
            public void effectNarrative () throws Exception {
                if (init) {
                    generateBackground();
                    init = false;
                }

                try {
                    displayImage (backgrnd);
                    blend (previewImg, 0, 0, previewImg.width, previewImg.height, xMinPic, yMinPic, previewImg.width, previewImg.height,
                            transformation[transfIdx]);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Draws once and stops. A mouse press picks the next blend mode and redraws.
                noLoop ();
            }

            @Override
            public void mousePressed() {
                // Cycles through the blend modes and wraps to the first.
                transfIdx = (transfIdx + 1) % transformation.length;
                loop();
            }

            @Override
            public void saveAfterEffect () throws Exception {
                String path = genPathAndNameForImage(effect.getName());

                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void clear () {
                super.clear();
                try {
                    backgrnd.delete();
                } catch (Exception e) {}
            }
        };
    }

    public void setStarDust (final String name) {
        effect = new StarDust() {
            private float[] aTable;
            private float[] dTable;
            private float[] sineTable;

            private int transfIdx = 0;
            private int fc = 0;

            // Captured at construction, so the lookup tables match the image present at that
            // moment.
            private int W = previewImg.width;
            private int H = previewImg.height;

            @Override
            public void setupEffectEnv() throws Exception {
                super.setupEffectEnv ();

                // With a range of 2, channel values 1 + sin*sin in [0, 2] span the full colour
                // range, and 1 gives mid grey.
                colorMode(RGB, 2);

                sineTable = new float[360]; // sine of each whole degree
                for(int i = 0; i < 360; i++) {
                    sineTable[i] = sin(radians(i));
                }

                dTable = new float[W * H];
                aTable = new float[W * H];

                float cx = W / 2;
                float cy = H / 2;
                int n = 0;
                for (int y = 0; y < H; y++) {
                    for (int x = 0; x < W; x++) {
                        // The centre pixel is special-cased because log(0) is undefined. The
                        // centre is whole-numbered, so every other pixel is at distance 1 or more,
                        // which keeps the log at 0 or above.
                        if (x == cx && y == cy) {
                            dTable[n] = 0;
                            aTable[n] = 0;
                        } else {
                            dTable[n] = log(dist(x, y, cx, cy));
                            // Adding PI shifts the angle into [0, 2PI], so the degree indices
                            // below are never negative.
                            aTable[n] = atan2(y - cy, x - cx) + PI;
                        }

                        n++;
                    }
                }

                background(0);
            }

            @Override
            public void effectNarrative()
                    throws Exception {
                loadPixels();
                // The phase advances 0.5 radians per second.
                float n = millis() * 0.0005f;
                for (int y = 0; y < H; y++) {
                    for (int x = 0; x < W; x++) {
                        int offset = x + W*y;
                        float d = dTable[offset];
                        float a = aTable[offset];
                        float r = 1 + sineTable[(int)degrees(8*d + a) % 360] * sineTable[(int)(degrees(a) * 3) % 360];
                        // n grows without bound, so abs keeps the index non-negative, and 359
                        // minus the remainder stays within 0..359.
                        float g = 1 + sineTable[(359-(int)degrees(abs(8*d + a - HALF_PI - n)) % 360)] * sineTable[(int)(degrees(a) * 5) % 360];
                        float b = 1 + sineTable[(int)degrees(8*d + a + HALF_PI + n) % 360] * sineTable[(int)(degrees(a) * 7) % 360];

                        // Writes straight into the window pixels at the image offset, between
                        // loadPixels and updatePixels.
                        pixels[ xMinPic + x + (yMinPic + y)*width ] = color (r,g,b);
                    }
                }
                fc ++;

                updatePixels ();
                // Runs after updatePixels so the photo is blended over the finished pattern.
                blend (previewImg, 0, 0, W, H, xMinPic, yMinPic, W, H, transformation[transfIdx]);
            }

            @Override
            public void saveAfterEffect () throws Exception {
                String path = genPathAndNameForImage(effect.getName());

                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void mousePressed() {
                super.mousePressed();
                transfIdx = (transfIdx + 1) % transformation.length;
            }

            @Override
            public void clear () {
                super.clear ();
                sineTable = null;
                dTable = null;
                aTable = null;
            }
        };

    }  /* end setStarDust */

}
