// Stand-in: plain JSR-184 Background.
package javax.microedition.m3g;

public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;
    int color, modeX = BORDER, modeY = BORDER, cropX, cropY, cropWidth, cropHeight;
    Image2D image;

    public void setColor(int argb) {
        color = argb;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    /**
     * Negative sizes are stored here; JSR-184 throws IllegalArgumentException for them.
     */
    public void setCrop(int x, int y, int width, int height) {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }

    public void setImageMode(int modeX, int modeY) {
        this.modeX = modeX;
        this.modeY = modeY;
    }
}
