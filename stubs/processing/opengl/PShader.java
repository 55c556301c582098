/*
 * Replacement for Processing's PShader, which no registry serves in the form this app uses.
 * Written for this app. There is no GL here: a shader keeps its path and the uniform values set
 * on it, and drawing goes on unshaded.
 */
package processing.opengl;

import java.util.HashMap;
import java.util.Map;

/**
 * A fragment shader by its asset path, with the uniform values the sketch sets.
 */
public class PShader {

    private final String path;
    private final Map<String, float[]> uniforms = new HashMap<String, float[]>();

    /** Made by PApplet.loadShader. */
    public PShader(String path) {
        this.path = path;
    }

    public void set(String name, float x) {
        uniforms.put(name, new float[]{x});
    }

    public void set(String name, float x, float y) {
        uniforms.put(name, new float[]{x, y});
    }
}
