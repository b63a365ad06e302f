// Stand-in: plain JSR-184 Texture2D.
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    final Image2D image;

    /**
     * No power-of-two size check here, unlike JSR-184, which throws IllegalArgumentException.
     */
    public Texture2D(Image2D image) {
        if (image == null) throw new NullPointerException();
        this.image = image;
    }
}
