/*
 * Each constant describes one selectable filter: the gallery thumbnail's asset file name, a shader
 * path, the name used when saving, whether the shader acts on the picture as a texture, and an
 * optional hint. FiltersPApplet.changeFilter picks the constant whose gallery picture equals the
 * tapped asset file name, loads its shader and shows its hint.
 */
package com.dravolio.PhotoMask.Filters;

public enum FilterParams {
    /**
     * A null shader path makes the sketch run sphereTweak instead of a shader, and a null hint
     * shows no toast.
     */
    SPHERE("sphere.png", null, "Sphere", false, null),
    ELECTRO("electro.png", "Shaders/electro.glsl", "Electro", false, "Tap to change the overlay."),

    BLOBBY("blobby.png", "Shaders/blobby.glsl","Blobby", false, "Tap to change the overlay."),

    CHANNELS("achannels.png", "Shaders/channels.glsl","Channels", true, "Swipe over the picture."),

    BRCOSA("brcose.png", "Shaders/brcosa.glsl","Intensity", true, "Touch the picture to change the settings."),

    HUE("ehue.png", "Shaders/hue.glsl","Hue", true, "Touch the picture to change the hue."),

    PIXELATE("pixelate.png", "Shaders/pixelate.glsl","Pixelate", true,"Touch to change pixelation."),

    HALFTONE("halftone.png", "Shaders/halftone_cmyk.glsl","Tone", true,"Touch to change the overlay."),
    MODCOLOR("dmodcolor.png", "Shaders/modcolor.glsl","ModColor", true,"Touch the picture to change the settings."),
    EDGES("zedges.png", "Shaders/edges.glsl","Edges", true, null);

    private String galleryPicture, filterPath, saveAsName, usageText;
    /**
     * When false, the sketch draws a shaded rectangle and blends the picture over it, and each
     * touch moves to the next blend mode.
     */
    private boolean textureShader = true;

    FilterParams(String galleryPicture, String filterPath, String saveAsName, boolean textureShader, String usageText) {
        this.galleryPicture = galleryPicture;
        this.filterPath = filterPath;
        this.saveAsName = saveAsName;
        this.textureShader = textureShader;
        this.usageText = usageText;
    }

    public String getGalleryPicture() {
        return galleryPicture;
    }

    public String getFilterPath() {
        return filterPath;
    }

    public String getSaveAsName() {
        return saveAsName;
    }

    public boolean isTextureShader() {
        return textureShader;
    }

    public String getUsageText() {
        return usageText;
    }
}
