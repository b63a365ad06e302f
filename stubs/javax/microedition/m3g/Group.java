// Stand-in: plain JSR-184 Group with a real child list.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    final Vector<Node> children = new Vector<Node>();

    public void addChild(Node child) {
        if (child == null) throw new NullPointerException();
        // The JSR-184 check that the child is not an ancestor of this group is missing, so a cycle
        // can form.
        if (child == this || child instanceof World || child.parent != null) throw new IllegalArgumentException();
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) child.parent = null;
    }

    public Object3D find(int userID) {
        Object3D o = super.find(userID);
        for (int i = 0; o == null && i < children.size(); i++)
            o = children.elementAt(i).find(userID);
        return o;
    }
}
