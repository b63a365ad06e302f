// Stand-in: plain JSR-184 World.
package javax.microedition.m3g;

public class World extends Group {
    Camera activeCamera;
    Background background;

    /**
     * A null camera is stored here; JSR-184 throws NullPointerException.
     */
    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}
