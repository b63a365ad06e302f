// Stand-in: plain JSR-184 Image2D; keeps the format and the lcdui Image.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    final int format;
    final Object image;

    public Image2D(int format, Object image) {
        if (image == null) throw new NullPointerException();
        this.format = format;
        this.image = image;
    }
}
