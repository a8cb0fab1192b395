// Stand-in for JSR 184's Transform: a 4x4 float matrix in row-major order, computed for real.
package javax.microedition.m3g;

public class Transform {
  private final float[] m = new float[16];

  public Transform() { setIdentity(); }

  public Transform(Transform other) { set(other); }

  public void setIdentity() {
    for (int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1 : 0;
  }

  public void set(Transform other) { System.arraycopy(other.m, 0, m, 0, 16); }

  /**
   * A short array throws ArrayIndexOutOfBoundsException here; JSR 184 throws
   * IllegalArgumentException.
   */
  public void set(float[] matrix) { System.arraycopy(matrix, 0, m, 0, 16); }

  public void get(float[] matrix) { System.arraycopy(m, 0, matrix, 0, 16); }

  public void postMultiply(Transform other) { postMultiply(other.m); }

  private void postMultiply(float[] b) {
    float[] r = new float[16];
    for (int row = 0; row < 4; row++)
      for (int col = 0; col < 4; col++) {
        float s = 0;
        for (int k = 0; k < 4; k++) s += m[row * 4 + k] * b[k * 4 + col];
        r[row * 4 + col] = s;
      }
    System.arraycopy(r, 0, m, 0, 16);
  }

  public void postTranslate(float tx, float ty, float tz) {
    postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
  }

  public void postScale(float sx, float sy, float sz) {
    postMultiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
  }

  /** Rotates by angle degrees about the axis (ax, ay, az), counter-clockwise seen from its tip. */
  public void postRotate(float angle, float ax, float ay, float az) {
    float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
    // A zero axis with a nonzero angle is ignored here, where JSR 184 throws
    // IllegalArgumentException.
    if (angle == 0 || len == 0) return;
    float x = ax / len, y = ay / len, z = az / len;
    double rad = Math.toRadians(angle);
    float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1 - c;
    postMultiply(new float[] {
      t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
      t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
      t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
      0, 0, 0, 1});
  }

  /** Multiplies each 4-component vector in the array by this matrix, in place. */
  public void transform(float[] vectors) {
    float[] v = new float[4];
    // A length that is not a multiple of 4 leaves the trailing values untouched; JSR 184 throws
    // IllegalArgumentException.
    for (int i = 0; i + 3 < vectors.length; i += 4) {
      for (int row = 0; row < 4; row++)
        v[row] = m[row * 4] * vectors[i] + m[row * 4 + 1] * vectors[i + 1] + m[row * 4 + 2] * vectors[i + 2] + m[row * 4 + 3] * vectors[i + 3];
      System.arraycopy(v, 0, vectors, i, 4);
    }
  }
}
