// Stand-in for JSR 184's Camera: keeps its perspective; nothing is projected by it.
package javax.microedition.m3g;

public class Camera extends Node {
  private final float[] perspective = new float[4];

  /**
   * Takes any values, whereas JSR 184 rejects bad ones with IllegalArgumentException.
   */
  public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    perspective[0] = fovy; perspective[1] = aspectRatio; perspective[2] = near; perspective[3] = far;
  }

  public int getProjection(float[] params) {
    if (params != null) System.arraycopy(perspective, 0, params, 0, 4);
    return 49;
  }

  Object3D duplicateObject() {
    Camera copy = new Camera();
    copyTo(copy);
    System.arraycopy(perspective, 0, copy.perspective, 0, 4);
    return copy;
  }
}
