/*
 * Shows a picture on a 3D Processing canvas and runs one interactive distortion effect on it at a
 * time. Each effect is an anonymous subclass of BaseEffect that draws the picture in its own way
 * and saves the result. The UI thread calls changeEffect and saveModifiedPicture, which only set
 * effectStatus. The render thread's draw() then acts on that state: it builds the effect, runs its
 * setup once, then calls its per-frame drawing. Touch events go to whichever effect is current,
 * and the picture's bounds on the canvas are shared by all effects.
 */
package com.dravolio.PhotoMask.Distort;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.widget.Toast;

import com.dravolio.PhotoMask.Commons.BaseEffect;
import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Commons.ComputeSize;
import com.dravolio.PhotoMask.Distort.DistortClasses.Glass;
import com.dravolio.PhotoMask.Distort.DistortClasses.Map3D;
import com.dravolio.PhotoMask.Distort.DistortClasses.MirrorDistortion;
import com.dravolio.PhotoMask.Distort.DistortClasses.Water;

import java.io.File;
import java.io.IOException;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class DistortPApplet extends PApplet {

    private String folderPath;
    private String myPicturePath;

    /**
     * Upper bound on the decode target, so a large canvas still gets a preview no bigger than the
     * GPU texture limit that ComputeSize reports.
     */
    private final int textureSize = ComputeSize.getMaxTextureSize();

    private PImage previewImg;

    enum EFFECT_STATE {
        LOADING,
        EXECUTE,
        SAVE,
        DEFAULT
    }

    /**
     * Written by the UI-thread entry points and read by draw(); DEFAULT draws nothing until the
     * first changeEffect call.
     */
    private EFFECT_STATE effectStatus = EFFECT_STATE.DEFAULT;
 
    private BaseEffect effect;
    
    /**
     * False until the current effect's setupEffectEnv has run; LOADING resets it, so each new
     * effect is set up once on its first EXECUTE frame.
     */
    private boolean setupDone = false;

    /**
     * Set by changeEffect and close so the effects' drawing methods skip work until LOADING has
     * built the next effect and cleared it again.
     */
    private boolean killCrtEffect = false;

    /**
     * Canvas bounds of the centred preview, set by calcPicPositionOnCanvas and used for hit
     * testing, quadrant copies, 3D placement and the saved crop.
     */
    private int xMinPic;
    private int xMaxPic;
    private int yMinPic;
    private int yMaxPic;
    /**
     * Makes close() run its teardown once and stops draw() after teardown.
     */
    public boolean closed = false;

    /**
     * Icon file name of the requested effect, matched against each effect class's
     * effectIconFileName.
     */
    private String effectFile = null;

    /**
     * Mouse Events...
     */
    @Override
    public void mousePressed() {
        // Touch events are passed on only once an effect exists; the Water effect overrides
        // mousePressed and mouseDragged to start ripples.
        if(effect != null) effect.mousePressed();
    }

    @Override
    public void mouseReleased() {
        if(effect != null) effect.mouseReleased();
    }

    @Override
    public void mouseMoved() {
        if(effect != null) effect.mouseMoved();
    }

    @Override
    public void mouseDragged() {
        if(effect != null) effect.mouseDragged();
    }

    @Override
    public String sketchRenderer() {
        // A 3D renderer is needed for the translate, rotateX/rotateY and textured QUADS calls in
        // the Map3D and Glass effects.
        return "processing.opengl.PGraphics3D";
    }

    /**
     * @param fileName path of the picture to edit
     */
    public void selectedPicture(String fileName) {
        // Sets myPicturePath, which loadPreviewImage reads in setup, and folderPath, which
        // genPathAndNameForImage puts in front of saved file names.
        extractFilePathAndName(fileName);
        
    }

    /**
     * Stores the picture path and derives the folder it lives in.
     * @param fileName path of the picture
     */
    private void extractFilePathAndName(String fileName) {
        myPicturePath = fileName;
        String myPictureName = null;
        // fileName must contain a "/"; otherwise the name stays null and lastIndexOf throws.
        // folderPath keeps the trailing slash, so "/a/b.jpg" gives "/a/".
        String[] splits = fileName.split("/");
        if(splits.length >= 2) {
            myPictureName = splits[splits.length-1];
        }
        assert myPictureName != null;
        int index = fileName.lastIndexOf(myPictureName);
        // If the name sits at index 0, folderPath is not assigned and keeps its old value; for
        // "/b.jpg" the index is 1, giving "/".
        if(index > 0) {
            folderPath = fileName.substring(0, index);
        }
    }

    private void createObjects() throws Exception {
        // Drops any previous effect, so draw() does nothing until changeEffect asks for a new one.
        effect = null;
        loadPreviewImage();
        // Must follow loadPreviewImage because the bounds come from the scaled preview size.
        calcPicPositionOnCanvas();
    }

    /**
     * Bounds of the centered picture on the canvas.
     */
    private void calcPicPositionOnCanvas() {
        // Example: a 1080x1920 canvas and a 1080x810 preview give x 0..1080 and y 555..1365.
        xMinPic = (width - previewImg.width) / 2;
        xMaxPic = xMinPic + previewImg.width;
        yMinPic = (height - previewImg.height) / 2;
        yMaxPic = yMinPic + previewImg.height;
    }

    /**
     * @param img image drawn centered on a black background
     */
    private void displayImage(PImage img) {
        if(img == null) return;
        background(0);
        // imageMode(CENTER) from setup makes these coordinates the image centre, not its corner.
        image(img, width / 2, height / 2);
    }

    /**
     * @throws Exception
     */
    private void loadPreviewImage() throws Exception {

        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // The first pass reads only the picture's dimensions, so the sample size can be chosen
        // before any pixels are held in memory.
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(myPicturePath, bfo);
        // The target is the canvas size, each side capped at textureSize.
        bfo.inSampleSize = ComputeSize.calculateInSampleSizeForBitmapHighQuality(bfo,
                (width < textureSize)? width : textureSize,
                (height < textureSize )? height : textureSize
        );

        Bitmap pic;
        if (bfo.inSampleSize > 1) {
            bfo.inJustDecodeBounds = false;
            // Below Lollipop the subsampled bitmap is marked purgeable; from Lollipop on that flag
            // is not set.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) bfo.inPurgeable = true;
            pic = BitmapFactory.decodeFile(myPicturePath, bfo);
        } else {
            pic = BitmapFactory.decodeFile(myPicturePath, null);
        }

        // The decoded bitmap is scaled to fit inside the canvas before it is wrapped as a PImage,
        // so previewImg's size sets the picture bounds.
        previewImg = new PImage(scaleToFitFragment(pic));
        previewImg.loadPixels();
    }

    private Bitmap scaleToFitFragment(Bitmap bitmap) {
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        float scale;
        // Fits the whole bitmap inside the canvas and may enlarge it. Example: a 1920x1080 canvas
        // and a 1000x400 bitmap first try 1080/400 = 2.7, but 2700 > 1920, so the scale becomes
        // 1920/1000 = 1.92, giving 1920x768.
        if(width >= height) {
            scale = (float) height / (float) imgHeight;
            if (imgWidth * scale > width) scale = (float) width / (float) imgWidth;
        }
        else {
            scale = (float) width / (float) imgWidth;
            if (imgHeight * scale > height) scale = (float) height / (float) imgHeight;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Filtering is on (last argument true) to smooth the scaled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, imgWidth, imgHeight, matrix, true);
    }

    private PGraphics pgraphicsJava2D(int oglwidth, int oglheight) {
        PGraphics pgfx2d = null;
        try
        {
            // If the offscreen buffer cannot be made, the sketch is closed, the activity is
            // finished and null is returned, so callers must check for null.
            pgfx2d = createGraphics(oglwidth, oglheight, "processing.core.PGraphicsAndroid2D");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            close();
            try {
                getActivity().finish();
            } catch(Exception e){}
        }
        return pgfx2d;
    }

    private PGraphics pgraphicsP3D(int w, int h) {
        PGraphics pgfx3d = null;
        try
        {
            // Same failure handling as pgraphicsJava2D, but with the OpenGL 3D renderer.
            pgfx3d = createGraphics(w, h, "processing.opengl.PGraphics3D");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            close();
            try {
                getActivity().finish();
            } catch(Exception e){}
        }
        return pgfx3d;
    }

    /**
     * Returns false while no effect exists; otherwise draw() does the save on the render thread.
     */
    public synchronized boolean saveModifiedPicture() {
        boolean saving = false;
        if (effect != null) {
            effectStatus = EFFECT_STATE.SAVE;
            // Restarts the draw loop so the SAVE state is reached even if looping was stopped.
            loop();
            saving = true;
        }
        return saving;
    }

    public void close() {
        if(!closed) {
            // Stops the current effect and the draw loop before freeing anything, so no frame uses
            // the effect or the preview while they are released.
            killCrtEffect = true;
            noLoop();
            stop();
            try {
                if (effect != null) effect.clear();
                if (previewImg != null) {
                    previewImg.delete();
                    // Frees the preview's texture and its Android bitmap; errors here are ignored
                    // so destroy() and the closed flag are still reached.
                    previewImg.getBitmap().recycle();
                }
            } catch(Exception e) {}
            destroy();
            closed = true;
        }
    }

    private boolean isMouseOverPic() {
        // x bounds are inclusive and y bounds exclusive, so the Mirror quadrant heights my -
        // yMinPic and yMaxPic - my are never zero.
        return ((xMinPic <= mouseX && mouseX <= xMaxPic) && (yMinPic < mouseY && mouseY < yMaxPic));
    }

    private String genPathAndNameForImage(String name) {
        // Example: folderPath "/a/" and name "Water" give "/a/Water" + timestamp + ".jpg", next to
        // the original picture.
        return folderPath +  name + CONSTANTS.timeStamp() + ".jpg";
    }

    @Override
    public void setup() {
        try {
            background(0);
            // Every later image() call depends on CENTER mode to centre the picture.
            imageMode(CENTER);
            noStroke();
            smooth();
            frameRate(120);
            // Needs width and height, so it runs in setup rather than earlier.
            createObjects();
            displayImage(previewImg);
        } catch(Exception e){
            e.printStackTrace();
            close();
            try {
                // On any setup failure the sketch is torn down and the activity recreated.
                getActivity().recreate();
            } catch (Exception e1) {}
        }
    }

    /** Synchronized with changeEffect and saveModifiedPicture, which the UI thread calls. */
    @Override
    public synchronized void draw() {
        if (!closed) {
            try {
                // Any exception thrown by an effect below is caught and ignored, so one bad frame
                // does not stop the draw loop.
                switch (effectStatus) {

                    case EXECUTE:
                        if (effect != null) {
                            // The first EXECUTE frame redraws the plain picture and runs the
                            // effect's setup; only later frames run its per-frame drawing.
                            if (!setupDone) {
                                noStroke();
                                smooth();
                                colorMode(RGB, 255);
                                displayImage(previewImg);
                                effect.setupEffectEnv();
                                setupDone = true;
                            } else {
                                effect.effectNarrative();
                            }
                        }
                        break;

                    case LOADING:
                        // Clears the canvas and swaps in the new effect, then resets both flags so
                        // the next frame runs its setup.
                        background(0);
                        applyEffectTransition();
                        setupDone = false;
                        killCrtEffect = false;
                        effectStatus = EFFECT_STATE.EXECUTE;
                        break;

                    case SAVE:
                        // The state returns to EXECUTE before saving, so a save that throws is not
                        // retried every frame; the user is told instead.
                        effectStatus = EFFECT_STATE.EXECUTE;
                        try {
                            effect.saveAfterEffect();
                        } catch (Exception e) {
                            CONSTANTS.tellSaveFailed(getActivity());
                        }
                        break;

                    case DEFAULT:
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the picture area of the canvas next to the original picture.
     * @throws Exception
     */
    private void saveCanvas() throws Exception {
        String path = genPathAndNameForImage(effect.getName());
        // Only the picture rectangle of the canvas is read back, so the black border is not saved;
        // a false result from save becomes the exception that SAVE turns into a user message.
        if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path))
            throw new IOException("Could not write " + path);
        CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
    }

    /**
     * @param effectFileCrt icon file name of the effect to switch to
     */
    public synchronized void changeEffect(String effectFileCrt) {
        // Only sets state; the effect is rebuilt on the render thread at the next LOADING frame.
        killCrtEffect = true;
        effectStatus = EFFECT_STATE.LOADING;
        effectFile = effectFileCrt;
        // Shows the new effect's instruction text at once, before it is built.
        displayInstructions(effectFile);
    }

   private void applyEffectTransition() {
        try {
            if (effect != null) {
                // The old effect's resources are released before a new one is assigned; failures
                // in clear() are ignored.
                effect.clear();
                effect = null;
            }
        } catch (Exception e) {
        }
        // Only Mirror, Water and Map3D names are matched; an unmatched name leaves effect null, so
        // EXECUTE frames draw nothing.
        if(MirrorDistortion.effectIconFileName.equals(effectFile)) {
            setMirrorDistortion(effectFile);
        }
        if(Water.effectIconFileName.equals(effectFile)) {
            setWater(effectFile);
        }
        if(Map3D.effectIconFileName.equals(effectFile)) {
            setMap3D(effectFile);
        }
    }

    private void displayInstructions(String effectType) {
        String instruction = null;
        if(MirrorDistortion.effectIconFileName.contains(effectFile)){
            instruction = MirrorDistortion.instruction;
        }
        if(Water.effectIconFileName.contains(effectFile)){
            instruction = Water.instruction;
        }
        if(Map3D.effectIconFileName.contains(effectFile)){
            instruction = Map3D.instruction;
        }
        // No toast is shown when no effect matches or its instruction text is empty.
        if(instruction != null && !instruction.isEmpty()) {
            Toast.makeText(getActivity().getApplicationContext(), instruction, Toast.LENGTH_LONG).show();
        }
    }

    public void setMirrorDistortion(String name) {
        effect = new MirrorDistortion() {

            private int fx = 296;
            private int fy = 254;
            private int W = previewImg.width;
            private int H = previewImg.height;

            @Override
            public void setupEffectEnv() throws Exception {
                // Splits the preview into four quadrants at its centre.
                fx =  W / 2;
                fy =  H / 2;

                // Puts the touch point just up and left of the canvas centre, which always lies
                // inside the centred picture, so the first frame already shows a distortion.
                mouseX = width / 2 - W / 10;
                mouseY = height / 2 - H / 10;
            }

            @Override
            public void effectNarrative() throws Exception {
                if (!killCrtEffect && isMouseOverPic()) {
                    // stretch the four quadrants of the picture so they meet at the touch point
                    final int mx = mouseX;
                    final int my = mouseY;
                    // Each source quadrant is stretched to the canvas rectangle between the
                    // picture edge and the touch point. Example: a 400x300 preview at (40,90)
                    // touched at (300,200) draws its 200x150 top-left quadrant into 260x110 at
                    // (40,90).
                    copy(previewImg, 0, 0, fx, fy, xMinPic, yMinPic, mx - xMinPic, my - yMinPic);
                    copy(previewImg, fx, 0, W - fx, fy, mx, yMinPic, xMaxPic - mx, my - yMinPic);
                    copy(previewImg, 0, fy, fx, H - fy, xMinPic, my, mx - xMinPic, yMaxPic - my);
                    copy(previewImg, fx, fy, W - fx, H - fy, mx, my, xMaxPic - mx, yMaxPic - my);
                }
            }

            @Override
            public void saveAfterEffect() throws Exception {
                saveCanvas();
            }
        };
    }

    /*
    * WATER
    * Wave dragging and movement
    */
    public void setWater(String name) {
        effect = new Water() {
            // State for a two-buffer water ripple over the whole canvas: ripplemap holds the
            // height maps, texture the source pixels and ripple the warped output.
            int riprad;
            int ripplemap[];
            int ripple[];
            int texture[];
            int oldind, newind, mapind, size, index;
            int hwidth, hheight;
            int sampleX, sampleY;

            public void setupEffectEnv() throws Exception {
                hwidth=width>>1;
                hheight=height>>1;
                riprad=15;
                // Two height maps of width*(height+2) ints each; the spare rows above and below
                // let the mapind ± width neighbour reads at the top and bottom rows stay inside
                // the array.
                size=width*(height+2)*2;
                ripplemap=new int[size];
                ripple=new int[width*height];
                texture=new int[width*height];
                // oldind starts one row into the first map and newind one row into the second
                // (width*(height+2) + width).
                oldind=width;
                newind=width*(height+3);
                loadPixels();
                smooth();
            }

            @Override
            public void effectNarrative() throws Exception {
                if (!killCrtEffect) {
                    image(previewImg, width / 2, height / 2);
                    loadPixels();
                    // The canvas, with the picture just drawn, is the texture, so ripple
                    // distortion also moves the black border.
                    texture = pixels;
                    newframe();
                    // The warped frame replaces the canvas pixels.
                    for (int i = 0; i < pixels.length; i++) pixels[i] = ripple[i];
                    updatePixels();
                }
            }

            public void disturb(int dx,int dy){
                // Adds 512 to the previous-frame map over a 30x30 square (riprad 15 each way)
                // around the touch, clipped to the canvas.
                for (int j=dy-riprad;j < dy+riprad;j++){
                    for (int k=dx - riprad;k < dx + riprad;k++){
                        if (j >= 0 && j < height && k >= 0 && k < width) {
                            ripplemap[oldind + (j * width) + k] += 512;
                        }
                    }
                }
            }

            void newframe() {
                //Toggle maps each frame
                index = oldind;
                // Swaps the two maps: last frame's newind becomes the one read and the older map
                // is overwritten with the new heights.
                oldind = newind;
                newind = index;
                index = 0;
                mapind=oldind;
                for(int y = 0;y < height;y++){
                    for(int x = 0;x<width;x++){
                        // Half the four neighbours' sum, minus the height two frames ago, is the
                        // wave update. Example: neighbours all 512 and an old value of 0 give 2048
                        // >> 1 = 1024.
                        short data = (short) ((ripplemap[mapind - width] + ripplemap[mapind + width] + ripplemap[mapind - 1] + ripplemap[mapind + 1]) >> 1);
                        data -= ripplemap[newind+index];
                        // Damps by 1/32 each frame, so 1024 becomes 992 and waves die out.
                        data -= data >> 5;
                        ripplemap[newind + index] = data;
                        //where data=0 then still, where data>0 then wave
                        data= (short) (1024 - data);
                        //offsets
                        sampleX=(((x-hwidth)*data)/1024)+hwidth;
                        sampleY=(((y-hheight)*data)/1024)+hheight;
                        // With data = 1024 - height, a still pixel samples itself and a raised one
                        // samples nearer the centre; for height 992, data is 32 and the offset
                        // from the centre shrinks to 32/1024. Clamping keeps negative heights from
                        // sampling off the canvas.
                        if (sampleX >= width)sampleX = width - 1;
                        if (sampleX < 0)sampleX = 0;
                        if (sampleY >= height)sampleY = height - 1;
                        if (sampleY < 0)sampleY = 0;
                        //pixels
                        ripple[index] = texture[sampleX + (sampleY * width)];
                        // mapind walks the previous map and index the new map and output, both one
                        // per pixel.
                        mapind++;index++;
                    }
                }
            }

            public void mouseDragged() {
                // Dragging keeps adding height along the path.
                disturb(mouseX, mouseY);
            }

            public void mousePressed() {
                disturb(mouseX, mouseY);
            }

            @Override
            public void saveAfterEffect() throws Exception {
                saveCanvas();
            }
        };
    }

    /**
     * MAP 3D
     */
    public void setMap3D(String name) {
        effect = new Map3D() {
            // Texture grid morphing between five shapes; count is the blend factor, tyFrom and
            // tyTo pick the two shapes, and pas is the grid step in pixels.
            private float rayon = 100, rayon2 = 200;
            private int pas = 20;
            private PVector[][][] coxyz;
            private PVector[][] cobary;
            private int [][] values;
            private int w2, h2;
            private float YRotation = 0;
            private float XRotation = 0;
            private float speed = .01f;
            private boolean rotation = true;
            private float count = 1, phi, theta;
            private boolean unwrap = true;
            private int tyFrom=3, tyTo=1;

            public void setupEffectEnv() throws Exception {
                background(0);
                // The grid spans the picture, whose pixels are the texture coordinates.
                w2 = previewImg.width; h2 = previewImg.height;
                // Sized for every pixel, but only points on multiples of pas are filled and read.
                coxyz = new PVector[5][w2][h2];
                cobary = new PVector[w2][h2];
                values = new int[w2][h2];
                for (int y = 0 ; y < h2; y++){
                    for (int x = 0; x < w2; x++) {
                        cobary[x][y] = new PVector();
                    }
                }
                image(previewImg, width / 2, height / 2);
                volume();
            }

            // grid positions for the five shapes: plane, sphere, cylinder, torus, wave
            void volume() {
                for (int i =0; i < 5; i++) {
                    // Each shape is indexed by the grid point's picture coordinates, which later
                    // serve as texture coordinates.
                    for (int y = 0; y < h2; y=y+pas) {
                        for (int x = 0; x < w2; x=x+pas) {
                            int pixel = previewImg.get(x, y);
                            values[x][y] = pixel;
                            if (i==0) coxyz[i][x][y] = new PVector(x, y, 0);
                            if (i==1) {
                                // Sphere of radius 100 at the picture centre: phi runs 0..PI down
                                // the picture and theta 0..2PI across it.
                                phi = (y - (h2 / 2)) * PApplet.PI/(float)h2 + (PApplet.PI/2);
                                theta = (x - (w2 / 2)) * 2*PApplet.PI/(float)w2 + PApplet.PI;
                                rayon = 100;
                                float vx = w2/2 - rayon * sin(theta) * sin(phi);
                                float vy = h2/2 - rayon * cos(phi);
                                float vz = -rayon* cos(theta)*sin(phi);
                                coxyz[i][x][y] = new PVector(vx, vy, vz);
                            }
                            if (i==2) {
                                // Cylinder of radius 100 about a vertical axis, keeping each
                                // point's y.
                                theta = (x - (w2/2)) * 2 * PApplet.PI /(float)w2 + PApplet.PI;
                                rayon = 100;
                                float vx = w2 / 2 - rayon * sin(theta);
                                float vy = y;
                                float vz = -rayon * cos(theta);
                                coxyz[i][x][y] = new PVector(vx, vy, vz);
                            }
                            if (i==3) {
                                // Torus with tube radius 100 around a 200 ring; phi covers a full
                                // turn here, unlike the sphere.
                                phi = (y - (h2/2)) * 2 *PApplet.PI/(float)h2 + PApplet.PI/2f;
                                theta = (x - (w2/2)) * 2 *PApplet.PI/(float)w2 + PApplet.PI;
                                rayon = 100;
                                float vx = w2 / 2 - (rayon2 + rayon * sin(phi)) * sin(theta);
                                float vy = h2 / 2 - rayon * cos(phi);
                                float vz = -(rayon2 + rayon * sin(phi)) * cos(theta);
                                coxyz[i][x][y] = new PVector(vx, vy, vz);
                            }
                            if (i==4) {
                                float vx = x;
                                float vy = y;
                                // Height wave over the flat grid, with amplitude 100 from the
                                // rayon value set above.
                                float vz = rayon*PApplet.sin(x/100f) * PApplet.cos(3*y/100f);
                                coxyz[i][x][y] = new PVector(vx, vy, vz);
                            }
                        }
                    }
                }
            }

            @Override
            public void effectNarrative() throws Exception {
                if (!killCrtEffect) {
                    lights();
                    lights();
                    noStroke();
                    if (rotation){
                        // Example: a touch 150 px right of the canvas centre turns the grid 1.5
                        // radians about y.
                        YRotation = (mouseX - (width/2)) / 100f;
                        XRotation = -(mouseY - (height/2)) / 100f;
                    }
                    // Moving to the centre and back makes the rotations pivot about the canvas
                    // centre instead of its corner; the grid then starts at the picture's corner.
                    translate(width/2,height/2,0);
                    rotateY(YRotation);
                    rotateX(XRotation);
                    translate(xMinPic-width/2,yMinPic-height/2,0);

                    if (unwrap) {
                        // count swings between about 0 and 1 in 0.01 steps. A new tyTo is picked
                        // when count passes 1, where the blend shows only tyFrom, and a new tyFrom
                        // when it passes 0, where it shows only tyTo, so shape changes do not
                        // jump.
                        count+=speed;
                        if (count>1){
                            speed = -speed;
                            tyTo = floor(random(5));
                        }
                        if (count<0) {
                            speed = -speed;
                            tyFrom = floor(random(5));
                        }
                    }

                    for (int y = 0; y < h2; y=y+pas) {
                        for (int x = 0; x < w2; x=x+pas) {
                            // Blends every grid point between the two shapes' positions.
                            cobary[x][y] = barycentre(count, coxyz[tyTo][x][y], coxyz[tyFrom][x][y]);
                        }
                    }
                    display();
                }
            }

            void display() {
                beginShape(QUADS);
                texture(previewImg);
                fill(255);
                // Stops one step short of the edge so x + pas and y + pas stay filled grid points;
                // a partial last strip is not drawn.
                for (int y = 0; y < h2-pas; y=y+pas) {
                    for (int x = 0; x < w2-pas; x=x+pas) {
                        vertex(cobary[x][y].x, cobary[x][y].y, cobary[x][y].z, x, y);
                        vertex(cobary[x+pas][y].x, cobary[x+pas][y].y, cobary[x+pas][y].z, x+pas, y);
                        vertex(cobary[x+pas][y+pas].x, cobary[x+pas][y+pas].y, cobary[x+pas][y+pas].z, x+pas, y+pas);
                        vertex(cobary[x][y+pas].x, cobary[x][y+pas].y, cobary[x][y+pas].z, x, y+pas);
                    }
                }
                endShape();
            }

            PVector barycentre(float b, PVector u, PVector v) {
                // Returns u*(1-b) + v*b, so b = 0 gives u and b = 1 gives v.
                float a = 1 - b;
                return new PVector(u.x * a + v.x * b, u.y*a+v.y*b, u.z*a+v.z*b);
            }

            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                // Saves the whole canvas, because the 3D shape can reach outside the picture
                // bounds.
                saveFrame(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }
        };
    }

    public void setGlass(final String name) {
        effect = new Glass() {
            PGraphics magnifier;
            float rotx = PI/4, roty = PI/4;
            float angle = 0;
            int prismSize = 100;
            int scale =  120;

            @Override
            public void setupEffectEnv() throws Exception {
                textureMode(NORMAL);
                noStroke();
                // The magnifier is a square a tenth of the canvas width; the touch point starts at
                // the canvas centre, which lies inside the centred picture.
                prismSize = width / 10;
                mouseX = width / 2; mouseY = height / 2;
                magnifier = createGraphics(prismSize, prismSize, "processing.core.PGraphicsAndroid2D");
            }

            @Override
            public void effectNarrative() throws Exception {
                if (!killCrtEffect && isMouseOverPic()) {
                    displayImage(previewImg);
                    magnifier.beginDraw();
                    // Fills the magnifier with a prismSize square of the preview taken at the
                    // touch coordinates.
                    magnifier.background(previewImg.get(mouseX, mouseY, prismSize, prismSize));
                    magnifier.endDraw();
                    translate(mouseX + prismSize, mouseY - prismSize);
                    // A height of 0 keeps the aspect ratio, so the square is enlarged to three
                    // times its side before blurring.
                    magnifier.resize(prismSize * 3, 0);
                    magnifier.filter(BLUR, 3);
                    image(magnifier, width / 2, height / 2);
                    rotateX(rotx); rotateY(roty);
                    scale(scale);
                    TexturedCube(magnifier);
                }
            }

            // Draws the magnifier as a texture on five quads, after the rotation and scale of 120
            // set by effectNarrative.
            void TexturedCube(PImage img) {
                beginShape(QUADS);
                texture(img);
                vertex(0, -1, 1, 0, 0);vertex(0, -1, 1, -1, 0);vertex(1, 1, 1, -1, 1);vertex(-1, 1, 1, 0, 1);
                vertex(0, -1, -1, 0, 0);vertex(0, -1, -1, 1, 0);vertex(-1, 1, -1, 1, 1);vertex(1, 1, -1, 0, 1);
                vertex(-1, 1, 1, 0, 0);vertex(1, 1, 1, 1, 0);vertex(1, 1, -1, 1, 1);vertex(-1, 1, -1, 0, 1);
                vertex(0, -1, 1, 0, 0);vertex(0, -1, -1, 1, 0);vertex(1, 1, -1, 1, 1);vertex(1, 1, 1, 0, 1);
                vertex(0, -1, -1, 0, 0);vertex(0, -1, 1, 1, 0);vertex(-1, 1, 1, 1, 1);vertex(-1, 1, -1, 0, 1);
                endShape();
            }


            @Override
            public void saveAfterEffect() throws Exception {
                String path = genPathAndNameForImage(effect.getName());
                saveFrame(path);
                CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
            }

            @Override
            public void clear() {
                try {
                    // Errors are ignored, including when setup never created the magnifier.
                    magnifier.delete();
                    magnifier = null;
                } catch(Exception e){}
            }

        };
    }

}
