// Stand-in: plain JSR-184 Graphics3D; render only clears the viewport to the background colour.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;
    private int x, y, width, height;

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    /**
     * A Graphics is required here; JSR-184 also accepts an Image2D target.
     */
    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void render(World world) {
        int old = target.getColor();
        target.setColor(world.background == null ? 0 : world.background.color & 0xFFFFFF);
        target.fillRect(x, y, width, height);
        target.setColor(old);
    }

    public void releaseTarget() {
        target = null;
    }
}
