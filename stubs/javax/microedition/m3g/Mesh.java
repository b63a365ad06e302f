// Stand-in: plain JSR-184 Mesh with one submesh; built only by the Loader stand-in.
package javax.microedition.m3g;

public class Mesh extends Node {
    final Appearance[] appearances = {new Appearance()};

    Mesh(int userID) {
        this.userID = userID;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
