// Stand-in: plain JSR-184 Object3D, only what the game calls.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }
}
