// Stand-in: plain JSR-184 Transformable; keeps translation, orientation (as a quaternion), scale and matrix.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    final float[] t = new float[3];
    final float[] q = {0, 0, 0, 1};
    final float[] s = {1, 1, 1};
    final Transform m = new Transform();

    public void setTranslation(float x, float y, float z) {
        t[0] = x; t[1] = y; t[2] = z;
    }

    public void translate(float x, float y, float z) {
        setTranslation(t[0] + x, t[1] + y, t[2] + z);
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(t, 0, xyz, 0, 3);
    }

    public void setScale(float x, float y, float z) {
        s[0] = x; s[1] = y; s[2] = z;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        q[0] = q[1] = q[2] = 0;
        q[3] = 1;
        postRotate(angle, ax, ay, az);
    }

    // R = R * rotation(angle, axis)
    public void postRotate(float angle, float ax, float ay, float az) {
        // A zero axis with a nonzero angle gives NaN here; JSR-184 throws IllegalArgumentException
        // instead.
        if (angle == 0) return;
        double h = Math.toRadians(angle) / 2, n = Math.sqrt(ax * ax + ay * ay + az * az), sn = Math.sin(h) / n;
        float bx = (float) (ax * sn), by = (float) (ay * sn), bz = (float) (az * sn), bw = (float) Math.cos(h);
        float x = q[0], y = q[1], z = q[2], w = q[3];
        q[0] = w * bx + x * bw + y * bz - z * by;
        q[1] = w * by - x * bz + y * bw + z * bx;
        q[2] = w * bz + x * by - y * bx + z * bw;
        q[3] = w * bw - x * bx - y * by - z * bz;
    }

    // {angle in degrees, axis x, y, z}
    public void getOrientation(float[] angleAxis) {
        float w = Math.max(-1, Math.min(1, q[3]));
        double sn = Math.sqrt(1 - w * w);
        angleAxis[0] = (float) Math.toDegrees(2 * Math.acos(w));
        if (sn < 1e-6) {
            angleAxis[1] = angleAxis[2] = 0;
            angleAxis[3] = 1;
        } else {
            for (int i = 0; i < 3; i++) angleAxis[i + 1] = (float) (q[i] / sn);
        }
    }

    /**
     * A null transform throws NullPointerException here; JSR-184 takes null as the identity.
     */
    public void setTransform(Transform transform) {
        m.set(transform);
    }

    public void getTransform(Transform transform) {
        transform.set(m);
    }
}
