// Stand-in: plain JSR-184 Light.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;

    int color = 0xFFFFFF, mode = 129;
    float intensity = 1;

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Any mode is kept; JSR-184 throws IllegalArgumentException for an invalid one.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
