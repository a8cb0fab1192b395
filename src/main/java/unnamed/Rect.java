/*
 * Holds a polygon's corners in parallel x and z arrays, which must be given in order around the
 * outline. Overlap is decided by projecting both outlines onto each edge normal of either one.
 */
package unnamed;

/**
 * A convex outline in the x/z plane, such as the four corners of a car's collision quad.
 */
public final class Rect {
  private final int[] xs;
  private final int[] zs;

  public Rect(int corners) {
    xs = new int[corners];
    zs = new int[corners];
  }

  /** Takes x from point[0] and z from point[2]. */
  public final void setCorner(byte index, int[] point) {
    // index must be below the corner count given to the constructor, and point[1] is ignored.
    xs[index] = point[0];
    zs[index] = point[2];
  }

  /** Separating-axis test: the outlines overlap unless an edge of either one separates them. */
  public static boolean overlaps(Rect a, Rect b) {
    return !separates(a, a, b) && !separates(b, a, b);
  }

  private static boolean separates(Rect edges, Rect a, Rect b) {
    int n = edges.xs.length;
    for (int i = 0; i < n; i++) {
      int j = (i + 1) % n;
      // The normal (dz, -dx) of the edge need not be unit length, because only the two
      // projections' ranges are compared. long keeps the products of 16.16 coordinates from
      // overflowing.
      long nx = edges.zs[j] - edges.zs[i];
      long nz = edges.xs[i] - edges.xs[j];
      long minA = Long.MAX_VALUE, maxA = Long.MIN_VALUE, minB = Long.MAX_VALUE, maxB = Long.MIN_VALUE;
      for (int k = 0; k < a.xs.length; k++) {
        long p = nx * a.xs[k] + nz * a.zs[k];
        minA = Math.min(minA, p);
        maxA = Math.max(maxA, p);
      }
      for (int k = 0; k < b.xs.length; k++) {
        long p = nx * b.xs[k] + nz * b.zs[k];
        minB = Math.min(minB, p);
        maxB = Math.max(maxB, p);
      }
      // The comparisons are strict, so outlines that only touch count as overlapping.
      if (maxA < minB || maxB < minA)
        return true;
    }
    return false;
  }
}
