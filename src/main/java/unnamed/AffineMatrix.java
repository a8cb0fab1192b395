/*
 * Keeps a 3x3 affine matrix in 16.16 fixed point and changes it in place. Translate, scale, rotate
 * and multiply each post-multiply the current matrix, so the newest operation is applied to points
 * before the earlier ones. Every product is formed in a long and shifted right by 16 to stay in
 * 16.16. transformShorts then maps integer point pairs through the top two rows.
 */
package unnamed;

public final class AffineMatrix {
  // 3x3 affine matrix in 16.16 fixed point, row-major order
  //   [ e0 e1 e2 ]
  //   [ e3 e4 e5 ]
  //   [ e6 e7 e8 ]
  private static final int[] IDENTITY = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x10000 };

  private int[] elements = new int[9];

  public AffineMatrix() {
    setIdentity();
  }

  public final void setIdentity() {
    System.arraycopy(IDENTITY, 0, elements, 0, 9);
  }

  /**
   * Copies the nine values, so later changes to other do not reach this matrix.
   */
  public final void set(AffineMatrix other) {
    System.arraycopy(other.elements, 0, elements, 0, 9);
  }

  public final void translate(int x, int y) {
    int[] e = elements;
    // Adds M times (x, y, 1) to the last column, with x and y in 16.16. From identity,
    // translate(0x20000, 0) sets e2 to 0x20000, which is 2.0.
    e[2] = (int)(((long)e[0] * x + (long)e[1] * y) >> 16) + e[2];
    e[5] = (int)(((long)e[3] * x + (long)e[4] * y) >> 16) + e[5];
    e[8] = (int)(((long)e[6] * x + (long)e[7] * y) >> 16) + e[8];
  }

  public final void scale(int sx, int sy) {
    int[] e = elements;
    // Scales only the first two columns. For example, sx of 0x8000 halves them.
    e[0] = (int)((long)e[0] * sx >> 16);
    e[1] = (int)((long)e[1] * sy >> 16);
    e[3] = (int)((long)e[3] * sx >> 16);
    e[4] = (int)((long)e[4] * sy >> 16);
    e[6] = (int)((long)e[6] * sx >> 16);
    e[7] = (int)((long)e[7] * sy >> 16);
  }

  public final void rotate(int angle) {
    if (angle == 0) return;
    // The shift by 16 below treats these results as 16.16 values.
    int sin = MathUtil.sin(angle);
    int cos = MathUtil.cos(angle);
    int[] e = elements;
    long a = e[0], b = e[1];
    e[0] = (int)((a * cos + b * sin) >> 16);
    e[1] = (int)((a * -sin + b * cos) >> 16);
    a = e[3]; b = e[4];
    e[3] = (int)((a * cos + b * sin) >> 16);
    e[4] = (int)((a * -sin + b * cos) >> 16);
    a = e[6]; b = e[7];
    e[6] = (int)((a * cos + b * sin) >> 16);
    e[7] = (int)((a * -sin + b * cos) >> 16);
  }

  public final void multiply(AffineMatrix other) {
    int[] a = elements;
    int[] b = other.elements;
    long a0 = a[0], a1 = a[1], a2 = a[2],
         a3 = a[3], a4 = a[4], a5 = a[5],
         a6 = a[6], a7 = a[7], a8 = a[8];
    // Read the other matrix up front so multiplying by itself works
    int b0 = b[0], b1 = b[1], b2 = b[2],
        b3 = b[3], b4 = b[4], b5 = b[5],
        b6 = b[6], b7 = b[7], b8 = b[8];
    // Computes this = this × other.
    a[0] = (int)(((a0 * b0 + a1 * b3 + a2 * b6) >> 16));
    a[1] = (int)(((a0 * b1 + a1 * b4 + a2 * b7) >> 16));
    a[2] = (int)(((a0 * b2 + a1 * b5 + a2 * b8) >> 16));
    a[3] = (int)(((a3 * b0 + a4 * b3 + a5 * b6) >> 16));
    a[4] = (int)(((a3 * b1 + a4 * b4 + a5 * b7) >> 16));
    a[5] = (int)(((a3 * b2 + a4 * b5 + a5 * b8) >> 16));
    a[6] = (int)(((a6 * b0 + a7 * b3 + a8 * b6) >> 16));
    a[7] = (int)(((a6 * b1 + a7 * b4 + a8 * b7) >> 16));
    a[8] = (int)(((a6 * b2 + a7 * b5 + a8 * b8) >> 16));
  }

  // Transform count 2D points in place: points holds integer (x, y) pairs
  public final void transformShorts(short[] points, int count) {
    int[] e = elements;
    long e0 = e[0], e1 = e[1];
    int e2 = e[2];
    long e3 = e[3], e4 = e[4];
    int e5 = e[5];
    int offset = 0;
    for (int i = 0; i < count; i++) {
      // Raises each coordinate to 16.16. points must hold at least 2 × count entries.
      int x = points[offset + 0] << 16;
      int y = points[offset + 1] << 16;
      // The final arithmetic shift floors the value. With identity and e2 = 0x18000 (1.5), x = 3
      // gives floor(4.5) = 4.
      points[offset + 0] = (short)(((int)((e0 * x + e1 * y) >> 16) + e2) >> 16);
      points[offset + 1] = (short)(((int)((e3 * x + e4 * y) >> 16) + e5) >> 16);
      offset += 2;
    }
  }
}
