// Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves: only the members
// the game calls. The scene graph and its maths are real; nothing is rendered.
package javax.microedition.m3g;

public abstract class Object3D {
  private int userID;
  private Object userObject;

  public int getUserID() { return userID; }

  public void setUserID(int userID) { this.userID = userID; }

  public Object getUserObject() { return userObject; }

  public void setUserObject(Object userObject) { this.userObject = userObject; }

  /** This object, or the first one in its subtree with the given user ID, or null. */
  public Object3D find(int userID) {
    // Checks only this object, with Group adding its children; JSR 184 also follows references
    // such as a World's background.
    return this.userID == userID ? this : null;
  }

  /** There are no keyframe tracks in the stand-in: nothing changes, and 0 means no more work. */
  public final int animate(int time) {
    return 0;
  }

  /** A deep copy: groups copy their children. */
  public final Object3D duplicate() {
    return duplicateObject();
  }

  abstract Object3D duplicateObject();

  void copyTo(Object3D copy) {
    copy.userID = userID;
    copy.userObject = userObject;
  }
}
