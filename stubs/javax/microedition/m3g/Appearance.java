// Stand-in: plain JSR-184 Appearance.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    /**
     * Two texture units are fixed here; in JSR-184 the number depends on the device.
     */
    final Texture2D[] textures = new Texture2D[2];
    CompositingMode compositingMode;

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }
}
