/*
 * Replacement for Processing's PVector, which no registry serves in the form this app uses.
 * Written for this app: only what its sketches call.
 */
package processing.core;

/**
 * A 2D or 3D vector of floats.
 */
public class PVector {

    public float x;
    public float y;
    public float z;

    public PVector() {
    }

    public PVector(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public PVector(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void add(PVector v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public static PVector add(PVector v1, PVector v2) {
        return new PVector(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
    }

    public void sub(PVector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public void mult(float n) {
        x *= n;
        y *= n;
        z *= n;
    }

    public static PVector mult(PVector v, float n) {
        return new PVector(v.x * n, v.y * n, v.z * n);
    }

    /** Scales to length 1; a zero vector stays zero. */
    public void normalize() {
        float m = (float) Math.sqrt(x * x + y * y + z * z);
        if (m != 0 && m != 1)
            mult(1 / m);
    }

    public PVector get() {
        return new PVector(x, y, z);
    }

    /** Sets all components to zero. */
    public void clear() {
        x = y = z = 0;
    }
}
