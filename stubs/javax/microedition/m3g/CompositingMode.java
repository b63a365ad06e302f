// Stand-in: plain JSR-184 CompositingMode.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;

    int blending = 68; // REPLACE

    /**
     * Any value is stored; JSR-184 throws for an unknown blending mode.
     */
    public void setBlending(int mode) {
        blending = mode;
    }
}
