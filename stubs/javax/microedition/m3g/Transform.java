// Stand-in: plain JSR-184 Transform, a 4x4 row-major matrix (column vectors).
package javax.microedition.m3g;

public class Transform {
    final float[] m = new float[16];

    public Transform() {
        m[0] = m[5] = m[10] = m[15] = 1;
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform t) {
        set(t.m);
    }

    // this = this * t
    public void postMultiply(Transform t) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++)
                    r[i * 4 + j] += m[i * 4 + k] * t.m[k * 4 + j];
        set(r);
    }
}
