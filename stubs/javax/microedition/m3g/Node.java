// Stand-in: plain JSR-184 Node.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }
}
