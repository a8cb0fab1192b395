// Stand-in for JSR 184's Transformable: translation, orientation, scale and a general matrix,
// composed as T R S M like the real API.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
  private final float[] translation = new float[3];
  private final float[] orientation = {0, 0, 0, 1};
  private final float[] scale = {1, 1, 1};
  private final Transform matrix = new Transform();

  public void setTranslation(float tx, float ty, float tz) {
    translation[0] = tx; translation[1] = ty; translation[2] = tz;
  }

  public void translate(float tx, float ty, float tz) {
    translation[0] += tx; translation[1] += ty; translation[2] += tz;
  }

  public void getTranslation(float[] xyz) {
    System.arraycopy(translation, 0, xyz, 0, 3);
  }

  /**
   * Any axis is kept; JSR 184 throws IllegalArgumentException for a zero axis with a nonzero
   * angle, and here such a rotation is skipped when composed.
   */
  public void setOrientation(float angle, float ax, float ay, float az) {
    orientation[0] = angle; orientation[1] = ax; orientation[2] = ay; orientation[3] = az;
  }

  public void setScale(float sx, float sy, float sz) {
    scale[0] = sx; scale[1] = sy; scale[2] = sz;
  }

  public void getScale(float[] xyz) {
    System.arraycopy(scale, 0, xyz, 0, 3);
  }

  public void setTransform(Transform transform) {
    if (transform == null) matrix.setIdentity();
    else matrix.set(transform);
  }

  public void getTransform(Transform transform) {
    transform.set(matrix);
  }

  public void getCompositeTransform(Transform transform) {
    transform.setIdentity();
    transform.postTranslate(translation[0], translation[1], translation[2]);
    if (orientation[0] != 0) transform.postRotate(orientation[0], orientation[1], orientation[2], orientation[3]);
    transform.postScale(scale[0], scale[1], scale[2]);
    transform.postMultiply(matrix);
  }

  void copyTo(Object3D copy) {
    super.copyTo(copy);
    Transformable t = (Transformable) copy;
    System.arraycopy(translation, 0, t.translation, 0, 3);
    System.arraycopy(orientation, 0, t.orientation, 0, 4);
    System.arraycopy(scale, 0, t.scale, 0, 3);
    t.matrix.set(matrix);
  }
}
