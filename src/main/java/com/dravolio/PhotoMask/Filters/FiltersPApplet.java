package com.dravolio.PhotoMask.Filters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.widget.Toast;

import com.dravolio.PhotoMask.Commons.CONSTANTS;
import com.dravolio.PhotoMask.Commons.ComputeSize;

import java.io.File;
import java.io.IOException;

import processing.core.PApplet;
import processing.core.PImage;
import processing.opengl.PShader;

/**
 * This is a Processing sketch hosted as a fragment. UI callbacks only set effectStatus, and draw()
 * acts on it in the next frame.
 */
public class FiltersPApplet extends PApplet {
    /**
     * We distinguish between two categories of effects:
     * Those that only act on the picture as a texture and those that
     * are drawn separately and blended with the picture.
     */

    private String myPicturePath, folderPath;
    private PImage previewImg;
    private PImage lens = null; // the Sphere filter's picture, drawn over previewImg
    private PShader shader = null;
    private FilterParams currentFilter = null;
    private EFFECT_STATE effectStatus = EFFECT_STATE.DEFAULT;
    private int xMinPic, xMaxPic, yMinPic, yMaxPic;
    private boolean killCrtEffect = false;

    // blend modes cycled through for the non-texture shaders
    public static final int[] transformation = new int[]{16, 32, 64, 8, 128, 1024, 4, 2, 256, 512, 2048};
    private int idBlend = 0;

    private final int textureSize = ComputeSize.getMaxTextureSize();

    @Override
    public String sketchRenderer() {
        // An OpenGL renderer is needed for loadShader and shader().
        return "processing.opengl.PGraphics3D";
    }

    private boolean isMouseOverPic() {
        // Both bounds are inclusive, so the corner set in changeFilter counts as over the picture.
        return ((xMinPic <= mouseX && mouseX <= xMaxPic) && (yMinPic <= mouseY && mouseY <= yMaxPic));
    }

    //mandatory before setup is executed
    public void selectedPicture(String fileName) {
        // here the processing loads the dynamic variables
        extractFilePathAndName(fileName);
    }

    /**
     * Example: "/sdcard/Pics/a.jpg" gives the name "a.jpg" and folderPath "/sdcard/Pics/". A path
     * with no '/' leaves the name null, and lastIndexOf then throws.
     */
    private void extractFilePathAndName(String fileName) {
        myPicturePath = fileName;
        String myPictureName = null;
        String[] splits = fileName.split("/");
        if (splits.length >= 2) {
            myPictureName = splits[splits.length - 1];
        }
        assert (myPictureName != null);
        int index = fileName.lastIndexOf(myPictureName);
        if (index > 0) {
            folderPath = fileName.substring(0, index);
        }
    }

    private void createObjects() throws Exception {
        loadPreviewImage();
        calcPicPositionOnCanvas();
    }

    /**
     * previewImg must be loaded first. Example: canvas width 1080 and picture width 1000 give xMin
     * 40 and xMax 1040.
     */
    private void calcPicPositionOnCanvas() {
        xMinPic = (width - previewImg.width) / 2;
        xMaxPic = xMinPic + previewImg.width;
        yMinPic = (height - previewImg.height) / 2;
        yMaxPic = yMinPic + previewImg.height;
    }

    /**
     * The first pass reads only the bounds. The sample size then aims at the smaller of the canvas
     * size and the maximum texture size. A sample size of 1 decodes at full resolution.
     */
    private void loadPreviewImage() throws Exception {
        Bitmap pic;
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(myPicturePath, bfo);

        bfo.inSampleSize = ComputeSize.calculateInSampleSizeForBitmapHighQuality(bfo, ((width < textureSize) ? width : textureSize), ((height < textureSize) ? height : textureSize));

        if (bfo.inSampleSize > 1) {
            bfo.inJustDecodeBounds = false;
            // inPurgeable has no effect from API 21, so it is only set below that level.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                bfo.inPurgeable = true;
            pic = BitmapFactory.decodeFile(myPicturePath, bfo);
        } else pic = BitmapFactory.decodeFile(myPicturePath, null);
        previewImg = new PImage(scaleToFitFragment(pic));
        previewImg.loadPixels();
    }

    //helper method for loadPreviewImage
    private Bitmap scaleToFitFragment(Bitmap bitmap) {
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();
        float scale = 1;

        if (width >= height) {
            scale = (float) height / origHeight;
            if (scale * origWidth > width) {
                scale = (float) width / origWidth;
            }
        } else {
            scale = (float) width / origWidth;
            if (scale * origHeight > height) {
                scale = (float) height / origHeight;
            }
        }
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scale, scale);

        // RECREATE THE NEW BITMAP
        return Bitmap.createBitmap(bitmap, 0, 0, origWidth, origHeight, matrix, true);
    }

    private void displayImage(PImage img) {
        if (img != null) {
            background(0);
            image(img, width / 2, height / 2); //draw at middle of the screen
        }
    }

    @Override
    public void setup() {
        try {
            background(0);
            noStroke();
            imageMode(CENTER);//mode it to center to easier size everything
            frameRate(120);
            createObjects();
            displayImage(previewImg);
        } catch (Exception e) {
            e.printStackTrace();
            close();
            try {
                getActivity().recreate();
            } catch (Exception ex) {
            }
        }
    }

    private String genPathAndNameForImage(String name) {
        return folderPath + name + CONSTANTS.timeStamp() + ".jpg";
    }

    public void close() {
        // The thread is stopped and ended before the pictures are released, so draw cannot
        // touch them; errors while releasing are ignored.
        stop();
        destroy();
        try {
            if (previewImg != null) {
                previewImg.delete();
                previewImg.getBitmap().recycle();
            }
        } catch (Exception e) {}
        try {
            if (lens != null) {
                lens.delete();
                lens.getBitmap().recycle();
            }
        } catch (Exception e) {}
    }

    public boolean saveModifiedPicture() {
        // This always returns true. draw() writes the file on its next frame.
        effectStatus = EFFECT_STATE.SAVE;
        return true;
    }

    enum EFFECT_STATE {
        EXECUTE, SAVE, CLEAR, DEFAULT
    }

    public synchronized void changeFilter(String filterName) {
        // While the filter is being switched, any frame drawn only clears the canvas.
        effectStatus = EFFECT_STATE.CLEAR;
        currentFilter = null;
        for (FilterParams item : FilterParams.values()) {
            // An unknown name leaves currentFilter null, and filterNarrative then draws nothing.
            if (item.getGalleryPicture().equals(filterName)) {
                currentFilter = item;
                if (item.getFilterPath() != null) {
                    shader = loadShader(item.getFilterPath());//from sketch data folder
                    // BLOBBY starts at blend index 0 and ELECTRO at 5. Other shaders keep the
                    // current index.
                    if (item.getSaveAsName().equalsIgnoreCase(FilterParams.BLOBBY.getSaveAsName()))
                        idBlend = 0;
                    if (item.getSaveAsName().equalsIgnoreCase(FilterParams.ELECTRO.getSaveAsName()))
                        idBlend = 5;
                }
                break;
            }
        }

        // Placing the pointer at the picture's bottom-right corner renders the new effect at once,
        // with each mapped uniform at the top of its range (HUE gets TWO_PI).
        mouseX = xMaxPic;
        mouseY = yMaxPic;

        if (currentFilter != null && (currentFilter.getUsageText() != null && !currentFilter.getUsageText().isEmpty()))
            Toast.makeText(getActivity().getApplicationContext(), currentFilter.getUsageText(), Toast.LENGTH_LONG).show();

        effectStatus = EFFECT_STATE.EXECUTE;
    }

    /** Synchronized with changeFilter, which the UI thread calls. */
    @Override
    public synchronized void draw() {
        try {
            // Exceptions are swallowed so that one failing frame does not stop the draw loop.
            switch (effectStatus) {
                case EXECUTE:
                    filterNarrative();
                    break;
                case SAVE:
                    // Switching back to EXECUTE first means one SAVE request writes at most one
                    // file; a failed one is reported instead of retried.
                    effectStatus = EFFECT_STATE.EXECUTE;
                    try {
                        String fileName = "Filter";
                        if (currentFilter != null)
                            fileName = currentFilter.getSaveAsName();
                        String path = genPathAndNameForImage(fileName);
                        if (!get(xMinPic, yMinPic, previewImg.width, previewImg.height).save(path))
                            throw new IOException("Could not write " + path);
                        CONSTANTS.broadcastNewPicture(getActivity().getBaseContext(), new File(path));
                    } catch (Exception e) {
                        CONSTANTS.tellSaveFailed(getActivity());
                    }
                    break;
                case CLEAR:
                    background(0);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    private void filterNarrative() throws Exception {
        //for all filters with text (and uniforms) pass it here
        if (isMouseOverPic() && currentFilter != null) {
            if(currentFilter.getFilterPath() != null) {
                if (currentFilter.equals(FilterParams.CHANNELS)) {
                    shader.set("rbias", 0.0f, 0.0f);
                    // Example: pointer at the picture's top gives -0.2, at its bottom 0.2.
                    shader.set("gbias", map(mouseY - yMinPic, 0, previewImg.height, -0.2f, 0.2f), 0.0f);
                    shader.set("bbias", 0.0f, 0.0f);
                    shader.set("rmult", map(mouseX - xMinPic, 0, previewImg.width, 0.8f, 1.5f), 1.0f);
                    shader.set("gmult", 1.0f, 1.0f);
                    shader.set("bmult", 1.0f, 1.0f);
                }
                if (currentFilter.equals(FilterParams.BRCOSA)) {
                    shader.set("brightness", 1.0f);
                    shader.set("contrast", map(mouseX - xMinPic, 0, previewImg.width, -5.0f, 5.0f));
                    shader.set("saturation", map(mouseY - yMinPic, 0, previewImg.height, -5.0f, 5.0f));
                }
                if (currentFilter.equals(FilterParams.HUE))
                    shader.set("hue", map(mouseX - xMinPic, 0, previewImg.width, 0.0f, TWO_PI));
                if (currentFilter.equals(FilterParams.PIXELATE))
                    shader.set("pixels", width * 0.1f, mouseY * 0.1f);
                if (currentFilter.equals(FilterParams.HALFTONE)) {
                    shader.set("density", map(mouseX - xMinPic, 0, previewImg.width, 0, 1.0f));
                    shader.set("frequency", map(mouseY - yMinPic, 0, previewImg.height, 0, 100));
                }
                if (currentFilter.equals(FilterParams.MODCOLOR)) {
                    shader.set("modr", map(mouseX - xMinPic, 0, previewImg.width, 0.0f, 0.5f));
                    shader.set("modg", 0.3f);
                    shader.set("modb", map(mouseY - yMinPic, 0, previewImg.height, 0, 0.5f));
                }
                if (currentFilter.equals(FilterParams.EDGES)) {
                    //Nothing to be done
                }

                if (currentFilter.equals(FilterParams.BLOBBY)) {
                    shader.set("rate", 0.34f);
                    shader.set("depth", 0.1f);
                    shader.set("time", millis() / 1000.0f);
                    shader.set("resolution", (float) width, (float) height);
                }
                if (currentFilter.equals(FilterParams.ELECTRO)) {
                    shader.set("rings", 22.5f);
                    shader.set("complexity", 30.5f);
                    shader.set("resolution", (float) width, (float) height);
                    shader.set("time", (float) (millis() / 3000.0));
                }

                //shader to stay on til filter changes
                shader(shader);
                // Texture shaders redraw the picture through the shader. The others draw a shaded
                // rectangle, then blend the picture over it using the current mode.
                if (currentFilter.isTextureShader())
                    image(previewImg, width / 2, height / 2);//picture is centered
                else //two-texture shader, blend with picture
                {
                    rect(xMinPic, yMinPic, previewImg.width, previewImg.height);
                    blend(previewImg, 0, 0, previewImg.width, previewImg.height, xMinPic, yMinPic, previewImg.width, previewImg.height, transformation[idBlend]);
                }
            }
            else if(currentFilter.equals(FilterParams.SPHERE)) sphereTweak();
        }
    }

    @Override
    public void mousePressed()
    {
        super.mousePressed();
        // Only non-texture shaders cycle blend modes. The index wraps from 10 back to 0.
        if(currentFilter != null && currentFilter.getFilterPath() != null && !currentFilter.isTextureShader())
            idBlend = (idBlend+1)%transformation.length;
    }

    /**
     * A sphere over the touch point, of a quarter of the picture's shorter side in radius. Each
     * point inside it shows the picture point pulled towards the centre by the sphere's depth
     * there: the middle is magnified twice and the rim squeezed. The picture is redrawn plain
     * first, so the sphere follows the touch. Example: a 400x300 picture gives a radius of 75.
     */
    public void sphereTweak()
    {
        int radius = min(previewImg.width, previewImg.height) / 4;
        if (lens == null)
            lens = createImage(2 * radius, 2 * radius, ARGB);
        int cx = mouseX - xMinPic, cy = mouseY - yMinPic;
        for (int y = -radius; y < radius; y++) {
            for (int x = -radius; x < radius; x++) {
                float d = sqrt(x * x + y * y) / radius;
                int c = 0; // transparent: the plain picture shows through
                boolean onPicture = 0 <= cx + x && cx + x < previewImg.width && 0 <= cy + y && cy + y < previewImg.height;
                if (d < 1 && onPicture) {
                    float pull = 1 - 0.5f * sqrt(1 - d * d);
                    c = previewImg.get(cx + round(x * pull), cy + round(y * pull));
                }
                lens.pixels[(y + radius) * lens.width + x + radius] = c;
            }
        }
        displayImage(previewImg);
        image(lens, mouseX, mouseY);
    }
}
