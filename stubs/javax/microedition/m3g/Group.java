// Stand-in for JSR 184's Group: an ordered list of child nodes.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
  private final Vector children = new Vector();

  public void addChild(Node child) {
    // Null gives IllegalArgumentException here, not the NullPointerException of JSR 184, and an
    // ancestor of this group is not refused as JSR 184 refuses it.
    if (child == null || child == this || child instanceof World)
      throw new IllegalArgumentException();
    if (child.parent != null && child.parent != this)
      throw new IllegalArgumentException("node already has a parent");
    if (child.parent == this) return;
    child.parent = this;
    children.addElement(child);
  }

  public void removeChild(Node child) {
    if (child != null && children.removeElement(child)) child.parent = null;
  }

  public int getChildCount() { return children.size(); }

  public Node getChild(int index) { return (Node) children.elementAt(index); }

  public Object3D find(int userID) {
    if (getUserID() == userID) return this;
    for (int i = 0; i < children.size(); i++) {
      Object3D found = getChild(i).find(userID);
      if (found != null) return found;
    }
    return null;
  }

  Object3D duplicateObject() {
    Group copy = new Group();
    copyTo(copy);
    return copy;
  }

  void copyTo(Object3D copy) {
    super.copyTo(copy);
    Group group = (Group) copy;
    for (int i = 0; i < children.size(); i++)
      group.addChild((Node) getChild(i).duplicate());
  }
}
