/*
 * Checks Rect.overlaps on four-cornered outlines laid flat in x and z, with y set to 0 for every
 * corner.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class RectTest {
  private static Rect quad(int[][] corners) {
    Rect r = new Rect(4);
    for (byte i = 0; i < 4; i++)
      r.setCorner(i, new int[] {corners[i][0], 0, corners[i][1], 65536});
    return r;
  }

  @Test
  public void outlinesOverlapOnlyWhenNoEdgeSeparatesThem() {
    Rect a = quad(new int[][] {{0, 0}, {2, 0}, {2, 2}, {0, 2}});
    assertTrue(Rect.overlaps(a, quad(new int[][] {{1, 1}, {3, 1}, {3, 3}, {1, 3}})));
    // This square shares no x range with the first one: there is a one-unit gap between x 2 and x
    // 3.
    assertFalse(Rect.overlaps(a, quad(new int[][] {{3, 0}, {5, 0}, {5, 2}, {3, 2}})));
    // A diamond whose bounding box overlaps the square's corner, but whose edge keeps it apart.
    assertFalse(Rect.overlaps(a, quad(new int[][] {{4, 2}, {5, 3}, {4, 4}, {3, 3}})));
    // Touching edges count as overlap.
    assertTrue(Rect.overlaps(a, quad(new int[][] {{2, 0}, {4, 0}, {4, 2}, {2, 2}})));
  }
}
