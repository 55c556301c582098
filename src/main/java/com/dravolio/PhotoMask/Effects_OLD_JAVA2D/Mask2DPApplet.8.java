package com.dravolio.PhotoMask.Effects_OLD_JAVA2D;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.OldPhoto;
import com.dravolio.PhotoMask.Effects_OLD_JAVA2D.EffectClasses.TriTonePattern;

import java.io.File;
import java.util.ArrayList;

import oldprocessing.core.PApplet;
import oldprocessing.core.PFont;
import oldprocessing.core.PGraphics;
import oldprocessing.core.PImage;
import oldprocessing.core.PVector;

public class Mask2DPApplet extends PApplet {



    private BaseEffect effect;



    private PImage previewImg;

    private float r, theta;//for rotation
    /**
     * Picture bounds on the canvas. Both effects save from and draw inside them.
     */
    private int xMaxPic, xMinPic, yMaxPic, yMinPic;


    private PGraphics loadingScreen = null;//for loading screen before applying filters


    /**
     * Polled inside the effect loops so clearing can cut a running frame short.
     */
    private boolean killCrtEffect = false;
    private int num = 4;     // number of circles
    int circles = 20;    // number of rings in each circle
    private int steps = 120;
    int factorLoading = 1;


    public void setOldPhoto(final String name) {

        effect = new OldPhoto() {

            private RandomWalk[] walk;
            // previewImg must already be set when setOldPhoto runs, because the background is
            // sized from it when this object is built.
            private PImage background = createImage(previewImg.width, previewImg.height, ARGB);


            @Override
            public void setupEffectEnv() throws Exception {
                colorMode(RGB, 255.0f);


                walk = new RandomWalk[2];
                // The first walker follows colour contrast up to 30% coverage at alpha 200. The
                // second wanders randomly up to 50% at alpha 100.
                walk[0] = new RandomWalk(background, (int) random(previewImg.width), (int) random(previewImg.height), false, 200, 0.3f);
                walk[1] = new RandomWalk(background, (int) random(previewImg.width), (int) random(previewImg.height), true, 100, 0.5f);

            }

            @Override
            public void effectNarrative() throws Exception {
                background(0);
                int i;
                // killCrtEffect is checked before every single move, so a stop request ends the
                // frame mid-batch.
                for (i = 0; i < 80; i++) {
                    for (int j = 0; j < walk.length; j++) {
                        if(killCrtEffect)return;
                        walk[j].move();
                    }
                }

                for (i = 0; i < walk.length && !killCrtEffect; i++) {
                    walk[i].display();
                }


            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void clear() {
                if (walk != null) {
                    for (int i = 0; i < walk.length; i++) {
                        walk[i].clear();

                    }
                }
                try{
                    background.delete();
                    background = null;
                }catch (Exception ex){}
            }


            class RandomWalk {

                int HEIGHT;
                int WIDTH;

                PImage displayImg;
                int emptyPix;
                PImage walkImg;
                PImage bg;
                int x, y;
                boolean randomWalk;
                int a;
                float completness;


                RandomWalk(PImage bg, int x, int y, boolean randomWalk, int a, float completness) {
                    this.bg = bg;
                    this.x = x;
                    this.y = y;
                    this.randomWalk = randomWalk;
                    this.a = a;
                    this.completness = completness;

                    init();
                }

                void init() {
                    walkImg = createImage(previewImg.width, previewImg.height, ARGB);
                    displayImg = createImage(previewImg.width, previewImg.height, ARGB);
                    walkImg.loadPixels();
                    displayImg.loadPixels();


                    for (int i = 0; i < displayImg.pixels.length; i++) {
                        walkImg.pixels[i] = color(255, 0);
                    }
                    walkImg.updatePixels();
                    arrayCopy(walkImg.pixels, displayImg.pixels);
                    displayImg.updatePixels();

                    // Counts pixels still transparent. It starts at length - 1, so filled percent
                    // begins slightly above zero.
                    emptyPix = displayImg.pixels.length - 1;

                    WIDTH = previewImg.width;
                    HEIGHT = previewImg.height;

                }

                void display() {
                    tint(255, a);
                    image(displayImg, width / 2, height / 2);
                }

                void updateDisplayImage() {
                    int c = walkImg.pixels[y * walkImg.width + x];
                    // A random walker standing on a painted pixel keeps stepping through
                    // randomMove and updateDisplayImage recursion until it reaches an unpainted
                    // pixel. If that chain overflows the stack, it takes one plain step without
                    // painting.
                    if (randomWalk && c != color(255, 0)) {
                        try {
                            randomMove();
                        } catch (StackOverflowError e) {
                            createNewPos(randomDir());
                        }

                    } else {
                        // walkImg, displayImg, bg and previewImg must all share previewImg's size.
                        // Indices computed with one image's width are used on the others.
                        walkImg.pixels[y * displayImg.width + x] = previewImg.pixels[y * previewImg.width + x];
                        // Multiplies the copied photo pixel by the same pixel of the shared
                        // background.
                        int blendC = blendColor(walkImg.pixels[y * displayImg.width + x], bg.pixels[y * displayImg.width + x], MULTIPLY);
                        displayImg.pixels[y * displayImg.width + x] = blendC;
                        walkImg.updatePixels();
                        displayImg.updatePixels();

                        // Only a pixel that was transparent lowers the count. Repainting a visited
                        // pixel does not, so completeness tracks distinct pixels.
                        if (c == color(255, 0)) {
                            emptyPix--;
                        }
                    }


                }

                boolean checkValid(int x_, int X, int y_, int Y) {
                    return !(x_ >= WIDTH || x_ < 0 || y_ >= HEIGHT || y_ < 0 || (y_ == Y && x_ == X));
                }

                PVector[] createPosArray(int X, int Y, int size) {
                    ArrayList alPV = new ArrayList();
                    int x_ = X - size;
                    int y_ = Y - size;
                    // Exactly 9 cells are scanned in row-major order from the top-left, so only
                    // size 1 covers the full 3x3 block.
                    for (int i = 0; i < 9; i++) {
                        if (checkValid(x_, X, y_, Y)) {
                            // checkValid has already bounded x_ and y_, so the clamp never changes
                            // a valid index.
                            int c = walkImg.pixels[constrain(walkImg.width * y_ + x_, 0, walkImg.pixels.length - 1)];
                            if (c == color(255, 0)) alPV.add(new PVector(x_, y_));
                        }
                        x_++;
                        if (x_ > X + size) {
                            x_ = X - size;
                            y_++;
                        }
                    }
                    return PVectorArrayListToArray(alPV);
                }

                float getCompletness() {
                    // Percent allowed minus percent filled. Example: completness 0.3, 1000 pixels,
                    // emptyPix 800 gives 30 - (100 - 80) = 10, so the walker still moves. It stops
                    // once more than 30% is filled.
                    float compln = this.completness * 100 - (100 - (float) emptyPix / displayImg.pixels.length * 100);
                    return compln;
                }

                PImage getBackground() {
                    return bg;
                }

                boolean getIsFinished() {
                    double compln = this.completness * 100.0 - (100.0 - (float) emptyPix / displayImg.pixels.length * 100.0);
                    return !(compln >= 0);
                }

                PVector[] PVectorArrayListToArray(ArrayList alPV) {
                    PVector[] aPV = new PVector[alPV.size()];
                    for (int i = 0; i < aPV.length; i++) {
                        aPV[i] = (PVector) alPV.get(i);
                    }
                    return aPV;
                }

                void move() {
                    double compln = this.completness * 100.0 - (100.0 - (float) emptyPix / displayImg.pixels.length * 100.0);

                    if (compln >= 0) {
                        if (randomWalk) randomMove();
                        else interestingMove();
                    }
                }

                void interestingMove() {
                    PVector[] neighbors = createPosArray(x, y, 1);
                    int pos = 0, dif = 0;
                    for (int i = 0; i < neighbors.length; i++) {
                        // The coin flip decides whether an equal score replaces the earlier best,
                        // so ties do not always favour the first neighbour.
                        int dir = (int) random(2);
                        PVector[] feld = createPosArray((int) neighbors[i].x, (int) neighbors[i].y, 1);
                        // With an empty feld, difference divides 0 by 0 as float. The NaN casts to
                        // int 0, so a neighbour with no free cells around it scores 0.
                        int val = difference((int) neighbors[i].x, (int) neighbors[i].y, feld);
                        if (dir == 0) {
                            if (val >= dif) {
                                pos = i;
                                dif = val;
                            }
                        } else {
                            if (val > dif) {
                                pos = i;
                                dif = val;
                            }
                        }
                    }
                    if (neighbors.length != 0) {
                        // A low contrast neighbourhood (average below 5) gets one extra random
                        // step after painting, so the walker moves on through flat regions.
                        if (dif < 5) {
                            createNewPos(getDirByPos((int) neighbors[pos].x, (int) neighbors[pos].y));
                            updateDisplayImage();
                            randomMove();
                        } else {
                            createNewPos(getDirByPos((int) neighbors[pos].x, (int) neighbors[pos].y));
                            updateDisplayImage();
                        }
                    } else {
                        randomMove();
                    }
                }

                /**
                 * The codes match the cases in createNewPos. The centre cell is excluded by
                 * checkValid, so the fallback 0 is not reached from interestingMove.
                 */
                int getDirByPos(int X, int Y) {
                    int dir = 0;
                    if (X < x && Y < y) dir = 0;
                    else if (X == x && Y < y) dir = 1;
                    else if (X > x && Y < y) dir = 2;
                    else if (X < x && Y == y) dir = 3;
                    else if (X > x && Y == y) dir = 4;
                    else if (X < x && Y > y) dir = 5;
                    else if (X == x && Y > y) dir = 6;
                    else if (X > x && Y > y) dir = 7;
                    return dir;
                }

                int difference(int X, int Y, PVector[] feld) {
                    int dif = 0;
                    int r = (int) red(previewImg.pixels[previewImg.width * Y + X]);
                    int g = (int) green(previewImg.pixels[previewImg.width * Y + X]);
                    int b = (int) blue(previewImg.pixels[previewImg.width * Y + X]);
                    for (int i = 0; i < feld.length; i++) {
                        int x_ = (int) feld[i].x;
                        int y_ = (int) feld[i].y;
                        int r_ = (int) red(previewImg.pixels[previewImg.width * y_ + x_]);
                        int g_ = (int) green(previewImg.pixels[previewImg.width * y_ + x_]);
                        int b_ = (int) blue(previewImg.pixels[previewImg.width * y_ + x_]);
                        dif += abs(r - r_) + abs(g - g_) + abs(b - b_);
                    }
                    // Average summed absolute RGB difference per free neighbour, from 0 to 765.
                    return (int) ((float) dif / feld.length);
                }

                void randomMove() {
                    createNewPos(randomDir());
                    updateDisplayImage();
                }

                void createNewPos(int dir) {
                    switch (dir) {
                        case 0:
                            x--;
                            y--;
                            break; //top left
                        case 1:
                            y--;
                            break; //top
                        case 2:
                            x++;
                            y--;
                            break; //top right
                        case 3:
                            x--;
                            break; //left
                        case 4:
                            x++;
                            break; //right
                        case 5:
                            x--;
                            y++;
                            break; //bottom left
                        case 6:
                            y++;
                            break; //bottom
                        case 7:
                            x++;
                            y++;
                            break; //bottom right
                        default:
                            break;
                    }
                    // Steps that would leave the image are clamped, so the walker stays on its
                    // edge.
                    x = constrain(x, 0, previewImg.width - 1);
                    y = constrain(y, 0, previewImg.height - 1);
                }

                int randomDir() {
                    int dir = (int) random(8);
                    return dir;
                }

                public void clear() {
                    // Resets the tint so later drawing is not faded by this walker's alpha.
                    tint(255);
                    try{
                        displayImg.delete();
                        walkImg.delete();


                        displayImg = null;
                        walkImg=null;
                    }catch (Exception ex){}
                }
            }
        };
    }


    public void setTriTonePattern(final String name) {


        effect = new TriTonePattern() {

            int a;
            int b;
            int sTile = 41;

            int c0;
            int c1;
            int c2;

            int [][] me;
            int [][] mr;
            long prevTime = 0;
            boolean noLoop = false;

            @Override
            public void setupEffectEnv() throws Exception {
                noStroke();
                // Hue is in degrees, so changeColor can rotate it by 120 and 240.
                colorMode(HSB, 360, 100, 100);
                changeColor();
                initializeMatrix();
                changeMatrix();
                background(0);
            }

            @Override
            public void mousePressed() {
                // A press toggles between paused and running drawing.
                noLoop = !noLoop;
                if(noLoop) noLoop();
                else loop();
            }

            @Override
            public void effectNarrative() throws Exception {
                // Repaints at most every 1.5 s. Colours change each time, but the tile pattern is
                // only built in setupEffectEnv.
                if (millis() - prevTime > 1500) {
                    prevTime = millis();
                    changeColor();

                    int i,j;
                    for(i = 1; i < a-1; i++){
                        for(j = 1; j < b-1; j++){
                            switch (mr[i][j]) {
                                case 0:  fill(c0);
                                    break;
                                case 1:  fill(c1);
                                    break;
                                case 2:  fill(c2);
                                    break;
                                default: fill(255);
                                    break;
                            }
                            // Squares are drawn only where their corner falls inside the picture.
                            // The upper bound is exclusive here and inclusive for the circles
                            // below.
                            if((i-1)*sTile < xMaxPic && (i-1)*sTile >= xMinPic && (j-1)*sTile < yMaxPic && (j-1)*sTile >= yMinPic){
                                rect((i-1)*sTile, (j-1)*sTile, sTile, sTile);
                            }
                        }
                    }
                    for(i = 1; i < a; i++){
                        for(j = 1; j < b; j++){
                            switch (me[i][j]) {
                                case 0:  fill(c0);
                                    break;
                                case 1:  fill(c1);
                                    break;
                                case 2:  fill(c2);
                                    break;
                                default: fill(255);
                                    break;
                            }
                            if((i-1)*sTile <= xMaxPic && (i-1)*sTile >= xMinPic && (j-1)*sTile <= yMaxPic && (j-1)*sTile >= yMinPic){
                                ellipse((i-1)*sTile, (j-1)*sTile, sTile, sTile);
                            }
                        }
                    }

                    blend(previewImg, 0, 0, previewImg.width, previewImg.height, xMinPic, yMinPic, previewImg.width, previewImg.height, transformation[id]);

                    //maschieren
                    fill(0);
                    // Blacks out everything around the picture rectangle, hiding tiles that
                    // overhang it.
                    rect(0,0,width, yMinPic);
                    rect(0,yMaxPic,width, height-yMaxPic);
                    rect(0,yMinPic,xMinPic, yMaxPic);
                    rect(xMaxPic,yMinPic,width-xMaxPic, yMaxPic);


                }

            }

            void initializeMatrix(){
                // The grid covers the canvas plus a border. Example: width 820 gives 820/41 + 2 =
                // 22 columns.
                a = width/sTile+2;
                b = height/sTile+2;

                me = new int[a][b];
                // Border row and column hold 4, outside 0..2, so the first real cells are
                // unconstrained by their left or top neighbour.
                for(int i = 0; i < a; i++) me[i][0] = 4;
                for(int j = 0; j < b; j++) me[0][j] = 4;


                mr = new int[a-1][b-1];

            }

            // Each cell gets a value from 0..2 that differs from its left and top neighbours. At
            // most two values are excluded, so the retry loop always has a value left.
            void changeMatrix(){
                for(int i = 1; i < a; i++){
                    for(int j = 1; j < b; j++){
                        int r = (int)random(3);

                        while(r == me[i-1][j]||r == me[i][j-1]) r = (int)random(3);
                        me[i][j] = r;
                    }
                }

                for(int i = 1; i < a-1; i++){
                    for(int j = 1; j < b-1; j++){
                        boolean dia1,dia2;
                        dia1 = me[i][j]   == me[i+1][j+1] ? true:false;
                        dia2 = me[i+1][j] == me[i][j+1]   ? true:false;

                        // Uses the value shared by a diagonal pair. If both pairs match, one is
                        // picked at random. If neither matches, me[i+1][j] is used.
                        if(dia1 && dia2){
                            if((int)random(2) == 0)mr[i][j] = me[i][j];
                            else mr[i][j] = me[i+1][j];
                        }else if(dia1) mr[i][j] = me[i][j];
                        else mr[i][j] = me[i+1][j];
                    }
                }
            }


            void changeColor(){
                float c = random(360);

                c0 = color(c, 75,100);
                // Triadic hues, for example c = 300 gives 300, 60 and 180.
                c1 = color((120+c)%360, 75,100);
                c2 = color((240+c)%360, 75,100);
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }
        };
    }



    //-------------------------------------------
    private void loadingScreenPopulate(PGraphics buf) {
        // Ends as the smallest radius, used as the label's x position.
        int xmin = width;
        buf.beginDraw();
        buf.background(0);
        buf.noStroke();

        // ROTATION FOR CIRCLES
        buf.translate(width / 2, height / 2);
        buf.pushMatrix();
        buf.rotate(r);
        // DRAW CIRCLES
        for (int i = 0; i < num; i++) {
            // Even rings pulse in the opposite phase direction to odd rings.
            int i1 = (i % 2 == 0) ? -1 : 1;// direction of movement
            // With factorLoading 1 the radii are 30, 80, 130 and 180.
            int x = (factorLoading * 30) + (i * 50*factorLoading); // radius of circle
            createCircle(x, i1, i,buf);
            xmin = Math.min(xmin, x);

        }
        buf.popMatrix();

        // One full sine cycle takes 120 frames. The ring rotation r runs 20 times slower.
        theta += 2*PI/steps;
        r = theta/circles;
        //text changing
        int fontSize = 50 * factorLoading;
        PFont font = createFont("Georgia", fontSize);
        loadingScreen.textFont(font, fontSize);
        loadingScreen.textAlign(22, BOTTOM);
        loadingScreen.fill(255, 255, 255, 80);
        loadingScreen.text("Loading...", xmin, 0);
        buf.endDraw();

    }

    // function for creating a circle
    private void createCircle(int x, int dir, int col, PGraphics buf) {
        for (int i = 0; i < circles; i++) {
            buf.pushMatrix();
            float offSet = (2 * PI / circles) * i;
            buf.rotate(offSet);
            // Dot size grows with ring radius. Example: width 1000, x 130 maps to about 19.3, so
            // dots pulse between 1.9 and 19.3.
            float max = map(x, 0, width / 2, 5 * factorLoading, 60 * factorLoading);
            float min = max / 10f;
            float sz = map(sin(r + theta * dir + offSet), -1, 1, min, max);
            // Opacity pulses in step with size, from 100 to 255.
            float a = map(sin(r + theta * dir + offSet), -1, 1, 100, 255);
            buf.fill(255, a);
            buf.ellipse(x, 0, sz, sz);
            buf.popMatrix();
        }
    }
    //-----------------------------------------



}
