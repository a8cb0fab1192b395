/*
 * Axis-aligned box set in one call and tested with inclusive edges, so points on the border count
 * as inside.
 */
package unnamed;

/**
 * The bounding box of one lane block in the x/z plane, in 16.16.
 */
public final class TrackBounds {
  private int minX;
  private int minZ;
  private int maxX;
  private int maxZ;

  public final void set(int minX, int minZ, int maxX, int maxZ) {
    this.minX = minX;
    this.minZ = minZ;
    this.maxX = maxX;
    this.maxZ = maxZ;
  }

  public final boolean contains(int x, int z) {
    // Before set is called every bound is 0, so only (0, 0) is contained.
    return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
  }
}
