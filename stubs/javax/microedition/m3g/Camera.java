// Stand-in: plain JSR-184 Camera.
package javax.microedition.m3g;

public class Camera extends Node {
    float fovy, aspectRatio, near, far;

    /**
     * No argument checks here; JSR-184 rejects, for example, a non-positive aspect ratio.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
